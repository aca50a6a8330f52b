// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the live
// player of one camera channel. Its stream comes from the platform stand-in (standin.cloud.
// EzvizCloud): a picture of the camera's view a few times a second, drawn on the surface. It
// reports to the app's Handler with the SDK's message codes (102 play started, 103 play failed,
// 113 talk started, 114 talk failed, 115 talk stopped).
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import standin.cloud.EzvizCloud;

public class EZPlayer {
    private static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
    private static final int MSG_REALPLAY_PLAY_FAIL = 103;
    private static final int MSG_VOICETALK_START = 113;
    private static final int MSG_VOICETALK_FAIL = 114;
    private static final int MSG_VOICETALK_STOP = 115;
    private static final long FRAME_INTERVAL_MS = 250L;

    private final String mSerial;
    private final AtomicLong mStreamFlow = new AtomicLong();
    private volatile Handler mHandler;
    private volatile SurfaceHolder mSurfaceHolder;
    private volatile byte[] mFrame;
    private volatile Thread mStream;
    private volatile boolean mTalking;
    private volatile boolean mSpeaking;
    private volatile boolean mSoundOpen;
    private String mVerifyCode;
    private String mRecordPath;

    EZPlayer(String serial) {
        mSerial = serial;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The surface the frames are drawn on; null detaches it. */
    public void setSurfaceHold(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
    }

    /** The code that decrypts an encrypted stream. */
    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    /**
     * Starts the stream on a thread of its own; the handler hears 102 once the first frame has
     * come, or 103 when the camera can't be reached (and later, when the stream breaks).
     */
    public synchronized boolean startRealPlay() {
        if (mStream != null) {
            return true;
        }
        Thread stream = new Thread(this::stream, "EZPlayer " + mSerial);
        stream.setDaemon(true);
        mStream = stream;
        stream.start();
        return true;
    }

    private void stream() {
        Thread self = Thread.currentThread();
        boolean started = false;
        while (mStream == self) {
            byte[] frame;
            try {
                frame = EzvizCloud.frame(mSerial);
            } catch (EzvizCloud.Failure failure) {
                synchronized (this) {
                    if (mStream == self) {
                        mStream = null;
                    }
                }
                post(MSG_REALPLAY_PLAY_FAIL);
                return;
            }
            mFrame = frame;
            mStreamFlow.addAndGet(frame.length);
            draw(frame);
            if (!started) {
                started = true;
                post(MSG_REALPLAY_PLAY_SUCCESS);
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void draw(byte[] jpeg) {
        SurfaceHolder holder = mSurfaceHolder;
        if (holder == null) {
            return;
        }
        try {
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException ignored) {
            // the surface went away meanwhile
        }
    }

    public synchronized boolean stopRealPlay() {
        Thread stream = mStream;
        mStream = null;
        if (stream != null) {
            stream.interrupt();
        }
        stopVoiceTalk();
        return stream != null;
    }

    public boolean openSound() {
        mSoundOpen = true;
        return true;
    }

    public boolean closeSound() {
        mSoundOpen = false;
        return true;
    }

    /** Opens two-way audio with a playing camera that has it: 113, else 114. */
    public boolean startVoiceTalk() {
        boolean ok = false;
        if (mStream != null) {
            try {
                ok = EzvizCloud.deviceInfo(mSerial).optInt("talk") != 0;
            } catch (EzvizCloud.Failure ignored) {
            }
        }
        mTalking = ok;
        post(ok ? MSG_VOICETALK_START : MSG_VOICETALK_FAIL);
        return ok;
    }

    /** Ends a talk (115); false when none was open. */
    public boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        mSpeaking = false;
        post(MSG_VOICETALK_STOP);
        return true;
    }

    /** Half duplex: true to speak, false to listen. */
    public void setVoiceTalkStatus(boolean speaking) {
        mSpeaking = mTalking && speaking;
    }

    /** Saves the current frame as a JPEG; 0 on success, -1 when nothing plays or it can't be written. */
    public int capturePicture(String path) {
        byte[] frame = mFrame;
        if (mStream == null || frame == null) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(frame);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Records the stream to the file until stopLocalRecord; false when nothing plays. */
    public synchronized boolean startLocalRecordWithFile(String path) {
        if (mStream == null || path == null) {
            return false;
        }
        try (FileOutputStream ignored = new FileOutputStream(path)) {
            mRecordPath = path;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ends a recording and writes what the camera streamed meanwhile as an MP4 file. */
    public synchronized boolean stopLocalRecord() {
        String path = mRecordPath;
        mRecordPath = null;
        if (path == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(EzvizCloud.recording(mSerial));
            return true;
        } catch (IOException | EzvizCloud.Failure e) {
            return false;
        }
    }

    /** Bytes received since the player was created. */
    public long getStreamFlow() {
        return mStreamFlow.get();
    }

    public void release() {
        stopLocalRecord();
        stopRealPlay();
        mHandler = null;
        mSurfaceHolder = null;
    }

    private void post(int what) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }
}
