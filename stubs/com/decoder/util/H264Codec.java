// Stand-in for the codec library of the JSW camera SDK (com.decoder.util, native), which Maven
// Central does not serve: a software H.264 decoder. This stand-in opens and closes the codec
// but decodes no picture: each call consumes its input and reports no frame.
package com.decoder.util;

public class H264Codec {
    private static boolean sOpen;

    /** Returns 0 when the codec is open, -1 when it cannot be. */
    public static synchronized int InitCodec(byte type) {
        sOpen = true;
        return 0;
    }

    public static synchronized int UninitCodec() {
        sOpen = false;
        return 0;
    }

    /**
     * Decodes inSize bytes of in into out. outLen receives [0] the bytes consumed, [1] the bytes
     * written, [2] the width and [3] the height of the picture. Returns 1 for a picture, 0 for
     * none, -1 when the codec is not open.
     */
    public static synchronized int H264Decode(byte[] in, byte[] out, int inSize, int[] outLen) {
        if (!sOpen) {
            return -1;
        }
        outLen[0] = inSize;
        outLen[1] = 0;
        outLen[2] = 0;
        outLen[3] = 0;
        return 0;
    }
}
