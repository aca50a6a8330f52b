package com.p2p.extend;

/**
 * Four-byte head in front of every packet on a channel: the body size as a 24-bit little-endian
 * value in bytes 0 to 2, then the stream type in byte 3 (1 auth, 2 video, 3 audio, 4 IO control).
 */
public class AVStreamIOHead {
    public static final int LEN_HEAD = 4;
    private int nStreamIOHead = 0;
    private byte uionStreamIOType = 0;

    public int getDataSize() {
        return this.nStreamIOHead;
    }

    public int getStreamIOType() {
        return this.uionStreamIOType & 0xFF;
    }

    public void setData(byte[] data) {
        // Fewer than 4 bytes clear both fields.
        if (data == null || data.length < LEN_HEAD) {
            this.nStreamIOHead = 0;
            this.uionStreamIOType = 0;
            return;
        }
        this.nStreamIOHead = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16);
        this.uionStreamIOType = data[3];
    }
}
