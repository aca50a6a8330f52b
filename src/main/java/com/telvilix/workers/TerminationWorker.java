/*
 * Tears down camera connections, the shared web socket and the camera SDKs and wipes the stored
 * notification rows, five minutes after the last enqueueWork call. Because the job is unique and
 * REPLACE restarts the countdown, repeated calls postpone the teardown instead of running it
 * twice.
 */
package com.telvilix.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.content.NotificationsTable;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.network.remote.SharedWebSocket;

import java.util.concurrent.TimeUnit;

public class TerminationWorker extends Worker {
    public static String TAG = "TerminationWorker";

    /**
     * No constraints are set, so only the delay holds the run back.
     */
    public static void enqueueWork() {
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(TerminationWorker.class)
                        .setInitialDelay(5, TimeUnit.MINUTES);

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, builder.build());
    }

    public TerminationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        JSWCameraResponseListener.getInstance().halt();
        JswP2PCamera.disconnectAllJswCameras();
        SharedWebSocket.getInstance().shutdown();
        App.shutdownCameraSDKs();

        App.getInstance()
                .getContentResolver()
                .delete(NotificationsTable.CONTENT_URI, null, null);

        JSWCameraResponseListener.sSerialList.clear();

        return Result.success();
    }
}
