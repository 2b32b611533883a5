package com.aldero.tellofpv.controller;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A gamepad or joystick that Android reports as an input device (USB or Bluetooth HID), known by
 * its device name. The activities hand it their gamepad events first.
 */
public class UsbController extends Controller {

    UsbController(String name) {
        super(name);
    }

    public static boolean isGamepad(InputDevice device) {
        int sources = device.getSources();
        // A device counts as a gamepad when it reports either the full gamepad or the full
        // joystick source bits.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    // Feeds every axis of a joystick event to its controller; returns true when consumed.
    public static boolean dispatchMotionEvent(MotionEvent event) {
        InputDevice device = event.getDevice();
        // Events from other sources return false so the activity's normal handling gets them.
        if (device == null || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            return false;
        }
        Controller c = ControllerManager.fromInputDevice(device);
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            // Every axis the device has is sent, changed or not.
            c.onAxisChanged(range.getAxis(), event.getAxisValue(range.getAxis()));
        }
        return true;
    }

    // Presses and releases a gamepad's keys on its controller; returns true when consumed.
    public static boolean dispatchKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();
        int action = event.getAction();
        // Key actions other than down and up are left to the activity.
        if (device == null || !isGamepad(device) || (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)) {
            return false;
        }
        ControllerManager.fromInputDevice(device).setButtonPressed(event.getKeyCode(), action == KeyEvent.ACTION_DOWN);
        return true;
    }

    private boolean isAttached() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Matched by name only, so any attached device with this name counts.
            if (device != null && getName().equals(device.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isActive() {
        // Active only while a device of its name was found on the last connect.
        return getState() == ConnectionState.CONNECTED;
    }

    // Connected while a device of this name is attached.
    @Override
    public void connect() {
        setState(isAttached() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
    }

    @Override
    public void disconnect() {
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public ControllerType getType() {
        return ControllerType.USB;
    }
}
