package com.telvilix.util;

import android.os.Handler;
import android.os.Looper;

import com.telvilix.App;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task whose doInBackground runs on an executor. With execute(true, ...) the other hooks run on
 * the main thread; with execute(false, ...) they run on the calling and worker threads.
 * <p>
 * A task runs once at a time: execute is ignored while a run is pending. reset() forgets the
 * current run (its result is then dropped), so the same instance can be started again.
 * A cancelled run ends in onCanceled(result) (result null when cancelled before it finished),
 * which by default calls onCanceled().
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Executor mExecutor;
    private final AtomicBoolean mCanceled = new AtomicBoolean();
    private boolean mRunning;
    private boolean mOnUiThread;
    private int mGeneration;
    private FutureTask<Result> mFuture;

    public AsyncTask() {
        this(App.sMainExecutor);
    }

    public AsyncTask(Executor executor) {
        mExecutor = executor;
    }

    public static ThreadPoolExecutor newCachedThreadPool() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }

    public static ThreadPoolExecutor newSingleThreadExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCanceled.set(true);
        final FutureTask<Result> future;
        synchronized (this) {
            future = mFuture;
        }
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final void execute(boolean onUiThread, Params... params) {
        execute(mExecutor, onUiThread, params);
    }

    @SafeVarargs
    public final void execute(final Executor executor, boolean onUiThread, final Params... params) {
        final int generation;
        synchronized (this) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            mOnUiThread = onUiThread;
            mCanceled.set(false);
            generation = ++mGeneration;
        }

        final Runnable start = () -> {
            onPreExecute();

            final FutureTask<Result> future = new FutureTask<Result>(() -> doInBackground(params)) {
                @Override
                protected void done() {
                    Result result = null;
                    boolean failed = false;
                    try {
                        result = get();
                    } catch (CancellationException | InterruptedException e) {
                        failed = true;
                    } catch (ExecutionException e) {
                        e.getCause().printStackTrace();
                        failed = true;
                    }
                    finish(generation, result, failed);
                }
            };

            synchronized (AsyncTask.this) {
                mFuture = future;
            }

            try {
                executor.execute(future);
            } catch (RejectedExecutionException e) {
                // The executor has been shut down, so the run ends as cancelled.
                mCanceled.set(true);
                finish(generation, null, true);
            }
        };

        runHook(start);
    }

    public final boolean isCanceled() {
        return mCanceled.get();
    }

    /**
     * Forgets the current run, so execute starts a new one. A pending result of the old run is
     * dropped.
     */
    public final synchronized void reset() {
        mRunning = false;
        mFuture = null;
        mGeneration++;
        mCanceled.set(false);
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (mCanceled.get()) {
            return;
        }
        runHook(() -> onProgressUpdate(values));
    }

    protected abstract Result doInBackground(Params... params);

    protected void onCanceled() {
    }

    protected void onCanceled(Result result) {
        onCanceled();
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    private void finish(final int generation, final Result result, final boolean failed) {
        runHook(() -> {
            synchronized (AsyncTask.this) {
                if (generation != mGeneration) {
                    return;
                }
                mRunning = false;
                mFuture = null;
            }

            if (failed || mCanceled.get()) {
                onCanceled(result);
            } else {
                onPostExecute(result);
            }
        });
    }

    private void runHook(Runnable hook) {
        if (!mOnUiThread || Looper.myLooper() == Looper.getMainLooper()) {
            hook.run();
        } else {
            sHandler.post(hook);
        }
    }
}
