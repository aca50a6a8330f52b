/*
 * Decodes H.264 frames with the platform MediaCodec and renders them to the surface owned by the
 * given SurfaceHolder. The constructor configures and starts the codec if the surface already
 * exists; otherwise the surfaceCreated callback does it. surfaceDestroyed stops the codec so it
 * can be configured again later. decodeFrame feeds one frame without waiting and renders every
 * output buffer that is ready. destroy releases the codec and unregisters the callback, so it must
 * be the last call.
 */
package com.norromex.globol;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class HardwareDecoder implements SurfaceHolder.Callback{

    private static final String MIME_TYPE = "video/avc";
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private SurfaceHolder mHolder;
    private static final String TAG = "HardwareDecoder";

    public HardwareDecoder (SurfaceHolder holder) {
        try {
            mHolder = holder;
            // 创建解码器
            mCodec = MediaCodec.createDecoderByType(MIME_TYPE);

            // 配置解码器
            Surface surface = mHolder.getSurface();
            // The codec is always told 1080x1920, whatever size the stream actually carries.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, 1080, 1920);
            // The codec is configured and started here only if the surface is already valid;
            // otherwise surfaceCreated configures and starts it.
            if (surface != null && surface.isValid()){
                mCodec.configure(mediaFormat, surface, null, 0);
                mCodec.start();
            }

            // The callback is registered after the first configure, so a later surface creation
            // reconfigures the stopped codec.
            mHolder.addCallback(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void decodeFrame(byte[] h264Data, long pts) {
        try {
            int inputBufferId = mCodec.dequeueInputBuffer(0);
            // -1 means no input buffer is free. With timeout 0 the frame is dropped, not queued.
            if (inputBufferId == -1) {
                return;
            }

            ByteBuffer inputBuffer = mCodec.getInputBuffer(inputBufferId);
            inputBuffer.put(h264Data, 0, h264Data.length);

            // queueInputBuffer takes microseconds, so pts is expected in milliseconds: 40 becomes
            // 40000.
            mCodec.queueInputBuffer(inputBufferId, 0, h264Data.length, pts * 1000, 0);

            int outputBufferId;
            // The long overload of releaseOutputBuffer renders at a timestamp in nanoseconds, so
            // 40000 µs becomes 40000000 ns.
            do {
                // 从解码器输出缓冲区获取已解码数据
                outputBufferId = mCodec.dequeueOutputBuffer(mBufferInfo, 100);
                // 没有可用的输出缓冲区时结束循环
                if (outputBufferId < 0) {
                    // Every negative id ends the drain, including format-changed and
                    // buffers-changed notices, not just try-again.
                    break;
                }

                // 将解码数据渲染输出到Surface并释放输出缓冲区
                mCodec.releaseOutputBuffer(outputBufferId, mBufferInfo.presentationTimeUs * 1000);
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step has its own try, so release still runs if stop throws on a codec that was never
     * started.
     */
    public void destroy() {
        try {
            // 停止解码器
            mCodec.stop();
        } catch (Exception e) {}
        try {
            mCodec.release();
        } catch (Exception e) {}
        // Unregistering keeps surfaceCreated from configuring a codec that has already been
        // released.
        mHolder.removeCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCodec.configure(MediaFormat.createVideoFormat(MIME_TYPE, 1080, 1920), holder.getSurface(), null, 0);
        mCodec.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop returns the codec to its uninitialized state, which lets surfaceCreated call
        // configure again.
        mCodec.stop();
    }
}
