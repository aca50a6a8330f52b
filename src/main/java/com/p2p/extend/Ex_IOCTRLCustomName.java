package com.p2p.extend;

import java.nio.charset.StandardCharsets;

/**
 * Camera name records. The request (type 81, and the first 128 bytes of type 540) is 128 bytes:
 * the UTF-8 name at 0 (at most 64 bytes) and the UID at 64 (at most 64 bytes), NUL padded. The
 * reply (82/84) holds flags (int LE) at 0, bit 0 = custom OSD name supported, then the custom OSD
 * name at 4 and the nickname at 68, 64 NUL-padded bytes each; a shorter reply leaves the missing
 * names empty.
 */
public class Ex_IOCTRLCustomName {
    public static final int LEN_REQ = 128;
    public static final int LEN_NAME = 64;
    private int flags = 0;
    private String customName = "";
    private String nickname = "";

    public Ex_IOCTRLCustomName() {
    }

    public Ex_IOCTRLCustomName(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        flags = Packet.byteArrayToInt_Little(data, 0);
        if (data.length > 4) {
            customName = readName(data, 4);
        }
        if (data.length > 4 + LEN_NAME) {
            nickname = readName(data, 4 + LEN_NAME);
        }
    }

    private static String readName(byte[] data, int offset) {
        int end = Math.min(offset + LEN_NAME, data.length);
        int pos = offset;
        while (pos < end && data[pos] != 0) {
            pos++;
        }
        return new String(data, offset, pos - offset, StandardCharsets.UTF_8);
    }

    private static void writeName(byte[] out, int offset, String text) {
        if (text == null) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, out, offset, Math.min(bytes.length, LEN_NAME));
    }

    public byte[] getByteCustomName(String uid, String name) {
        byte[] data = new byte[LEN_REQ];
        writeName(data, 0, name);
        writeName(data, LEN_NAME, uid);
        return data;
    }

    public boolean isCustomOsdSupport() {
        return (flags & 1) == 1;
    }

    public String getCustomName() {
        return customName;
    }

    public String getNickname() {
        return nickname;
    }
}
