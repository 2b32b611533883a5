/*
 * Decodes Bluetooth LE notification packets for GamesirController, choosing the report type by the
 * packet's first byte, and passes sticks, battery and buttons to the BleController base.
 * handleValue ignores null or empty packets and hands the rest to parseStickReport. The overridden
 * getters give the base class its UUIDs and timeout. createBinding maps the exposure and bitrate
 * actions onto two extra buttons reported under keycodes 455 and 456.
 */
package com.aldero.tellofpv.controller;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldero.tellofpv.control.TelloAction;

import java.util.UUID;

public class GamesirController extends BleController {

    GamesirController(String deviceName, String address) {
        super(deviceName, address);
    }

    @Override
    UUID getCharacteristicUuid() {
        return UUID.fromString("00008651-0000-1000-8000-00805f9b34fb");
    }

    @Override
    UUID getServiceUuid() {
        return UUID.fromString("00008650-0000-1000-8000-00805f9b34fb");
    }

    @Override
    UUID getPrimaryServiceUuid() {
        return UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    @Override
    UUID getDescriptorUuid() {
        return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public ControllerType getType() {
        return ControllerType.GAMESIR;
    }

    @Override
    void handleValue(byte[] value) {
        if (value != null && value.length > 0) {
            parseStickReport(value);
        }
    }

    @Override
    public ButtonBinding createBinding(TelloAction cmd) {

        // 455 and 456 are the keycodes parseStickReport sets from byte 10 bits 0x04 and 0x08. Each
        // carries an exposure action on short press and a bitrate action on long press, and every
        // other action uses the base class default.
        int keyCode;
        boolean longPress = false;
        switch (cmd) {
            case INC_EXPOSURE:
                keyCode = 456;
                break;
            case DEC_EXPOSURE:
                keyCode = 455;
                break;
            case INC_BITRATE:
                keyCode = 456;
                longPress = true;
                break;
            case DEC_BITRATE:
                keyCode = 455;
                longPress = true;
                break;
            default:
                return super.createBinding(cmd);
        }
        return new ButtonBinding(keyCode, cmd, longPress);
    }

    @Override
    int getTimeoutMillis() {
        return 6000;
    }

    private void parseStickReport(byte[] value) {
        // The first byte, read unsigned, selects the report; types other than 0xC9 and 0xA1 are
        // ignored and change nothing.
        int command = (value[0] & 0xFF);
        switch (command) {
            case 0xC9:
                setBatteryLevel((short) value[19]);
                break;
            case 0xA1:
                // Each stick is a 10-bit value packed across bytes 2 to 6 without byte alignment,
                // centered at 512 and scaled to about -1..1. Example for lx: byte 2 = 0x80 with
                // the top two bits of byte 3 clear gives 0x80 << 2 = 512, so 0. Byte 2 = 0xFF with
                // those bits set gives 1023, so 511/512, about 0.998, and all zero gives -1.
                float lx, rx, ly, ry;
                lx = ((((value[2] & 0xFF) << 2) | ((value[3] & 0xC0) >> 6)) - 512.0f) / 512.0f;
                ly = (((((value[3] & 0x3F) << 4) | ((value[4] & 0xF0) >> 4)) - 512.0f) / 512.0f);
                rx = (((((value[4] & 0x0F) << 6) | ((value[5] & 0xFC) >> 2)) - 512.0f) / 512.0f);
                ry = (((((value[5] & 0x03) << 8) | (value[6] & 0xFF)) - 512.0f) / 512.0f);

                onAxisChanged(MotionEvent.AXIS_X, lx);
                onAxisChanged(MotionEvent.AXIS_Y, ly);
                onAxisChanged(MotionEvent.AXIS_Z, rx);
                onAxisChanged(MotionEvent.AXIS_RZ, ry);

                setButtonPressed(KeyEvent.KEYCODE_BUTTON_A, (value[9] & 0x01) == 0x01);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_B, (value[9] & 0x02) == 0x02);
                setButtonPressed(KeyEvent.KEYCODE_MENU, (value[9] & 0x04) == 0x04);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_X, (value[9] & 0x08) == 0x08);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_Y, (value[9] & 0x10) == 0x10);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_L1, (value[9] & 0x40) == 0x40);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_R1, (value[9] & 0x80) == 0x80);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_L2, (value[10] & 0x01) == 0x01);
                setButtonPressed(KeyEvent.KEYCODE_BUTTON_R2, (value[10] & 0x02) == 0x02);

                setButtonPressed(455, (value[10] & 0x04) == 0x04);
                setButtonPressed(456, (value[10] & 0x08) == 0x08);

                // Byte 11 is a single direction value, not a bit mask, so at most one of these
                // four is pressed; any other value releases all four.
                setButtonPressed(KeyEvent.KEYCODE_DPAD_UP, value[11] == 0x01);
                setButtonPressed(KeyEvent.KEYCODE_DPAD_RIGHT, value[11] == 0x03);
                setButtonPressed(KeyEvent.KEYCODE_DPAD_DOWN, value[11] == 0x05);
                setButtonPressed(KeyEvent.KEYCODE_DPAD_LEFT, value[11] == 0x07);
                break;
        }
    }
}
