/*
 * Polls the online state of the user's cameras while the app is in the foreground. enqueueWork
 * queues a single named job that runs after a 15-second delay. doWork reads the camera rows of
 * active devices from the content provider. It sends "jsw" cameras through their peer-to-peer
 * object and any other manufacturer to the EZGlobalSDK status lookup, writing the resulting online
 * flag into the device and camera tables. After each pass it schedules enqueueWork again 15
 * seconds later, which forms a polling loop that ends only when the gate at the top of doWork
 * fails.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.util.Features;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.TimeUnit;

public class CameraStatusWorker extends Worker implements CamerasTable {

    /**
     * Also used as the unique work name, so a new enqueueWork call cancels and replaces any
     * pending or running status job.
     */
    public static final String TAG = CameraStatusWorker.class.getSimpleName();

    /**
     * Runs only with a connected network and a battery that is not low. The 15-second initial
     * delay spaces out successive polls.
     */
    public static void enqueueWork() {
        final Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CameraStatusWorker.class)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public CameraStatusWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // In demo mode, with cameras hidden, or with the app in the background, the job fails
        // without rescheduling, which stops the polling loop until something calls enqueueWork
        // again.
        if (App.sDemoMode || !Features.getInstance().showCameras() || !App.sIsInForeground.get()) return Result.failure();

        // The camera SDKs must be initialised before any JswP2PCamera or EZGlobalSDK call below.
        App.initCameraSDKs();

        final ContentResolver contentResolver = App.getInstance().getContentResolver();

        final String[] projection = new String[] {"device_id_fkey", "serial_number", "manuf", "key_code"};
        // The subquery limits polling to cameras whose device is not suspended and has program_id
        // 4096.
        String selection = "device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096)";

        final Cursor cursor = contentResolver.query(CONTENT_URI, projection, selection, null, null);

        if (cursor != null) {
            try {
                // An empty result polls nothing but still reaches the reschedule below.
                if (cursor.moveToFirst()) {
                    do {
                        final String deviceID = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                        String serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                        String manufacturer = cursor.getString(cursor.getColumnIndexOrThrow("manuf"));
                        // Every manufacturer value other than "jsw" takes the EZGlobalSDK path.
                        if (manufacturer.equals("jsw")) {
                            String keyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));
                            final JswP2PCamera jswCamera = JswP2PCamera.getJswCamera(serialNumber);
                            // Results from the JSW camera arrive asynchronously through this
                            // listener, not through the return value here.
                            jswCamera.addCameraListener(JSWCameraResponseListener.getInstance());
                            // A logged-in camera is asked for its full state. A camera already
                            // connecting is left alone. Otherwise a connection is started with the
                            // stored key code.
                            if (jswCamera.isLoggedIn()) {
                                jswCamera.getEverything();
                            } else if (!jswCamera.isConnecting()) {
                                jswCamera.connect(keyCode);
                            }
                        } else {
                            getHikStatus(contentResolver, deviceID, serialNumber);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even if a per-row SDK call throws.
                cursor.close();
            }
        }

        // If WorkManager has stopped this work, no follow-up poll is scheduled.
        if (!isStopped())
            reschedulePull();

        return Result.success();
    }

    /**
     * A device status of 1 counts as online and any other value as offline. A BaseException from
     * the SDK also marks the camera offline.
     */
    private void getHikStatus(final ContentResolver contentResolver, final String deviceId, final String serialNumber) {
        try {
            setCameraOnline(contentResolver, deviceId, EZGlobalSDK.getInstance().getDeviceInfo(serialNumber).getStatus() == 1);
        } catch (BaseException e) {
            e.printStackTrace();
            setCameraOnline(contentResolver, deviceId, false);
        }
    }

    /**
     * Because enqueueWork adds its own 15-second initial delay, the next doWork starts at least 30
     * seconds after this one ends.
     */
    private void reschedulePull() {
        App.sScheduledExecutor.schedule(CameraStatusWorker::enqueueWork, 15, TimeUnit.SECONDS);
    }

    /**
     * Writes the flag twice: to the device row addressed by its id, and to every camera row of
     * that device through the "no_notice" path.
     */
    private void setCameraOnline(final ContentResolver context, final String deviceID, final boolean isOnline) {
        ContentValues values = new ContentValues();
        values.put("online", isOnline);

        context.update(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceID),
                values,
                "device_id = ?",
                new String[]{deviceID});

        values.clear();
        values.put("online", isOnline);

        context.update(
                Uri.withAppendedPath(CONTENT_URI, "no_notice"),
                values,
                "device_id_fkey = ?",
                new String[]{deviceID});
    }
}
