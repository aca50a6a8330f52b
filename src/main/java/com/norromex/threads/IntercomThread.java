/*
 * Records 8 kHz mono 16-bit microphone PCM from construction onward and streams it over the P2P
 * session with BaseIO.sendAVData until shutdown. One scheduled task runs a single long loop. Each
 * pass reads up to 640 bytes, runs amplifyPCMData on them, and sends them with the session key.
 */
package com.norromex.threads;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.decoder.util.AdpcmCodec;
import com.norromex.globol.JSWException;
import com.norromex.ipcProtocol.BaseIO;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IntercomThread {
    private final static int ADPCM_DECODE_BYTE_SIZE = 640;
    private final static byte FLAG = 0x02;

    private final int mSessionId;
    private final byte[] mSessionKey;
    private final AudioRecord mRecorder;

    /**
     * This executor has one thread. Its first run does not return until the executor is shut down,
     * and after that no further run starts.
     */
    private final ScheduledExecutorService mProcessor = Executors.newScheduledThreadPool(1);

    public IntercomThread(int sessionId, byte[] sessionKey) {
        this.mSessionId = sessionId;
        this.mSessionKey = sessionKey;

        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        this.mRecorder.startRecording();

        this.mProcessor.scheduleAtFixedRate(() -> {
            int readSize;
            byte[] encodeBuffer = new byte[ADPCM_DECODE_BYTE_SIZE];

            AdpcmCodec.resetEncoder(0, 0);
            while (!mProcessor.isShutdown()) {
                // 640 bytes are 320 samples, which is 40 ms at 8 kHz. A result of zero or less
                // sends nothing.
                readSize = mRecorder.read(encodeBuffer, 0, ADPCM_DECODE_BYTE_SIZE);
                if (readSize > 0) {
                    amplifyPCMData(encodeBuffer, readSize, 16, 1.0f);

                    try {
                        BaseIO.sendAVData(mSessionId, 1279, encodeBuffer, readSize, FLAG, true, mSessionKey);
                    } catch (JSWException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * Rebuilds each little-endian 16-bit sample, scales it, clamps it to the short range and
     * writes it back in place. Example: bytes 0x00,0x40 give 16384. Times 2.0 that clamps to
     * 32767, stored as 0xFF,0x7F. With 1.0 the samples come back unchanged.
     */
    private void amplifyPCMData(byte[] pcmData, int pcmDataLength, int bitsPerSample, float audioMultiplier) {
        if (bitsPerSample == 16) {
            for (int i = 0; i < pcmDataLength; i += 2) {
                long pcmValue = ((pcmData[i] & 0xFF) | (pcmData[i + 1] << 8));
                pcmValue *= audioMultiplier;
                pcmValue = Math.max(-32768, Math.min(32767, pcmValue));
                pcmData[i] = (byte) (pcmValue & 0xFF);
                pcmData[i + 1] = (byte) ((pcmValue >> 8) & 0xFF);
            }
        }
    }

    /**
     * The loop stops at its next check of isShutdown; the recorder is stopped to end a pending
     * read, and released once the loop has finished.
     */
    public void shutdown() {
        this.mProcessor.shutdown();
        this.mRecorder.stop();
        try {
            this.mProcessor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the wait was interrupted, the loop may still be reading, so the recorder is then left
        // unreleased.
        if (this.mProcessor.isTerminated()) {
            this.mRecorder.release();
        }
    }
}
