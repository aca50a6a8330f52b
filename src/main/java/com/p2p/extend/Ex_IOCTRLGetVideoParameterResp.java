package com.p2p.extend;

/**
 * Reply to the video parameter request (types 24 and 26), 8 bytes laid out like the type-23
 * request: channel at 0, field mask at 1, quality at 2 (2 low, 4 medium, 5 high, 6 high-alcus),
 * orientation at 3 (0 normal, 1 flip, 2 mirror, 3 both) and environment at 4 (0 50 Hz, 1 60 Hz,
 * 2 outdoor).
 */
public class Ex_IOCTRLGetVideoParameterResp {
    public static final int LEN_HEAD = 8;
    private byte channel = 0;
    private byte quality = 0;
    private byte orientation = 0;
    private byte environment = 0;

    public int getChannel() {
        return channel & 0xFF;
    }

    public int getQuality() {
        return quality & 0xFF;
    }

    public int getOrientation() {
        return orientation & 0xFF;
    }

    public int getEnvironment() {
        return environment & 0xFF;
    }

    public void setData(byte[] data, int offset) {
        if (data == null || data.length < offset + 5) {
            channel = 0;
            quality = 0;
            orientation = 0;
            environment = 0;
            return;
        }
        channel = data[offset];
        quality = data[offset + 2];
        orientation = data[offset + 3];
        environment = data[offset + 4];
    }
}
