/*
 * Lists drone commands, each pairing a packet type byte with a command id and a flag for whether
 * the command expects an acknowledgement. Two nested enums give the byte codes sent as arguments
 * for flips and smart modes.
 */
package com.aldero.tellofpv.control;

public enum TelloCommand {
    /**
     * Only REQ_IFRAME and SEND_STICK pass false for needsAck; every other command uses the
     * two-argument constructor.
     */
    REQ_IFRAME(0x60, 0x25, false), /// 37
    SEND_STICK(0x60, 0x50, false), /// 80

    TAKEOFF(0x68, 0x54),
    SET_MAX_ALT(0x68, 0x58), /// 88
    SET_LOWBATT(0x68, 0x1055),
    SET_JPG_QUAL(0x68, 0x37),
    SET_EV(0x68, 0x34),
    SET_BITRATE(0x68, 0x20),
    SET_CAM_MODE_VIDEO(0x68, 0x31),
    TAKE_PIC(0x68, 0x30),
    ACK_FILE_PIECE(0x50, 0x63),
    ACK_FILE_SIZE(0x50, 0x62),
    ACK_FILE_DONE(0x48, 0x64),

    ACK_LOG(0x50, 0x1050),
    QUERY_ATT(0x48, 0x1059),

    QUERY_MAX_ALT(0x48, 0x1056),
    TIMESTAMP(0x50, 0x46),

    FLIGHT_PROG(0x68, 0x80),
    ACK_FLIGHT_PROG(0x68, 0x81),
    QUERY_LOW_BATT(0x48, 0x1057),

    THROW_TAKEOFF(0x48, 0x5D),
    SET_ATT(0x68, 0x1058),
    LAND(0x68, 0x55),
    QUERY_BITRATE(0x48, 0x28),
    FLIP(0x70, 0x5C),
    LAND_HAND(0x48, 0x5E),

    CALIBRATION(0x68, 0x1054),
    SET_EIS(0x68, 0x24), /// 36
    SET_REGION(0x68, 0x16), /// 22
    QUERY_REGION(0x48, 0x15), /// 21
    QUERY_FIRMWARE(0x48, 0x45), /// 69

    SET_RECORDING(0x68, 0x32),

    RESET(0x68, 0x19),

    QUERY_SSID(0x48, 0x11), /// 17
    SET_SSID(0x68, 0x12), /// 18

    QUERY_WIFIPWD(0x48, 0x13),
    SET_WIFIPWD(0x68, 0x14),

    QUERY_ACTIVATION_TS(0x48, 0x47),
    QUERY_ACTIVATION_STATE(0x48, 0x4B),
    SET_ACTIVATION_TIMESTAMP(0x68, 0x4C),

    SET_BITRATE_DYN(0x68, 0x21),

    ACK_LOG_CONFIG(0x88, 0x1050);

    /**
     * Stored as a short, so ids above 0xFF such as 0x1055 fit without loss.
     */
    public final short commandId;
    public final byte type;
    public final boolean needsAck;

    /**
     * Masks type to its low 8 bits before the byte cast and defaults needsAck to true.
     */
    TelloCommand(int type, int cmd) {
        this.commandId = (short) cmd;
        this.type = (byte) (type & 0xFF);
        this.needsAck = true;
    }

    TelloCommand(int type, int cmd, boolean needsAck) {
        this.commandId = (short) cmd;
        this.type = (byte) (type & 0xFF);
        this.needsAck = needsAck;
    }

    public enum FlipDirection {
        /**
         * Codes run 0 to 7; ActionController passes one per flip action to the link.
         */
        FWD(0), LEFT(1), BACK(2), RIGHT(3),
        FWD_L(4), BACK_L(5), BACK_R(6), FWD_R(7);

        public byte code;

        FlipDirection(int dir) {
            code = (byte) dir;
        }
    }

    public enum SmartMode {
        Turn360(1), Circle(2), UpAndOut(3);

        public byte code;

        SmartMode(int i) {
            code = (byte) i;
        }
    }
}
