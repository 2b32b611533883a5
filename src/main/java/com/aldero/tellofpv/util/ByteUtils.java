/*
 * Static byte helpers: little-endian int packing, bit and byte dumps for debugging, and two string
 * hashes. Each hash lower-cases the string, takes its ASCII bytes, reduces them to four bytes and
 * reads those as an int.
 */
package com.aldero.tellofpv.util;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {
    /**
     * The fallback bytes are used only if US-ASCII is unsupported. Otherwise the string's bytes go
     * through foldBytes and are read little-endian.
     */
    public static int hashString(String what) {
        byte[] bytes = new byte[]{'t', 'r', 'a', 'i', 't', 'o', 'r'};
        try {
            bytes = what.toLowerCase().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // keep the fallback bytes
        }
        return readInt(foldBytes(bytes), 0);
    }

    /**
     * Little-endian: {1, 0, 0, 0} reads as 1. The & 255 keeps a byte 0xFF as 255 instead of -1.
     * The array needs at least offset + 4 bytes.
     */
    public static int readInt(byte[] b, int offset) {
        return (b[offset] & 255) | ((b[offset + 1] & 255) << 8) | ((b[offset + 2] & 255) << 16) | ((b[offset + 3] & 255) << 24);
    }

    public static String toBitString(byte value) {
        StringBuffer sb = new StringBuffer();
        appendBits(sb, value);
        return sb.toString();
    }

    /**
     * Works on a duplicate, so the caller's position is untouched. A non-zero position is taken as
     * just-written data, so flip() dumps bytes 0 up to that position, while position 0 dumps up to
     * the limit. Each byte appears as index:value, e.g. "0:007 1:255 ".
     */
    public static String dumpBytes(ByteBuffer bb) {
        ByteBuffer bb2 = bb.duplicate();
        if (bb2.position() != 0) {
            ((Buffer) bb2).flip();
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (bb2.remaining() > 0) {
            int bite = bb2.get() & 255;
            sb.append(Util.formatString("%d:%03d ", i, bite));
            i++;
        }
        return sb.toString();
    }

    /**
     * Appends the eight bits most significant first, with count2 going from 1 to 8 and the shift
     * from 7 to 0. For example, 5 becomes "00000101" and -1 becomes "11111111".
     */
    public static void appendBits(StringBuffer sb, byte value) {
        int count = 0;
        while (true) {
            int count2 = count + 1;
            if (count < 8) {
                sb.append(((value >> (8 - count2)) & 1) == 1 ? "1" : "0");
                count = count2;
            } else {
                return;
            }
        }
    }

    /**
     * The inverse of readInt: the low byte goes to offset, the high byte to offset + 3.
     */
    public static void writeInt(byte[] buf, int offset, int v) {
        buf[offset + 3] = (byte) ((v >> 24) & 255);
        buf[offset + 2] = (byte) ((v >> 16) & 255);
        buf[offset + 1] = (byte) ((v >> 8) & 255);
        buf[offset] = (byte) (v & 255);
    }

    public static byte[] toBytes(int i) {
        byte[] result = new byte[4];
        writeInt(result, 0, i);
        return result;
    }

    /**
     * XORs all input bytes into one value, then takes a four-byte window near the middle and XORs
     * each byte with that value. For 10 bytes the window starts at (10 - 4) / 2 = 3. Input shorter
     * than four bytes starts at 0 and leaves the remaining positions zero.
     */
    private static byte[] foldBytes(byte[] in) {
        int i;
        byte xor = in.length > 0 ? in[0] : 0;
        for (i = 1; i < in.length; i++) {
            xor = (byte) (xor ^ in[i]);
        }
        byte[] ret = new byte[4];
        i = Math.max(0, (in.length - ret.length) / 2);
        for (int j = 0; j < ret.length && j + i < in.length; j++) {
            ret[j] = (byte) (in[j + i] ^ xor);
        }
        return ret;
    }

    /**
     * The bytes are shortened by xorChain rather than foldBytes, so the result differs from
     * hashString.
     */
    public static int hashStringXor(String what) {
        byte[] bytes = new byte[]{'t', 'r', 'a', 'i', 't', 'o', 'r'};
        try {
            bytes = what.toLowerCase().getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // keep the fallback bytes
        }
        // a chain of fewer than four bytes is filled up with zeros
        return readInt(Arrays.copyOf(xorChain(bytes), 4), 0);
    }

    /**
     * Produces the same eight-character, most-significant-first output as toBitString.
     */
    public static String toBinaryString(byte value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 7; i >= 0; i--) {
            sb.append((value >> i) & 1);
        }
        return sb.toString();
    }

    /**
     * Each round XORs every byte after the first with the first and drops the first, making the
     * array one byte shorter. Six bytes take two rounds to reach four. Input of four bytes or
     * fewer is returned as the same array.
     */
    private static byte[] xorChain(byte[] in) {
        while (in.length > 4) {
            byte xor = in[0];
            byte[] out = new byte[(in.length - 1)];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (in[i + 1] ^ xor);
            }
            in = out;
        }
        return in;
    }

    /**
     * Uses the same flip rule as dumpBytes and returns "" when nothing remains. The bytes are
     * decoded with the platform default charset.
     */
    public static String bufferToString(ByteBuffer bb) {
        ByteBuffer bb2 = bb.duplicate();
        if (bb2.position() != 0) {
            ((Buffer) bb2).flip();
        }
        if (bb2.remaining() <= 0) {
            return "";
        }
        byte[] data2 = new byte[bb2.remaining()];
        bb2.get(data2, 0, data2.length);
        return new String(data2);
    }
}
