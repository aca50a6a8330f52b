package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Runnable that runs on the main thread through its own Handler. It may be started from any
 * thread, and cancel() removes every pending run of it.
 */
public abstract class HandledRunnable implements Runnable {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void cancel() {
        mHandler.removeCallbacks(this);
    }

    /**
     * Returns false when the run could not be queued (the main looper is quitting).
     */
    public boolean execute() {
        return mHandler.post(this);
    }

    public boolean executeDelayed(long delayMillis) {
        return mHandler.postDelayed(this, delayMillis);
    }

    /**
     * Replaces any pending run, so at most one run stays queued.
     */
    public boolean executeSingular(long delayMillis) {
        mHandler.removeCallbacks(this);
        return mHandler.postDelayed(this, delayMillis);
    }
}
