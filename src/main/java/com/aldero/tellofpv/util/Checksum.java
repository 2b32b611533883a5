package com.aldero.tellofpv.util;

import java.nio.ByteBuffer;

/**
 * The drone's packet checksums. Each covers the buffer's bytes from 0 up to its position and
 * leaves position and limit as they are.
 */
public class Checksum {

    /**
     * CRC-8, reflected polynomial 0x31 (0x8C), initial value 0x77.
     */
    public static byte crc8(ByteBuffer buffer) {
        byte[] data = buffer.array();
        int crc = 0x77;
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= data[buffer.arrayOffset() + i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
            }
        }
        return (byte) crc;
    }

    public static byte calcCrc8(ByteBuffer buffer) {
        return crc8(buffer);
    }

    /**
     * CRC-16, reflected polynomial 0x1021 (0x8408), initial value 0x3692.
     */
    public static short crc16(ByteBuffer buffer) {
        byte[] data = buffer.array();
        int crc = 0x3692;
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= data[buffer.arrayOffset() + i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return (short) crc;
    }

    public static short calcCrc16(ByteBuffer buffer) {
        return crc16(buffer);
    }
}
