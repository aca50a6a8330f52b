/*
 * Downloads the metadata of one camera clip or event by its item id and stores it as a row in the
 * video clips content provider. enqueueWork queues one job per item id, carrying the id and the
 * camera's hardware serial. doWork checks that the app may run, then picks the event endpoint when
 * the "camera_events" remote config flag is on and CameraUtils accepts the serial; otherwise it
 * uses the clip endpoint. Both parsers map the JSON onto the same column set and hand it to
 * newClip, which upserts the row, deletes that device's rows with end_time 0 and notifies
 * observers.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Features;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClipRetrievalWorker extends Worker {

    public static final String TAG = ClipRetrievalWorker.class.getSimpleName();

    /**
     * An empty item id queues nothing. The item id is the unique work name, so repeating a request
     * for the same item replaces its pending job, while different items run side by side.
     */
    public static void enqueueWork(final String itemId, final String serialNum, final boolean fromNotice) {
        if (TextUtils.isEmpty(itemId)) return;

        final Data data = new Data.Builder()
                .putString("itemId", itemId)
                .putString("hardwareId", serialNum)
                .build();

        final Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final OneTimeWorkRequest workRequest;
        // Requests from a notice use a 15-second delay and a 15-second linear backoff. Others wait
        // 30 seconds and back off by 90 seconds, so the retry waits grow as 90, 180, 270 seconds
        // and so on.
        if (fromNotice) {
            workRequest = new OneTimeWorkRequest.Builder(ClipRetrievalWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                    .setInitialDelay(15, TimeUnit.SECONDS)
                    .addTag(TAG)
                    .build();
        } else {
            workRequest = new OneTimeWorkRequest.Builder(ClipRetrievalWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 90, TimeUnit.SECONDS)
                    .setInitialDelay(30, TimeUnit.SECONDS)
                    .addTag(TAG)
                    .build();
        }

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(itemId, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Kept so doWork can read the item id and serial passed as input data.
     */
    private final WorkerParameters mParams;

    public ClipRetrievalWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
        mParams = params;
    }

    @NonNull
    @Override
    public Result doWork() {
        // These gates return failure rather than retry, so a skipped job is not attempted again.
        if (App.sDemoMode || !Features.getInstance().showCameras() || !App.sIsInForeground.get()) return Result.failure();

        // Without a refreshable session token the server is never called and the job ends as
        // failed.
        if (!SharedHttpClient.getInstance().getToken().isRefreshable()) return Result.failure();

        Data data = mParams.getInputData();

        final String itemId = data.getString("itemId");
        final String serialNum = data.getString("hardwareId");

        if (FirebaseRemoteConfig.getInstance().getBoolean("camera_events") && CameraUtils.isAlulaCam(serialNum)) {
            return getEvent(itemId);
        }

        return getClip(itemId);
    }

    private Result getClip(final String itemId) {
        final String response = CameraRequest.getVideoClip(itemId);
        if (TextUtils.isEmpty(response)) {
            // The run attempt count starts at 0, so counts 0 through 4 retry and the run at count
            // 5 fails, giving at most six calls for an empty response.
            if (getRunAttemptCount() >= 5)
                return Result.failure();
            return Result.retry();
        }

        try {
            final JSONObject responseJson = new JSONObject(response), dataObject = responseJson.optJSONObject("data");
            String ezVizClipUrl = dataObject.optString("url");
            // A missing url, or one beginning with "undefined", is retried. This check has no
            // attempt limit and relies on WorkManager's backoff alone.
            if (TextUtils.isEmpty(ezVizClipUrl) || ezVizClipUrl.startsWith("undefined")) {
                return Result.retry();
            }

            final String thumb = dataObject.optString("thumb");
            if (TextUtils.isEmpty(thumb)) {
                return Result.retry();
            }

            // If "device" or "event" is absent, the null object throws below, and the catch turns
            // that into a retry.
            final JSONObject device = dataObject.optJSONObject("device");
            final JSONObject event = dataObject.optJSONObject("event");

            final String deviceId = device.optString("id");

            final ContentValues values = new ContentValues();
            values.put("device_id_fkey", deviceId);
            values.put("start_time", dataObject.optLong("startTime"));
            values.put("end_time", dataObject.optLong("endTime"));
            values.put("event_type", event.optString("type"));
            // The length is rounded to the nearest whole number, so 12.6 is stored as 13.
            values.put("length", Math.round(dataObject.optDouble("length")));
            values.put("size", dataObject.optLong("size"));
            values.put("url", ezVizClipUrl);
            values.put("gif", dataObject.optString("gif"));
            values.put("thumb", thumb);
            values.put("mediumUrl", dataObject.optString("mediumUrl"));
            values.put("resolution", dataObject.optString("resolution"));

            final ContentResolver contentResolver = App.getInstance().getContentResolver();

            newClip(values, itemId, deviceId, contentResolver);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.retry();
        }

        return Result.success();
    }

    private Result getEvent(final String itemId) {
        final String response = CameraRequest.getCameraEvent(itemId);
        if (TextUtils.isEmpty(response)) {
            if (getRunAttemptCount() >= 5)
                return Result.failure();
            return Result.retry();
        }

        try {
            final JSONObject responseJson = new JSONObject(response), dataObject = responseJson.optJSONObject("data"), attributeObject = dataObject.optJSONObject("attributes");

            final String mediumUrl = attributeObject.optString("playlistUrl");
            if (TextUtils.isEmpty(mediumUrl) || mediumUrl.startsWith("undefined")) {
                return Result.retry();
            }

            final String thumb = attributeObject.optString("thumbnailUrl");
            if (TextUtils.isEmpty(thumb)) {
                return Result.retry();
            }

            final String deviceId = attributeObject.optString("deviceId");
            final long startTime = attributeObject.optLong("startTime");
            final int duration = attributeObject.optInt("duration");

            // The type defaults to "motion" and is lowercased, so "PERSON" is stored as "person".
            String eventTag = attributeObject.optString("type", "motion").toLowerCase();
            final ContentValues values = new ContentValues();
            values.put("device_id_fkey", deviceId);
            values.put("download_url", attributeObject.optString("downloadUrl"));
            values.put("_id", itemId);
            values.put("start_time", startTime);
            // The end time is the start plus the duration times 1000. For example, start 1700000
            // with duration 12 gives 1712000.
            values.put("end_time", startTime + (duration * 1000L));
            values.put("event_type", eventTag);
            values.put("length", duration);
            values.put("size", attributeObject.optLong("size"));
            values.put("mediumUrl", mediumUrl);
            // The playlist URL fills both url and mediumUrl. Setting gif and resolution to null
            // explicitly clears any values left by an earlier clip-path update of the same row.
            values.put("url", mediumUrl);
            values.put("thumb", thumb);
            values.putNull("gif");
            values.putNull("resolution");

            final ContentResolver contentResolver = App.getInstance().getContentResolver();

            newClip(values, itemId, deviceId, contentResolver);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.retry();
        }

        return Result.success();
    }

    /**
     * Updates the row with this _id and inserts it, with _id added, only when the update matched
     * zero rows. Both writes go through the "no_notice" path. Afterwards, rows for the device with
     * end_time 0 are deleted, and the device's camera-clips URI is notified so its observers
     * reload.
     */
    private void newClip(ContentValues values, String itemId, String deviceId, ContentResolver contentResolver) {
        if (contentResolver.update(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), values, "_id = ?", new String[]{itemId}) == 0) {
            values.put("_id", itemId);
            contentResolver.insert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), values);
        }

        contentResolver.delete(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId),"end_time = 0", null);
        contentResolver.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, deviceId), null);
    }
}
