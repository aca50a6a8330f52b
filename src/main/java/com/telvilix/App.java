package com.telvilix;

import android.app.Application;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application: the process-wide executors and the instance that code without a Context uses.
 */
public class App extends Application {

    /** A background pool for work off the UI thread. */
    public static final ThreadPoolExecutor sMainExecutor = new ThreadPoolExecutor(4, 4, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    private static App sInstance;

    static {
        sMainExecutor.allowCoreThreadTimeOut(true);
    }

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
