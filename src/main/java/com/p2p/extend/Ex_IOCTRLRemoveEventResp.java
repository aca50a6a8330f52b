package com.p2p.extend;

/**
 * Reply to an event delete (type 109), 16 bytes: channel at 0, number of removed files at 4 and
 * the result at 8 (0 = done), each an int LE; 4 reserved bytes.
 */
public class Ex_IOCTRLRemoveEventResp {
    public static final int LEN_HEAD = 16;
    private int channel = 0;
    private int removedFiles = 0;
    private int result = -1;

    public int getChannel() {
        return channel;
    }

    public int getRemovedFiles() {
        return removedFiles;
    }

    public int getResult() {
        return result;
    }

    public void setData(byte[] data, int offset) {
        if (data == null || data.length < offset + 12) {
            channel = 0;
            removedFiles = 0;
            result = -1;
            return;
        }
        channel = Packet.byteArrayToInt_Little(data, offset);
        removedFiles = Packet.byteArrayToInt_Little(data, offset + 4);
        result = Packet.byteArrayToInt_Little(data, offset + 8);
    }
}
