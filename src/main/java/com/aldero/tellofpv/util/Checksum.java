package com.aldero.tellofpv.util;

import java.nio.ByteBuffer;

/**
 * The drone's packet checksums. Each covers the buffer's bytes from 0 up to its position and
 * leaves position and limit as they are.
 */
public class Checksum {

    /**
     * A reflected CRC: poly is the reflected polynomial, crc the initial value.
     */
    private static int crc(ByteBuffer buffer, int crc, int poly) {
        // array() needs a buffer backed by an accessible array. arrayOffset keeps a sliced
        // buffer's indices right.
        byte[] data = buffer.array();
        for (int i = 0; i < buffer.position(); i++) {
            crc ^= data[buffer.arrayOffset() + i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Bits are shifted out low bit first, the reflected form, so poly must be given
                // bit-reversed.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * CRC-8, reflected polynomial 0x31 (0x8C), initial value 0x77.
     */
    public static byte crc8(ByteBuffer buffer) {
        // Starting from 0x77 with an 8-bit poly, the value never leaves the low 8 bits, so the
        // cast loses nothing.
        return (byte) crc(buffer, 0x77, 0x8c);
    }

    /**
     * CRC-16, reflected polynomial 0x1021 (0x8408), initial value 0x3692.
     */
    public static short crc16(ByteBuffer buffer) {
        return (short) crc(buffer, 0x3692, 0x8408);
    }
}
