package com.p2p.extend;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Builds the 512-byte request. Byte 0 is the enable flag and byte 1 the stream mode. The four text
 * fields start at 2, 130, 258 and 386, with 128, 128, 128 and 126 bytes (2 + 384 + 126 = 512).
 */
public class Ex_IOCTRLSetCloudServiceReq {
    public static final int LEN_HEAD = 512;

    public static byte[] toBytes(int kiEnable, int streamMode, String mailTo, String awsPut, String awsGet, String bindCode) {
        byte[] bytes = new byte[LEN_HEAD];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) kiEnable;
        bytes[1] = (byte) streamMode;
        // An empty or null string leaves its field all zero. A field filled to its limit has no
        // zero terminator.
        if (!TextUtils.isEmpty(mailTo)) {
            int length = Math.min(mailTo.length(), 128);
            byte[] bytsMail = mailTo.getBytes();
            System.arraycopy(bytsMail, 0, bytes, 2, length);
        }
        if (!TextUtils.isEmpty(awsPut)) {
            int length = Math.min(awsPut.length(), 128);
            byte[] bytsUrl = awsPut.getBytes();
            System.arraycopy(bytsUrl, 0, bytes, 2+128, length);
        }
        if (!TextUtils.isEmpty(awsGet)) {
            int length = Math.min(awsGet.length(), 128);
            byte[] bytsUrl = awsGet.getBytes();
            System.arraycopy(bytsUrl, 0, bytes, 2+256, length);
        }
        if (!TextUtils.isEmpty(bindCode)) {
            int length = Math.min(bindCode.length(), 126);
            byte[] bytsCode = bindCode.getBytes();
            System.arraycopy(bytsCode, 0, bytes, 2+256+128, length);
        }
        return bytes;
    }
}
