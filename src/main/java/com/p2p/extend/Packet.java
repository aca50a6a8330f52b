/*
 * Static conversions between ints or shorts and 2- or 4-byte arrays, NUL-terminated text reading
 * and byte-count formatting; the private constructor keeps the class from being instantiated.
 */
package com.p2p.extend;

import java.util.Locale;

/**
 * Byte order helpers for the wire structs: ints and shorts to and from little-endian (device
 * structs) and big-endian (LAN search) byte arrays.
 */
public class Packet {

    private Packet() {
    }

    public static byte[] intToByteArray_Little(int value) {
        // Lowest byte first: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; each byte cast keeps only
        // the low 8 bits.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] intToByteArray_Big(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    public static byte[] shortToByteArray_Big(short value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static int byteArrayToInt_Little(byte[] data) {
        return byteArrayToInt_Little(data, 0);
    }

    /**
     * No bounds check: offset + 3 must lie within data. Masking with 0xFF stops sign extension, so
     * bytes {0xFF, 0, 0, 0} give 255, not -1.
     */
    public static int byteArrayToInt_Little(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    public static int byteArrayToInt_Big(byte[] data) {
        return ((data[0] & 0xFF) << 24)
                | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
    }

    public static short byteArrayToShort_Little(byte[] data, int offset) {
        // The short cast makes the top bit a sign, so {0xFF, 0xFF} reads as -1; AVFrameHead masks
        // with 0xFFFF for an unsigned value.
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    public static short byteArrayToShort_Big(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * The text in data[offset, offset + length) up to the first NUL byte.
     */
    public static String byteArrayToString(byte[] data, int offset, int length) {
        // Clamping end to data.length lets a length past the array stop at its end.
        int end = Math.min(offset + length, data.length);
        int pos = offset;
        while (pos < end && data[pos] != 0) {
            pos++;
        }
        return new String(data, offset, pos - offset);
    }

    /**
     * 1500000 bytes give "1.5 MB" with si (powers of 1000) and "1.4 MiB" without (powers of 1024).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the largest power of unit not above bytes: 1500000 in base 1024 gives about
        // 2.05, so exp is 2 and the prefix is M.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
