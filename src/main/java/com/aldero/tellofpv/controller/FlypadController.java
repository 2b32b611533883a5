/*
 * Decodes Flypad Bluetooth LE notification packets into stick values, battery level and button
 * states, passing them to the BleController base through onAxisChanged, setBatteryLevel and
 * setButtonPressed. The overridden getters give the base class its service, characteristic and
 * descriptor UUIDs and a timeout. handleValue decodes each packet handed to it. createBinding
 * supplies the default action per button, reusing some buttons for a second action on long press.
 */
package com.aldero.tellofpv.controller;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldero.tellofpv.control.TelloAction;

import java.util.UUID;

public class FlypadController extends BleController {

    FlypadController(String deviceName, String address) {
        super(deviceName, address);
    }

    /**
     * Reads the byte as unsigned u and returns (u - 128) / 128 below 128 and (u - 128) / 127 from
     * 128 up, so the center value 128 gives 0. Examples: byte 0 gives -1, byte -128 (u 128) gives
     * 0, byte -1 (u 255) gives 1, and byte 127 gives about -0.008.
     */
    private float toAxisValue(byte data) {
        if (data > -0x01) {
            return (float) (128 - data) * (-1 / 128f);
        } else {
            return (float) (128 + data) * (1 / 127f);
        }
    }

    @Override
    UUID getCharacteristicUuid() {
        return UUID.fromString("9e35fa01-4344-44d4-a2e2-0c7f6046878b");
    }

    @Override
    UUID getServiceUuid() {
        return UUID.fromString("9e35fa00-4344-44d4-a2e2-0c7f6046878b");
    }

    @Override
    UUID getDescriptorUuid() {
        return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public ControllerType getType() {
        return ControllerType.FLYPAD;
    }

    @Override
    void handleValue(byte[] value) {
        // Byte 0 is the battery level in percent; bytes 3 to 6 are the four stick axes and bytes 1
        // and 2 are button bit flags.
        setBatteryLevel((short) value[0]);
        // Each stick byte goes through toAxisValue, so every axis lies between -1 and 1.
        onAxisChanged(MotionEvent.AXIS_X, toAxisValue(value[5]));
        onAxisChanged(MotionEvent.AXIS_Y, toAxisValue(value[6]));
        onAxisChanged(MotionEvent.AXIS_Z, toAxisValue(value[3]));
        onAxisChanged(MotionEvent.AXIS_RZ, toAxisValue(value[4]));

        // Every packet sets each listed button explicitly, pressed or released, so a release is
        // reported by the first packet whose bit is clear.
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_A, (value[1] & 0x10) == 0x10);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_B, (value[1] & 0x08) == 0x08);

        setButtonPressed(KeyEvent.KEYCODE_BUTTON_START, (value[1] & 0x01) == 0x01);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_1, (value[1] & 0x02) == 0x02);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_2, (value[1] & 0x04) == 0x04);

        setButtonPressed(KeyEvent.KEYCODE_BUTTON_L2, (value[2] & 0x01) == 0x01);

        setButtonPressed(KeyEvent.KEYCODE_BUTTON_R1, (value[1] & 0x20) == 0x20);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_R2, (value[1] & 0x40) == 0x40);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_L1, (value[1] & 0x80) == 0x80);

        setButtonPressed(KeyEvent.KEYCODE_BUTTON_THUMBL, (value[2] & 0x02) == 0x02);
        setButtonPressed(KeyEvent.KEYCODE_BUTTON_THUMBR, (value[2] & 0x04) == 0x04);
    }

    @Override
    UUID getPrimaryServiceUuid() {
        return UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public ButtonBinding createBinding(TelloAction cmd) {
        int keyCode = -1;
        boolean longPress = false;
        switch (cmd) {
            case TAKEOFF_LAND:
                keyCode = KeyEvent.KEYCODE_BUTTON_START;
                break;
            case THROW_TAKEOFF_HAND_LAND:
                keyCode = KeyEvent.KEYCODE_BUTTON_START;
                longPress = true;
                break;
            case TOGGLE_FOLLOW_TERRAIN:
                keyCode = KeyEvent.KEYCODE_BUTTON_2;
                break;
            case TOGGLE_HEADLESS:
                keyCode = KeyEvent.KEYCODE_BUTTON_2;
                longPress = true;
                break;
            case FLIP_BACK:
                break;
            case FLIP_L:
                break;
            case FLIP_R:
                break;
            case FLIP_FWD:
                break;
            case INC_EXPOSURE:
                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                break;
            case DEC_EXPOSURE:
                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                break;
            case INC_BITRATE:
                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                longPress = true;
                break;
            case DEC_BITRATE:
                keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                longPress = true;
                break;
            case RTH:
                keyCode = KeyEvent.KEYCODE_BUTTON_1;
                break;
            case SET_NEW_HOME:
                keyCode = KeyEvent.KEYCODE_BUTTON_1;
                longPress = true;
                break;
            default:
                return super.createBinding(cmd);
        }
        return new ButtonBinding(keyCode, cmd, longPress);
    }

    @Override
    int getTimeoutMillis() {
        return 2000;
    }
}
