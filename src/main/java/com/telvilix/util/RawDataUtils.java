package com.telvilix.util;

/**
 * Helpers for raw byte data.
 */
public final class RawDataUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private RawDataUtils() { }

    /**
     * Two lower-case hex digits per byte, for example {0x0f, 0xa0} gives "0fa0".
     */
    public static String toHexString(byte[] data) {
        final char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(chars);
    }
}
