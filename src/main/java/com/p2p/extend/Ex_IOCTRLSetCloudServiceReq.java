/*
 * Serializes cloud-service settings into a fixed 512-byte request. Byte 0 is the enable flag and
 * byte 1 the stream mode, followed by four zero-padded string fields at offsets 2, 130, 258 and
 * 386 of 128, 128, 128 and 126 bytes, which end exactly at byte 512. A null or empty string leaves
 * its field all zero.
 */
package com.p2p.extend;

import android.text.TextUtils;

import java.util.Arrays;

public class Ex_IOCTRLSetCloudServiceReq {
    public static final int LEN_HEAD = 512;

    public static byte[] toBytes(int kiEnable, int streamMode, String mailTo, String awsPut, String awsGet, String bindCode) {
        byte[] bytes = new byte[LEN_HEAD];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) kiEnable;
        bytes[1] = (byte) streamMode;
        if (!TextUtils.isEmpty(mailTo)) {
            byte[] bytsMail = mailTo.getBytes();
            int length = fitLength(bytsMail, 128);
            System.arraycopy(bytsMail, 0, bytes, 2, length);
        }
        if (!TextUtils.isEmpty(awsPut)) {
            byte[] bytsUrl = awsPut.getBytes();
            int length = fitLength(bytsUrl, 128);
            System.arraycopy(bytsUrl, 0, bytes, 2+128, length);
        }
        if (!TextUtils.isEmpty(awsGet)) {
            byte[] bytsUrl = awsGet.getBytes();
            int length = fitLength(bytsUrl, 128);
            System.arraycopy(bytsUrl, 0, bytes, 2+256, length);
        }
        if (!TextUtils.isEmpty(bindCode)) {
            byte[] bytsCode = bindCode.getBytes();
            int length = fitLength(bytsCode, 126);
            System.arraycopy(bytsCode, 0, bytes, 2+256+128, length);
        }
        return bytes;
    }

    /**
     * Caps the copy at max bytes, then backs off while the first byte left out is a UTF-8
     * continuation byte (10xxxxxx), so a multibyte character is not split. For example, if bytes
     * 128 and 127 are continuations and byte 126 is not, the length becomes 126.
     */
    private static int fitLength(byte[] src, int max) {
        int length = Math.min(src.length, max);
        while (length > 0 && length < src.length && (src[length] & 0xC0) == 0x80) {
            length--;
        }
        return length;
    }
}
