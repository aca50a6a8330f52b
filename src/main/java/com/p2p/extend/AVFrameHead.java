package com.p2p.extend;

/**
 * 16-byte head of an audio or video frame: codec id (u16 LE) at 0, ADPCM step index at 2, flags
 * at 3, XOR key at 4, ADPCM predicted sample (s16 LE) at 6, payload size (int LE) at 8 and the
 * timestamp in milliseconds (u32 LE) at 12.
 */
public class AVFrameHead {
    public static final int LEN_HEAD = 16;
    private int codec_id = 0;
    private byte adpcm_index = 0;
    private byte flags = 0;
    private byte xor_key = 0;
    private short adpcm_pre_sample = 0;
    private int nDataSize = 0;
    private long timestamp = 0;

    public int getCodecID() {
        return this.codec_id;
    }

    public int getAdpcmAudioIndex() {
        return this.adpcm_index & 0xFF;
    }

    public int getAdpcmPreSample() {
        return this.adpcm_pre_sample;
    }

    public byte getFlags() {
        return this.flags;
    }

    public int getDataSize() {
        return this.nDataSize;
    }

    public long getTimeStamp() {
        return this.timestamp;
    }

    public byte getXorKey() {
        return this.xor_key;
    }

    private void reset() {
        this.codec_id = 0;
        this.adpcm_index = 0;
        this.flags = 0;
        this.xor_key = 0;
        this.adpcm_pre_sample = 0;
        this.nDataSize = 0;
        this.timestamp = 0;
    }

    public void setData(byte[] data, int offset) {
        // Fewer than 16 bytes after offset clear every field.
        if (data == null || data.length < offset + LEN_HEAD) {
            reset();
            return;
        }
        this.codec_id = Packet.byteArrayToShort_Little(data, offset) & 0xFFFF;
        this.adpcm_index = data[offset + 2];
        this.flags = data[offset + 3];
        this.xor_key = data[offset + 4];
        this.adpcm_pre_sample = Packet.byteArrayToShort_Little(data, offset + 6);
        this.nDataSize = Packet.byteArrayToInt_Little(data, offset + 8);
        this.timestamp = Packet.byteArrayToInt_Little(data, offset + 12) & 0xFFFFFFFFL;
    }
}
