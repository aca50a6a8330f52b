/*
 * Receives encrypted audio and video frames from a P2P session and plays them: H.264 video onto
 * the surface through MediaCodec, and PCM audio through an AudioTrack. The constructor starts four
 * tasks on one pool. A reader decrypts packets from channel 0x01, strips the 16-byte frame header
 * and fills a video queue and an audio queue. A syncer drops whichever head frame lags the other.
 * One player runs per queue. Every task polls mShutdown, so shutdown takes effect at each loop's
 * next check.
 */
package com.norromex.threads;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.decoder.util.AdpcmCodec;
import com.norromex.globol.JSWException;
import com.norromex.ipcProtocol.BaseIO;
import com.norromex.ipcProtocol.ProtocolCoder;
import com.norromex.provider.IAVTunnel;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVStreamIOHead;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2PAVTunnelThread {
    private static final String TAG = "P2PAVTunnelThread";

    /**
     * This buffer holds six 640-byte decoded blocks, 3840 bytes, which caps the PCM produced from
     * one packet.
     */
    private final static int MAX_AUDIOBUF = 4200;
    private final static int MAX_SIZE_BUF = 1_024 * 1_024;
    private final static int ADPCM_DECODE_BYTE_SIZE = 640;
    /**
     * Each 160-byte encoded block decodes to 640 bytes of PCM.
     */
    private final static int ADPCM_ENCODE_BYTE_SIZE = 160;

    private final static byte CHANNEL_AVDATA_DtoC = 0x01;

    private final int mSessionId;
    private final byte[] mSessionKey;
    private final Surface mSurface;
    private final IAVTunnel mListener;

    private final AtomicBoolean mShutdown = new AtomicBoolean();
    /**
     * Only the video player task uses this, through decodeMediaFrame.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final ConcurrentLinkedQueue<MediaFrame> mVideoQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<MediaFrame> mAudioQueue = new ConcurrentLinkedQueue<>();

    public P2PAVTunnelThread(int sessionId, byte[] sessionKey, SurfaceHolder holder, IAVTunnel listener) {
        this.mSessionId = sessionId;
        this.mSessionKey = sessionKey;
        this.mListener = listener;
        this.mSurface = holder.getSurface();
        this.startSyncer();
        this.startReading();
        this.startPlaying();
    }

    /**
     * Feeds one frame and renders at most one decoded frame per call. If no input buffer frees
     * within 5 ms, the frame is dropped. A negative output index is ignored. The timestamp is
     * scaled by 1000 into presentationTimeUs.
     */
    private void decodeMediaFrame(MediaCodec codec, byte[] data, long pts) {
        int index;

        index = codec.dequeueInputBuffer(5_000);
        if (index >= 0) {
            codec.getInputBuffer(index).put(data);
            codec.queueInputBuffer(index, 0, data.length, pts * 1_000, 0);
        }

        index = codec.dequeueOutputBuffer(mBufferInfo, 5_000);
        if (index >= 0) {
            // Passing true renders the buffer to the configured surface.
            codec.releaseOutputBuffer(index, true);
        }
    }

    /**
     * Reads a 4-byte stream head for type and payload size, then reads the payload. It returns
     * {type, size}, or null for a size of zero or less, above 1 MiB, or above the buffer. The
     * reader skips null results.
     */
    private int[] getAVData(byte[] data) throws JSWException {
        AVStreamIOHead ioHead = new AVStreamIOHead();
        BaseIO.readAVData(mSessionId, CHANNEL_AVDATA_DtoC, data, 4, 500);

        ioHead.setData(data);
        int streamIOType = ioHead.getStreamIOType();
        int dataSize = ioHead.getDataSize();

        if (dataSize > MAX_SIZE_BUF || dataSize > data.length) {
            return null;
        } else if (dataSize <= 0) {
            return null;
        }
        BaseIO.readAVData(mSessionId, CHANNEL_AVDATA_DtoC, data, dataSize, 500);
        return new int[]{streamIOType, dataSize};
    }

    public void shutdown() {
        this.mShutdown.set(true);
        // There is no interrupt here. Each task stops only when it next sees mShutdown, and the
        // reader only after its current read returns.
        this.mExecutor.shutdown();
    }

    private void startPlaying() {
        // video
        this.mExecutor.execute(() -> {
            MediaCodec mediaCodec = null;

            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1_080, 1_920);
                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                mediaCodec.configure(mediaFormat, mSurface, null, 0);
                mediaCodec.start();

                while (!mShutdown.get()) {
                    // An empty queue is polled again at once, with no sleep.
                    MediaFrame mediaFrame = mVideoQueue.poll();
                    if (null == mediaFrame) {
                        continue;
                    }

                    AVFrameHead mediaFrameHead = mediaFrame.getHeader();
                    // Only the valid prefix is copied, because the array's last 16 bytes are left
                    // over from the header shift.
                    byte[] mediaData = Arrays.copyOf(mediaFrame.getMediaData(), mediaFrame.getMediaDataLength());
                    long mediaTimeStamp = mediaFrameHead.getTimeStamp();

                    this.decodeMediaFrame(mediaCodec, mediaData, mediaTimeStamp);
                    // The 15 ms pause per frame limits decoding to about 66 frames per second at
                    // most.
                    SystemClock.sleep(15);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onException(e.getMessage(), false);
            }

            try {
                if (null != mediaCodec) {
                    mediaCodec.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != mediaCodec) {
                    mediaCodec.release();
                }
            }
        });

        // audio
        this.mExecutor.execute(() -> {
            int bufferSize = AudioTrack.getMinBufferSize(8_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();

            try {
                while (!mShutdown.get()) {
                    MediaFrame mediaFrame = mAudioQueue.poll();
                    if (null == mediaFrame) {
                        continue;
                    }

                    byte[] mediaData = mediaFrame.getMediaData();
                    int mediaDataLength = mediaFrame.getMediaDataLength();
                    // Only mediaDataLength bytes are written, because the array can be longer.
                    audioTrack.write(mediaData, 0, mediaDataLength);
                    SystemClock.sleep(15);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // pause then flush discards audio still buffered in the track before release.
                audioTrack.pause();
                audioTrack.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioTrack.release();
            }
        });
    }

    private void startReading() {
        this.mExecutor.execute(() -> {
            byte[] mediaData;
            boolean initCodec = true;

            // Every packet is copied into its own array, so queued frames never share this 1 MiB
            // buffer.
            byte[] buffer = new byte[MAX_SIZE_BUF];
            byte[] decodeBuffer = new byte[ADPCM_DECODE_BYTE_SIZE];
            byte[] totalDecodeBuffer = new byte[MAX_AUDIOBUF];

            while (!mShutdown.get()) {
                try {
                    int[] avData = this.getAVData(buffer);
                    // Packets shorter than 16 bytes cannot hold a frame header and are skipped.
                    if (null == avData || avData[1] < 16) {
                        continue;
                    }

                    // Decrypts in place, using the packet type and the session key.
                    ProtocolCoder.DecryptPacket(avData[0], buffer, avData[1], mSessionKey);

                    AVFrameHead mediaFrameHead = new AVFrameHead();
                    mediaData = new byte[avData[1]];
                    System.arraycopy(buffer, 0, mediaData, 0, avData[1]);
                    mediaFrameHead.setData(mediaData, 0);

                    // payload follows a 16-byte frame header
                    int realMediaDataLength = mediaData.length - 16;
                    // Type 3 is treated as audio and type 2 as video. Each branch first moves the
                    // payload to index 0, leaving 16 stale bytes at the end that
                    // realMediaDataLength excludes. Other types are dropped.
                    if (avData[0] == 3) {
                        // Audio Handler
                        System.arraycopy(mediaData, 16, mediaData, 0, realMediaDataLength);

                        // Check Audio Coder
                        int audioCoder = mediaFrameHead.getCodecID();
                        // Frames with codec ID 0x4FF are queued as received. Frames with 0x500 are
                        // ADPCM-decoded first. Other IDs are dropped.
                        if (audioCoder == 0x4FF) {
                            this.mAudioQueue.add(new MediaFrame(mediaFrameHead, mediaData, realMediaDataLength));
                        } else if (audioCoder == 0x500) {
                            // The decoder is seeded once per reader task, from the first ADPCM
                            // frame's header, and keeps its state across frames.
                            if (initCodec) {
                                initCodec = false;
                                AdpcmCodec.resetDecoder(mediaFrameHead.getAdpcmPreSample(), mediaFrameHead.getAdpcmAudioIndex());
                            }

                            // Decodes 160-byte blocks while the output has room for 640 more. Each
                            // later pass shifts the data left by 160, so the next block sits at
                            // index 0. Example: 480 bytes give 3 blocks and 1920 PCM bytes. 1600
                            // bytes hold 10 blocks, but decoding stops after 6, since a seventh
                            // would need 4480. A tail under 160 bytes is never decoded.
                            int decodePoint = 0;
                            for (int j = 0; j < realMediaDataLength / ADPCM_ENCODE_BYTE_SIZE
                                    && decodePoint + ADPCM_DECODE_BYTE_SIZE <= totalDecodeBuffer.length; ++j) {
                                System.arraycopy(mediaData, j == 0 ? 0 : ADPCM_ENCODE_BYTE_SIZE, mediaData, 0, realMediaDataLength - j * ADPCM_ENCODE_BYTE_SIZE);
                                AdpcmCodec.decode(mediaData, ADPCM_ENCODE_BYTE_SIZE, decodeBuffer);
                                System.arraycopy(decodeBuffer, 0, totalDecodeBuffer, decodePoint, ADPCM_DECODE_BYTE_SIZE);
                                decodePoint += ADPCM_DECODE_BYTE_SIZE;
                            }
                            // The PCM is copied out because totalDecodeBuffer is reused for the
                            // next packet.
                            this.mAudioQueue.add(new MediaFrame(mediaFrameHead, Arrays.copyOf(totalDecodeBuffer, decodePoint), decodePoint));
                        }
                    } else if (avData[0] == 2) {
                        System.arraycopy(mediaData, 16, mediaData, 0, realMediaDataLength);
                        this.mVideoQueue.add(new MediaFrame(mediaFrameHead, mediaData, realMediaDataLength));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors are reported with true, and reading continues with the next packet.
                    mListener.onException(e.getMessage(), true);
                }
            }
            // Frames the players have not reached are discarded.
            this.mAudioQueue.clear();
            this.mVideoQueue.clear();
        });
    }

    private void startSyncer() {
        this.mExecutor.execute(() -> {
            while (!mShutdown.get()) {
                // Runs without sleeping, and only while both queues have a head. Each pass drops
                // the lagging head if the timestamps differ by more than 66. Example: audio at
                // 1000 and video at 1100 differ by 100, so the audio head is dropped.
                MediaFrame audioEntry = this.mAudioQueue.peek();
                MediaFrame videoEntry = this.mVideoQueue.peek();

                if (videoEntry == null || audioEntry == null) {
                    continue;
                }

                long ats = audioEntry.getHeader().getTimeStamp();
                long vts = videoEntry.getHeader().getTimeStamp();

                if (vts - ats > 66) {
                    mAudioQueue.poll();
                } else if (ats - vts > 66) {
                    mVideoQueue.poll();
                }
            }
        });
    }

    /**
     * mMediaData may be longer than the payload, and only its first mMediaDataLength bytes are
     * valid.
     */
    private static class MediaFrame {
        private final AVFrameHead mHeader;
        private final byte[] mMediaData;
        private final int mMediaDataLength;

        MediaFrame(AVFrameHead mHeader, byte[] mMediaData, int mMediaDataLength) {
            this.mHeader = mHeader;
            this.mMediaData = mMediaData;
            this.mMediaDataLength = mMediaDataLength;
        }

        public AVFrameHead getHeader() {
            return mHeader;
        }

        public byte[] getMediaData() {
            return mMediaData;
        }

        public int getMediaDataLength() {
            return mMediaDataLength;
        }
    }
}
