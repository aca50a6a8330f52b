/*
 * Wraps a firmware version as a byte array, optionally reversed at creation, and orders versions
 * by comparing bytes left to right. compareTo returns 0 both for equal versions and for arrays of
 * different length, because COMPARE_INCONSISTENT_FORMAT and COMPARE_SAME share that value.
 */
package com.p2p.extend;

public class FWVersion implements Comparable<FWVersion> {
    public static final int COMPARE_INCONSISTENT_FORMAT = 0;
    public static final int COMPARE_NEW = 1;
    public static final int COMPARE_OLD = -1;
    public static final int COMPARE_SAME = 0;

    private byte[] data;

    /**
     * Returns null for a null or empty array, so every instance holds at least one byte, which
     * toString relies on when it reads data[0].
     */
    public static FWVersion create(boolean isCloneStrict, byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        return new FWVersion(isCloneStrict, bytes);
    }

    private FWVersion(boolean isCloneStrict, byte[] bytes) {
        data = bytes.clone();
        if (isCloneStrict) {
            // Reverse the byte order
            int mid = data.length/2;
            // Swaps mirrored pairs up to the middle; for example, {1,2,3} becomes {3,2,1}, and
            // with mid 1 the center byte stays in place.
            for (int i = 0; i < mid; i++) {
                byte tmp = data[i];
                data[i] = data[data.length-1-i];
                data[data.length-1-i] = tmp;
            }
        }
    }

    @Override
    public int compareTo(FWVersion o) {
        // equals is not overridden here, so this shortcut is taken only for the same instance.
        // Other equal versions go through the loop and still end as COMPARE_SAME.
        if (this.equals(o)) {
            return COMPARE_SAME;
        }
        int result = COMPARE_INCONSISTENT_FORMAT;
        if (data.length != o.data.length) {
            return result;
        }
        for (int i = 0; i < data.length; i++) {
            // Bytes compare as unsigned values, so 0x80 to 0xFF rank above 0x00 to 0x7F.
            if ((data[i] & 0xFF) > (o.data[i] & 0xFF)) {
                result = COMPARE_NEW;
                break;
            } else if ((data[i] & 0xFF) < (o.data[i] & 0xFF)) {
                result = COMPARE_OLD;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimals, so 0xFF shows as -1.
        String str = " data[" + data[0];
        for (int i = 1; i < data.length; i++) {
            str += ", " + data[i];
        }
        str += "]";
        return getClass().getName() + "@" + Integer.toHexString(hashCode()) + str;
    }
}
