package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.control.TelloAction;

import java.util.UUID;

public class FlypadController extends BleController {

    FlypadController(String deviceName, String address) {
        super(deviceName, address);
    }

    /**
     * Maps a signed byte onto roughly -1..1. For example, 0 gives -1, 127 gives about -0.008, -1
     * gives about 1, and -128 gives 0.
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
        onAxisChanged(0, toAxisValue(value[5]));
        onAxisChanged(1, toAxisValue(value[6]));
        onAxisChanged(11, toAxisValue(value[3]));
        onAxisChanged(14, toAxisValue(value[4]));

        setButtonPressed(96, (value[1] & 0x10) == 0x10);
        setButtonPressed(97, (value[1] & 0x08) == 0x08);

        setButtonPressed(108, (value[1] & 0x01) == 0x01);
        setButtonPressed(188, (value[1] & 0x02) == 0x02);
        setButtonPressed(189, (value[1] & 0x04) == 0x04);

        setButtonPressed(104, (value[2] & 0x01) == 0x01);

        setButtonPressed(103, (value[1] & 0x20) == 0x20);
        setButtonPressed(105, (value[1] & 0x40) == 0x40);
        setButtonPressed(102, (value[1] & 0x80) == 0x80);

        setButtonPressed(106, (value[2] & 0x02) == 0x02);
        setButtonPressed(107, (value[2] & 0x04) == 0x04);
    }

    @Override
    UUID getPrimaryServiceUuid() {
        return UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Short and long presses of the same key carry paired actions. Flips are left unbound (-1);
     * actions not listed take the base class defaults.
     */
    @Override
    public ButtonBinding createBinding(TelloAction cmd) {
        int keyCode = -1;
        boolean longPress = false;
        switch (cmd) {
            case TAKEOFF_LAND:
                keyCode = 108;
                break;
            case THROW_TAKEOFF_HAND_LAND:
                keyCode = 108;
                longPress = true;
                break;
            case TOGGLE_FOLLOW_TERRAIN:
                keyCode = 189;
                break;
            case TOGGLE_HEADLESS:
                keyCode = 189;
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
                keyCode = 107;
                break;
            case DEC_EXPOSURE:
                keyCode = 106;
                break;
            case INC_BITRATE:
                keyCode = 107;
                longPress = true;
                break;
            case DEC_BITRATE:
                keyCode = 106;
                longPress = true;
                break;
            case RTH:
                keyCode = 188;
                break;
            case SET_NEW_HOME:
                keyCode = 188;
                longPress = true;
                break;
            default:
                return super.createBinding(cmd);
        }
        return new ButtonBinding(keyCode, cmd, longPress);
    }

    /**
     * Timeout in milliseconds used by the base class.
     */
    @Override
    int getTimeoutMillis() {
        return 2000;
    }
}
