/*
 * Keeps the local notification-settings table in step with the server through a self-rescheduling
 * WorkManager job. A run needs the app in the foreground and a refreshable token. It fetches
 * device notifications, then pulls each push category, upserts every entry into the notifications
 * provider and notifies the matching table URIs so observers reload. It then asks the server to
 * create missing camera, doorbell and chat entries for eligible devices and pulls those categories
 * again. A successful, unstopped run queues the next one; a failed run queues nothing, so polling
 * stops until enqueueWork is called again.
 */
package com.telvilix.workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Token;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRetrievalWorker extends Worker {
    public static final String TAG = "NotificationRetrievalWorker";

    /**
     * Starts or restarts the polling chain with a 5-second first delay.
     */
    public static void enqueueWork() {
        enqueueWork(5);
    }

    /**
     * Queues the single job under TAG after delay seconds, once the battery is not low and a
     * network is connected. REPLACE cancels any unfinished job of the same name, so repeated calls
     * never stack runs. The linear backoff only applies if a run returns retry.
     */
    private static void enqueueWork(int delay) {
        if (App.sDemoMode) {
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest notificationWorker = new OneTimeWorkRequest.Builder(NotificationRetrievalWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(App.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, notificationWorker);
    }

    public NotificationRetrievalWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Check if the App is in the Foreground
        if (!App.sIsInForeground.get()) {
            // Failing here also skips reschedulePull, so a run made while in the background ends
            // the polling chain.
            return Result.failure();
        }

        Token token = SharedHttpClient.getInstance().getToken();

        // Stays false in demo mode or when the token cannot be refreshed, which makes the run a
        // failure; once set true the run succeeds whatever the server calls return.
        boolean isSuccess = false;

        if (!App.sDemoMode) {
            if (token.isRefreshable()) {
                isSuccess = true;

                // Fetch and store the notifications for our Devices
                String newNotifications = AlulaRequest.getUserDeviceNotifications();
                AlulaResponse.handleDeviceNotifications(newNotifications);

                AlulaRequest.refreshNotifications();
                // Blocks this worker thread for a fixed 3 seconds after the refresh request,
                // before any category list is read.
                SystemClock.sleep(3 * 1000);

                ContentResolver cr = App.getInstance().getContentResolver();

                // Each category is stored before its table URI is notified, so observers reload
                // after the new rows are in place; the camera and doorbell pulls share one
                // notification on the cameras URI.
                handleNotifications(AlulaRequest.getNotifications(PushNoticeType.CAMERAS));
                handleNotifications(AlulaRequest.getNotifications(PushNoticeType.DOORBELLS));
                cr.notifyChange(CamerasTable.CONTENT_URI, null);

                handleNotifications(AlulaRequest.getNotifications(PushNoticeType.LOCKS));
                cr.notifyChange(ZWaveDevicesTable.CONTENT_URI, null);

                handleNotifications(AlulaRequest.getNotifications(PushNoticeType.ZONES));
                cr.notifyChange(HelixZonesTable.CONTENT_URI, null);

                // Runs after the pulls because it decides what is missing by querying the rows
                // just stored.
                maybeCreateCameraNotifications();

                maybeCreateChatNotifications();

                if (!isStopped()) {
                    reschedulePull();
                }
            }
        }

        return isSuccess ? Result.success() : Result.failure();
    }

    /**
     * Parses one page shaped as a data array plus links.next, upserts each entry keyed by its id,
     * then follows links.next recursively until no page remains. Null or empty input does nothing.
     * Any JSONException, such as a missing type, id, attributes, deviceId or pushEnabled, is
     * caught below and drops the rest of the page and all later pages.
     */
    private void handleNotifications(String notifications) {
        if (TextUtils.isEmpty(notifications)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(notifications);

            JSONArray jsonNotifications = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonNotifications.length(); i++) {
                JSONObject object = jsonNotifications.getJSONObject(i);

                String eventType = object.getString("type");

                // Entries with an empty type are skipped without touching the table.
                if (!TextUtils.isEmpty(eventType)) {
                    JSONObject notificationAtts = object.getJSONObject("attributes");

                    String event = null;
                    int deviceTypeId = 0;
                    // Only zone and lock types carry an index and a status; other types keep
                    // device_type_id 0 and a null event. Example: a type ending in zones with
                    // zoneIndex 3 stores 3 and the zoneStatus object as JSON text.
                    if (eventType.endsWith("zones")) {
                        deviceTypeId = notificationAtts.getInt("zoneIndex");
                        event = notificationAtts.getJSONObject("zoneStatus").toString();
                    } else if (eventType.endsWith("locks")) {
                        deviceTypeId = notificationAtts.getInt("nodeId");
                        event = notificationAtts.getJSONObject("deviceStatus").toString();
                    }

                    String eventId = object.getString("id");

                    ContentValues values = new ContentValues();
                    values.put("device_id_fkey", notificationAtts.getString("deviceId"));
                    values.put("device_type_id", deviceTypeId);
                    values.put("event_type", eventType);
                    values.put("event", event);
                    values.put("push_enabled", notificationAtts.getBoolean("pushEnabled"));
                    // Every sync clears both desired columns for the entry.
                    values.putNull("desired_push");
                    values.putNull("desired_event");

                    ContentResolver cr = App.getInstance().getContentResolver();
                    // Update-then-insert upsert: an id with no existing row updates 0 rows and
                    // falls through to an insert with _id set.
                    int rows = cr.update(
                            NotificationsTable.CONTENT_URI,
                            values,
                            "_id = ?",
                            new String[]{eventId}
                    );

                    if (rows == 0) {
                        values.put("_id", eventId);
                        cr.insert(NotificationsTable.CONTENT_URI, values);
                    }
                }
            }

            JSONObject links = jsonObject.optJSONObject("links");

            if (links != null) {
                String next = links.optString("next");

                // optString returns the text null for a JSON null, so that value also means no
                // next page.
                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    // The next link is a path; after prefixing the API host, its page is handled
                    // by this same method.
                    next = "https://api.alula.net" + next;
                    String notif = AlulaRequest.handleNextLink(next);
                    handleNotifications(notif);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each non-suspended device with program_id 4096, asks the server for a camera entry when
     * no local row for the device has an event_type ending in cameras, and for a doorbell entry
     * too when CameraUtils reports a doorbell. Each category with at least one creation is pulled
     * once more after the loop so the new entries reach the local table.
     */
    private void maybeCreateCameraNotifications() {
        ContentResolver cr = App.getInstance().getContentResolver();

        Cursor cursor = cr.query(
                DevicesTable.CONTENT_URI,
                new String[]{
                        "device_id"
                },
                "suspended = 0 AND program_id = 4096",
                null,
                null
        );

        boolean shouldRefreshCameras = false;
        boolean shouldRefreshDoorbells = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));

                    // Maybe create a camera notification
                    Cursor cameraNotifications = cr.query(
                            NotificationsTable.CONTENT_URI,
                            new String[]{
                                    "_id"
                            },
                            "device_id_fkey = ? AND event_type LIKE '%cameras'",
                            new String[]{
                                    id
                            },
                            null
                    );

                    // A null cursor counts as no entry, so it also leads to a creation request.
                    boolean hasNoticationObject = false;
                    if (cameraNotifications != null) {
                        hasNoticationObject = cameraNotifications.getCount() > 0;
                        cameraNotifications.close();
                    }

                    if (!hasNoticationObject) {
                        AlulaRequest.createNotification(id, 0, null, PushNoticeType.CAMERAS);
                        shouldRefreshCameras = true;
                    }

                    // Maybe create a doorbell notification
                    if (CameraUtils.isDoorbell(cr, id)) {
                        Cursor doorbellNotifications = cr.query(
                                NotificationsTable.CONTENT_URI,
                                new String[]{
                                        "_id"
                                },
                                "device_id_fkey = ? AND event_type LIKE '%doorbells'",
                                new String[]{
                                        id
                                },
                                null
                        );

                        // Reset so the doorbell check does not inherit the camera result.
                        hasNoticationObject = false;
                        if (doorbellNotifications != null) {
                            hasNoticationObject = doorbellNotifications.getCount() > 0;
                            doorbellNotifications.close();
                        }

                        if (!hasNoticationObject) {
                            AlulaRequest.createNotification(id, 0, null, PushNoticeType.DOORBELLS);
                            shouldRefreshDoorbells = true;
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (shouldRefreshCameras) {
            // Refetch Camera notifications
            handleNotifications(AlulaRequest.getNotifications(PushNoticeType.CAMERAS));
        }

        if (shouldRefreshDoorbells) {
            // Refetch Doorbell notifications
            handleNotifications(AlulaRequest.getNotifications(PushNoticeType.DOORBELLS));
        }
    }

    /**
     * Same check-and-create pass for chat entries, over interactive, non-suspended devices with
     * chat messages enabled and a program_id other than 4096. The LIKE pattern matches event types
     * ending in chat.
     */
    private void maybeCreateChatNotifications() {
        ContentResolver cr = App.getInstance().getContentResolver();

        Cursor cursor = cr.query(
                DevicesTable.CONTENT_URI,
                new String[]{
                        "device_id"
                },
                "chat_messages = 1 AND suspended = 0 AND interactive = 1 AND program_id != 4096",
                null,
                null
        );

        boolean shouldRefreshChats = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));

                    // Maybe create a chat notification
                    Cursor chatNotifications = cr.query(
                            NotificationsTable.CONTENT_URI,
                            new String[]{
                                    "_id"
                            },
                            "device_id_fkey = ? AND event_type LIKE '%chat'",
                            new String[]{
                                    id
                            },
                            null
                    );

                    boolean hasNoticationObject = false;
                    if (chatNotifications != null) {
                        hasNoticationObject = chatNotifications.getCount() > 0;
                        chatNotifications.close();
                    }

                    if (!hasNoticationObject) {
                        AlulaRequest.createNotification(id, 0, null, PushNoticeType.CHATS);
                        shouldRefreshChats = true;
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (shouldRefreshChats) {
            // Refetch chat notifications
            handleNotifications(AlulaRequest.getNotifications(PushNoticeType.CHATS));
        }
    }

    /**
     * After 5 seconds on the shared executor, queues the next run with a 120-second initial delay.
     * Enqueueing with REPLACE at once would cancel this still-running job, so the wait gives
     * doWork time to return; runs are thus about 125 seconds apart, plus any wait for the
     * constraints.
     */
    private void reschedulePull() {
        App.sScheduledExecutor.schedule(() -> enqueueWork(120), 5, TimeUnit.SECONDS);
    }
}
