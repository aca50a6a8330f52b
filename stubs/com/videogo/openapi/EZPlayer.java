// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the live
// player of one camera channel. It reports to the app's Handler with the message codes the app
// waits for; as the stand-in cloud holds no camera, a start ends in "play failed" and a voice
// talk in "talk failed".
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

public class EZPlayer {
    private static final int MSG_REALPLAY_FAIL = 103;
    private static final int MSG_VOICETALK_FAIL = 114;

    private Handler mHandler;

    EZPlayer() {
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** The surface frames are drawn on; no frame arrives here. */
    public void setSurfaceHold(SurfaceHolder surfaceHolder) {
    }

    /** The code that decrypts an encrypted stream; no stream arrives here. */
    public void setPlayVerifyCode(String verifyCode) {
    }

    public boolean startRealPlay() {
        post(MSG_REALPLAY_FAIL);
        return true;
    }

    public boolean stopRealPlay() {
        return true;
    }

    public boolean openSound() {
        return true;
    }

    public boolean closeSound() {
        return true;
    }

    public boolean startVoiceTalk() {
        post(MSG_VOICETALK_FAIL);
        return true;
    }

    /** No talk was started, so there is nothing to stop. */
    public boolean stopVoiceTalk() {
        return false;
    }

    /** Half duplex: true to speak, false to listen. */
    public void setVoiceTalkStatus(boolean speaking) {
    }

    /** Saves the current frame as a JPEG; 0 on success. No stream plays here. */
    public int capturePicture(String path) {
        return -1;
    }

    /** Records the stream to the file; false when nothing plays. */
    public boolean startLocalRecordWithFile(String path) {
        return false;
    }

    public boolean stopLocalRecord() {
        return true;
    }

    /** Bytes received since the player was created. */
    public long getStreamFlow() {
        return 0L;
    }

    public void release() {
        mHandler = null;
    }

    private void post(int what) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }
}
