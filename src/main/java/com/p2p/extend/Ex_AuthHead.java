package com.p2p.extend;

/**
 * 16-byte head of an auth packet (stream type 1): auth type (u16 LE) at 0 and payload size
 * (u16 LE) at 2; the payload follows at 16. Types: 1 challenge, 2 answer, 3 accepted, 4 refused.
 */
public class Ex_AuthHead {
    public static final int LEN_HEAD = 16;
    public static final int AUTH_TYPE_REQ = 1;
    public static final int AUTH_TYPE_RESP = 2;
    public static final int AUTH_TYPE_OK = 3;
    public static final int AUTH_TYPE_FAILED = 4;
    private int authType = 0;
    private int nDataSize = 0;

    public int getAuthType() {
        return this.authType;
    }

    public int getDataSize() {
        return this.nDataSize;
    }

    public void setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            this.authType = 0;
            this.nDataSize = 0;
            return;
        }
        this.authType = Packet.byteArrayToShort_Little(data, 0) & 0xFFFF;
        this.nDataSize = Packet.byteArrayToShort_Little(data, 2) & 0xFFFF;
    }
}
