package com.p2p.extend;

/**
 * Reply to the SD card format (type 40): storage index (int LE) at 0, result (signed byte) at 4.
 * Results: 0 done, 1 no card, 2 read only, 3 hardware error, 4 failed, 5 rebooting, -1 not
 * supported.
 */
public class Ex_IOCTRLFormatExtStorageResp {
    public static final int LEN_HEAD = 8;
    private int storage = 0;
    private int result = -1;

    public int getStorage() {
        return storage;
    }

    public int getResult() {
        return result;
    }

    public void setData(byte[] data, int offset) {
        // A reply too short to hold the result reads as "not supported".
        if (data == null || data.length < offset + 5) {
            storage = 0;
            result = -1;
            return;
        }
        storage = Packet.byteArrayToInt_Little(data, offset);
        result = data[offset + 4];
    }
}
