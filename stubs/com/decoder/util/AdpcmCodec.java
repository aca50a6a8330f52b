// Stand-in for the codec library of the JSW camera SDK (com.decoder.util, native), which Maven
// Central does not serve: IMA ADPCM audio, 4-bit codes (low nibble first) to 16-bit
// little-endian PCM.
package com.decoder.util;

public class AdpcmCodec {
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private static int sDecodeSample;
    private static int sDecodeIndex;
    // The state an encoder continues from.
    private static int sEncodeSample;
    private static int sEncodeIndex;

    public static synchronized void resetDecoder(int sample, int index) {
        sDecodeSample = clampSample(sample);
        sDecodeIndex = clampIndex(index);
    }

    public static synchronized void resetEncoder(int sample, int index) {
        sEncodeSample = clampSample(sample);
        sEncodeIndex = clampIndex(index);
    }

    /**
     * Decodes inLen bytes (two samples each) into out, continuing from the decoder state.
     * Returns the bytes written (4 per input byte), or -1 when out is too small.
     */
    public static synchronized int decode(byte[] in, int inLen, byte[] out) {
        if (in == null || out == null || inLen < 0 || inLen > in.length || out.length < inLen * 4) {
            return -1;
        }
        int o = 0;
        for (int i = 0; i < inLen; i++) {
            int b = in[i] & 0xff;
            o = putSample(out, o, decodeNibble(b & 0x0f));
            o = putSample(out, o, decodeNibble(b >> 4));
        }
        return o;
    }

    private static int decodeNibble(int code) {
        int step = STEP_TABLE[sDecodeIndex];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        if ((code & 8) != 0) {
            sDecodeSample -= diff;
        } else {
            sDecodeSample += diff;
        }
        sDecodeSample = clampSample(sDecodeSample);
        sDecodeIndex = clampIndex(sDecodeIndex + INDEX_TABLE[code]);
        return sDecodeSample;
    }

    private static int putSample(byte[] out, int offset, int sample) {
        out[offset] = (byte) sample;
        out[offset + 1] = (byte) (sample >> 8);
        return offset + 2;
    }

    private static int clampSample(int sample) {
        return Math.max(-32768, Math.min(32767, sample));
    }

    private static int clampIndex(int index) {
        return Math.max(0, Math.min(STEP_TABLE.length - 1, index));
    }
}
