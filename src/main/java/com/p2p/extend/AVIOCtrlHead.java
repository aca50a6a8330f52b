/*
 * Parses the fixed-size header in front of an IO-control payload into a command type, a payload
 * size and a one-byte key, or zeroes all three when the buffer cannot hold a full header.
 */
package com.p2p.extend;

public class AVIOCtrlHead {
    public static final int LEN_HEAD = 16;
    int nIOCtrlType = 0;
    int nIOCtrlDataSize = 0;
    byte XorKey = 0;

    public int getDataSize() {
        return this.nIOCtrlDataSize;
    }

    public int getIOCtrlType() {
        return this.nIOCtrlType;
    }

    public byte getXorKey() {
        return this.XorKey;
    }

    private void reset() {
        this.nIOCtrlType = 0;
        this.nIOCtrlDataSize = 0;
        this.XorKey = (byte) 0;
    }

    public void setData(byte[] data, int offset) {
        // A whole 16-byte header must fit after offset, even though only bytes 0 to 4 are read;
        // otherwise all fields return to zero.
        if (data == null || data.length < offset + 16) {
            reset();
        } else {
            // Type and size are unsigned 16-bit little-endian values, so bytes 0x10, 0x02 give
            // type 0x0210 (528).
            this.nIOCtrlType = ((data[offset + 1] & 255) << 8) | (data[offset] & 255);
            this.nIOCtrlDataSize = ((data[offset + 3] & 255) << 8) | (data[offset + 2] & 255);
            this.XorKey = data[offset + 4];
        }
    }
}
