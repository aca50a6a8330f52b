/*
 * Serializes access to a native H.264 decoder, H264Codec, whose state is held in static calls. The
 * decode method initializes it with the requested type on first use and reinitializes it whenever
 * the type changes. After each decode it keeps the consumed byte count and frame size for the
 * getters. zoomImg is a separate static helper that scales a bitmap to a given size.
 */
package com.norromex.globol;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.decoder.util.H264Codec;

public class SoftH264Decoder {
    private final String TAG = "SynchronizedH264";

    public static final int TYPE_LIVE_VIEW = 0;
    public static final int TYPE_SNAPSHOT = 1;

    private int consumedBytes; ///消耗的数据长度(字节)
    private int bmpWidth;    ///图像宽度
    private int bmpHeight;  ///图像高度

    /**
     * -1 means not initialized. It stays negative after a failed init, so the next decode retries
     * the init.
     */
    private int m_nInit = -1;
    private int m_decodeType = TYPE_SNAPSHOT;

    private boolean initFirst = true;

    public SoftH264Decoder()
    {
        consumedBytes = 0;
        bmpWidth = 0;
        bmpHeight = 0;
    }

    /**
     * Empty arrays return -1 and null arrays throw. outLen needs at least four entries, because
     * indices 0, 2 and 3 are read after decoding.
     */
    public synchronized int H264Decode(int type, byte[] inData, byte[] outData, int inSize, int[] outLen)
    {
        if (outData.length <= 0 || inData.length <= 0) {
            return -1;
        }

        if (initFirst && m_nInit < 0) {
            m_nInit = H264Codec.InitCodec((byte)type);
            Log.i(TAG, "H264 init codec = " + m_nInit);

            if (m_nInit < 0)
                return -1;

            m_decodeType = type;
        }

        // A type change reinitializes the single native codec. For example, a first call with type
        // 0 runs init(0); a later call with type 1 runs uninit and init(1) and records 1.
        if (type != m_decodeType) {
            if (initFirst) {
                H264Codec.UninitCodec();
                m_nInit = H264Codec.InitCodec((byte)type);
                Log.v(TAG, "Owner changed,  type " + m_decodeType + " -> " + type + " init=" + m_nInit);

                if (m_nInit < 0) return -1;
            }
            m_decodeType = type;
        }

        // The getters' fields are overwritten from outLen whatever ret is, so check ret before
        // trusting them.
        int ret = H264Codec.H264Decode(inData, outData, inSize, outLen);
        consumedBytes = outLen[0];
        bmpWidth = outLen[2];
        bmpHeight = outLen[3];
        return ret;
    }

    ///消耗的数据长度
    public int getConsumeByte()
    {
        return consumedBytes;
    }

    ///宽度
    public int getWidth()
    {
        return bmpWidth;
    }

    ///高度
    public int getHeight()
    {
        return bmpHeight;
    }

    //缩放图片到指定尺寸
    public static Bitmap zoomImg(Bitmap bm, int newWidth , int newHeight){
        if (bm == null) {
            return null;
        }

        // 得到图片的宽，高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return  newBm;
    }
}
