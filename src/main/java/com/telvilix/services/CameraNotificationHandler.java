/*
 * Turns doorbell and motion push payloads, given as string maps, into system notifications for one
 * camera each. Both entry points follow the same path: drop stale or repeated pushes, check the
 * device's own notification channel, and look up a missing name, serial number or key code in the
 * content provider. They then build a PendingIntent that opens a live player or falls back to
 * MainActivity, fetch and reshape a thumbnail, and hand off to a private send method. Two static
 * maps hold the last push time per device, one per kind, and keep it for the life of the process.
 * Posts use the device id as tag and a per-kind string resource id as notification id, so a newer
 * push of one kind replaces the older one for that device while the other kind stays.
 */
package com.telvilix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.JSWLivePlayerActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.ClipRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class CameraNotificationHandler {

    private static final String TAG = "CameraNotificationHandler";

    /**
     * Last arrival time in milliseconds for each device id, for doorbell pushes. The time is
     * written before the throttle check, so every push in a burst moves the 15-second window
     * forward, even the ones it skips.
     */
    private static final HashMap<String, Long> sDoorbellNotifTimes = new HashMap<>();
    /**
     * Kept apart from the doorbell map, so a ring and a motion event on the same device never
     * throttle each other.
     */
    private static final HashMap<String, Long> sVideoNotifTimes = new HashMap<>();

    /**
     * Posts a doorbell notification at once, even without a picture. It may call itself one more
     * time from a background task to repost the same notification with a live image.
     */
    static void handleDoorbellNotification(Map<String, String> msg) {
        final long now = System.currentTimeMillis();
        final String callingTimeStr = msg.get("callingTimeUTC");
        long callingTimeUTC;
        try {
            // Long.parseLong throws on null as well as on non-numeric text, so a missing
            // callingTimeUTC counts as now. The min below clamps a future time to now, so only
            // past times can be judged stale.
            callingTimeUTC = Long.parseLong(callingTimeStr);
        } catch (Exception e) {
            callingTimeUTC = now;
        }
        callingTimeUTC = Math.min(callingTimeUTC, now);
        // 900000 ms is 15 minutes. With now at 2,000,000 ms, a call time of 1,000,000 is 1,000,000
        // ms old and is dropped, while 1,200,000 is 800,000 ms old and passes.
        if (callingTimeUTC < now - 900000L) {
            // Skip notifications older than 15 minutes
            return;
        }
        final String deviceId = msg.get("deviceId");
        if (TextUtils.isEmpty(deviceId)) return;
        // put stores now and returns the previous time in one step. With a previous time of
        // 1,000,000, a push at 1,010,000 is below 1,015,000 and is skipped, yet the stored time
        // becomes 1,010,000, so the next push must wait until 1,025,000. The time is also stored
        // before the channel check, so pushes for a disabled channel still count.
        final Long lastNotifTime = sDoorbellNotifTimes.put(deviceId, now);
        if (lastNotifTime != null && now < lastNotifTime + 15000L) {
            // Skip multiple notifications received within 15 seconds
            return;
        }
        // Check if notifications are enabled for this particular device
        if (!NotificationUtils.isChannelEnabled(deviceId)) return;
        String serialNumber = msg.get("serialNumber");
        String keyCode = msg.get("verificationCode");
        String thumb = msg.get("thumb");
        // The thumbnail can arrive as a top-level "thumb" or inside the "json" string. A parse
        // failure or a missing key lands in the catch and leaves thumb empty, so no picture comes
        // from the push itself.
        if (TextUtils.isEmpty(thumb)) {
            final String jsonStr = msg.get("json");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    final JSONObject json = new JSONObject(jsonStr);
                    thumb = json.getString("thumb");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        final Context context = App.getInstance();
        String name = "";
        boolean suspended = false;
        final ContentResolver cr = context.getContentResolver();
        Uri device = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        // If the device row is missing, the name stays empty and suspended stays false, so the
        // notification still posts with an empty name in the title. getColumnIndexOrThrow throws
        // if the provider lacks either column.
        Cursor cursor = cr.query(device, new String[] {
                "name",
                "suspended"
        }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                suspended = cursor.getInt(
                        cursor.getColumnIndexOrThrow("suspended")) == 1;
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            cursor.close();
        }
        if (suspended) return;
        final String title = context.getString(R.string.notif_doorbell_detect, name);
        // Still need these values to pass into the PendingIntent
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(keyCode)) {
            // Serial number and key code come from the cameras table, not the devices table used
            // just above. A missing row leaves them as the push gave them.
            final Uri camera = Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId);
            cursor = cr.query(camera, new String[] {
                    "serial_number",
                    "key_code"
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    serialNumber = cursor.getString(
                            cursor.getColumnIndexOrThrow("serial_number"));
                    keyCode = cursor.getString(
                            cursor.getColumnIndexOrThrow("key_code"));
                }
                cursor.close();
            }
        }
        // isJSWCam decides both which player a tap opens and, further down, whether a live image
        // may be requested.
        final boolean isJSWCam = CameraUtils.isJSWCam(serialNumber);
        Intent intent;
        // Without both a serial number and a key code, the tap opens MainActivity with no extras
        // instead of a player.
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(keyCode)) {
            intent = new Intent(context, MainActivity.class);
        } else {
            if (isJSWCam) {
                intent = new Intent(context, JSWLivePlayerActivity.class);
            } else {
                intent = new Intent(context, EzVizLivePlayerActivity.class);
            }
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_CAMERA_SERIAL_NUMBER", serialNumber);
            intent.putExtra("EXTRA_CAMERA_KEY_CODE", keyCode);
        }
        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // addNextIntentWithParentStack places the target activity's declared parents beneath it,
        // so Back from the player leads into the app.
        taskStackBuilder.addNextIntentWithParentStack(intent);
        final int flags;
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there. FLAG_UPDATE_CURRENT lets a later push for the same device overwrite the
        // extras of the existing PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The request code is the hash of the device id, so each device keeps its own
        // PendingIntent. The video path hashes "video" plus the id, keeping its PendingIntent
        // apart from this one.
        final PendingIntent contentIntent = taskStackBuilder.getPendingIntent(deviceId.hashCode(), flags);
        Bitmap thumbBitmap = null;
        if (!TextUtils.isEmpty(thumb)) {
            // A thumb without a scheme is treated as a path and prefixed with the fixed CDN base
            // before the download.
            if (!thumb.contains("://")) {
                thumb = "https://content.cdn.example/" + thumb;
            }
            thumbBitmap = ImageUtils.getImageFromUrl(thumb, true, false, true);
        }
        // This runs only when no picture was obtained, the camera is not JSW, and this is not
        // already the retry pass. The notification below still posts without a picture. The retry
        // reposts with the same tag and id, replacing it, and at most one retry follows because it
        // sets liveImageRequested.
        if (thumbBitmap == null && !isJSWCam && !msg.containsKey("liveImageRequested")) {
            // Request a live image in the background and resend the notification once it's available
            App.sMainExecutor.execute(() -> {
                try {
                    // This runs on App.sMainExecutor, not on the caller's thread. An exception or
                    // an empty URL ends the retry silently and leaves the first notification as it
                    // is.
                    final String imageUrl =
                            CameraRequest.getLiveImageUrl(deviceId);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // Image generated, send new notification
                        msg.put("liveImageRequested", "true");
                        msg.put("thumb", imageUrl);
                        // Reset timestamp so the new notification isn't throttled
                        sDoorbellNotifTimes.put(deviceId, 0L);
                        // The zero stored just above makes now < 0 + 15000 false, so this call
                        // passes the throttle. The age check still uses the original
                        // callingTimeUTC, and the caller's map is modified in place by the two
                        // puts.
                        handleDoorbellNotification(msg);
                    }
                } catch (Exception ignored) {}
            });
        }
        if (thumbBitmap != null) {
            // Doorbell pictures are zoom-cropped, cut to their top half, then fitted with the flag
            // false. The video path instead passes true and crops only doorbell hardware.
            Bitmap topHalf = ImageUtils.getTopHalf(ImageUtils.zoomAndCrop(thumbBitmap));
            thumbBitmap = ImageUtils.adjustBitmapForNotification(topHalf, false);
        }
        // callingTimeUTC becomes the notification's "when", so the shade shows the ring time
        // rather than the arrival time.
        sendDoorbellNotification(deviceId, title, callingTimeUTC, contentIntent, thumbBitmap);
    }

    /**
     * Posts a motion or PIR notification for a clip and queues retrieval of that clip. Unlike the
     * doorbell path, every picture fallback runs synchronously on the calling thread before the
     * post, and there is no later repost.
     */
    static void handleVideoNotification(Map<String, String> msg) {
        final Context context = App.getInstance();
        final long now = System.currentTimeMillis();
        final String startTimeStr = msg.get("startTime");
        long startTime;
        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            startTime = now;
        }
        // The same rule as the doorbell path applies: a missing or bad startTime counts as now, a
        // future one is clamped to now, and anything older than 15 minutes is dropped.
        startTime = Math.min(startTime, now);
        if (startTime < now - 900000L) {
            // Skip notifications older than 15 minutes
            return;
        }
        final String deviceId = msg.get("deviceId");
        if (TextUtils.isEmpty(deviceId)) return;
        final Long lastNotifTime = sVideoNotifTimes.put(deviceId, now);
        if (lastNotifTime != null && now < lastNotifTime + 15000L) {
            // Skip multiple notifications received within 15 seconds
            return;
        }
        // Check if notifications are enabled for this particular device
        if (!NotificationUtils.isChannelEnabled(deviceId)) return;
        final String eventType = msg.get("eventType");
        // Only event types beginning with "motion" or "pir" pass. For example, "motionStart"
        // passes and "tamper" returns here.
        if (TextUtils.isEmpty(eventType) ||
                !(eventType.startsWith("motion") ||
                        eventType.startsWith("pir"))) return;
        final String clipId = msg.get("clipId");
        // The clip id is needed both by the retrieval worker and by the player intent's
        // EXTRA_CLIP_ID.
        if (TextUtils.isEmpty(clipId)) return;
        final ContentResolver cr = context.getContentResolver();
        String name = msg.get("name");
        // The name from the push is preferred, else the cameras table. With no name anywhere the
        // push is dropped, unlike the doorbell path, which posts with an empty name.
        if (TextUtils.isEmpty(name)) {
            Uri device = Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId);
            Cursor cursor = cr.query(device, new String[] {
                    "name"
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                }
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) return;
        final String title = context.getString(R.string.notif_motion_detect, name);
        final String text = context.getString(R.string.notif_camera_motion_text);
        String hardwareId = msg.get("hardwareId");
        final boolean useClipStitching = CameraUtils.supportsClipStitching(deviceId);
        // Clip retrieval is queued here, before the player lookup and thumbnail work, so it
        // happens whether or not a picture is found later. hardwareId may be null.
        ClipRetrievalWorker.enqueueWork(clipId, hardwareId, useClipStitching);
        String serialNumber = msg.get("serialNumber");
        String keyCode = msg.get("verificationCode");
        String thumb = msg.get("thumb");
        Uri camera = Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId);
        // Still need these values to pass into the PendingIntent
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(keyCode)) {
            Cursor cursor = cr.query(camera, new String[] {
                    "serial_number",
                    "key_code"
            }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    serialNumber = cursor.getString(
                            cursor.getColumnIndexOrThrow("serial_number"));
                    keyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));
                }
                cursor.close();
            }
        }
        final boolean isJSWCam = CameraUtils.isJSWCam(serialNumber);
        PendingIntent contentIntent;
        // The fallback uses PendingIntent.getActivity directly, with no parent back stack, but
        // with the same "video"-prefixed request code as the player branch.
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(keyCode)) {
            Intent intent = new Intent(context, MainActivity.class);
            final int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            contentIntent = PendingIntent.getActivity(context, ("video" + deviceId).hashCode(), intent, flags);
        } else {
            Intent intent;
            if (isJSWCam) {
                intent = new Intent(context, JSWLivePlayerActivity.class);
            } else {
                intent = new Intent(context, EzVizLivePlayerActivity.class);
            }
            // EXTRA_CLIP_ID is what sets a motion tap apart from a doorbell tap, which opens the
            // same players without it.
            intent.putExtra("EXTRA_CLIP_ID", clipId);
            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
            intent.putExtra("EXTRA_CAMERA_SERIAL_NUMBER", serialNumber);
            intent.putExtra("EXTRA_CAMERA_KEY_CODE", keyCode);
            final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addNextIntentWithParentStack(intent);
            final int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            contentIntent = taskStackBuilder.getPendingIntent(("video" + deviceId).hashCode(), flags);
        }
        // isDoorbell, derived from hardwareId, is passed to the download and the live capture and
        // decides the zoom-crop below.
        final boolean isDoorbell = CameraUtils.isDoorbell(hardwareId);
        Bitmap thumbBitmap = null;
        if (!TextUtils.isEmpty(thumb)) {
            if (!thumb.contains("://")) {
                thumb = "https://content.cdn.example/" + thumb;
            }
            thumbBitmap = ImageUtils.getImageFromUrl(thumb, true, false, isDoorbell);
        }
        // This is the fallback chain: the pushed thumbnail, then CameraRequest.getLiveCapture,
        // then a capture URL from EZGlobalSDK. Each step runs only if the previous one left no
        // bitmap, none runs for JSW cameras, and their exceptions are swallowed.
        if (thumbBitmap == null && !isJSWCam) {
            try {
                thumbBitmap = CameraRequest.getLiveCapture(deviceId, isDoorbell);
            } catch (Exception ignored) {}
        }
        if (thumbBitmap == null && !isJSWCam) {
            try {
                thumb = EZGlobalSDK.getInstance().captureCamera(serialNumber, 1);
                thumbBitmap = ImageUtils.getImageFromUrl(thumb);
            } catch (Exception ignored) {}
        }
        if (thumbBitmap != null) {
            if (isDoorbell) {
                thumbBitmap = ImageUtils.zoomAndCrop(thumbBitmap);
            }
            thumbBitmap = ImageUtils.adjustBitmapForNotification(thumbBitmap, true);
        }
        // startTime becomes the "when". The summary notice is requested only after the post, and
        // only on this path, not the doorbell one.
        sendVideoNotification(deviceId, title, text, startTime, contentIntent, thumbBitmap);
        NotificationUtils.maybeShowSummaryNotice(title);
    }

    /**
     * Builds on the channel named by the device id at PRIORITY_MAX, which sets importance on
     * devices older than Android 8, where channels decide instead. No group is set, so doorbell
     * rings are not bundled with video or chat notifications.
     */
    private static void sendDoorbellNotification(String deviceId,
                                                 String title,
                                                 long timestamp,
                                                 PendingIntent contentIntent,
                                                 Bitmap imageBitmap) {
        final Context context = App.getInstance();
        final String text = context.getString(R.string.notif_doorbell_text);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(timestamp)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);
        if (imageBitmap != null) {
            // bigLargeIcon(null) hides the large icon when the notification is expanded, so the
            // picture is not shown twice.
            builder.setLargeIcon(imageBitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(imageBitmap));
        }
        builder.setCategory(Notification.CATEGORY_EVENT);
        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        App.initCameraSDKs();
        nm.notify(
                deviceId,
                R.string.notif_channel_group_id_doorbell,
                builder.build());
        // scheduleAutoDismiss receives the same tag and id pair as the notify call above.
        NotificationUtils.scheduleAutoDismiss(deviceId, R.string.notif_channel_group_id_doorbell);
    }

    /**
     * Builds the same kind of notification as the doorbell one, but with the caller's text and
     * default priority. It is grouped under the app name string, the same group key the chat
     * handler uses.
     */
    private static void sendVideoNotification(String deviceId,
                                              String title,
                                              String text,
                                              long timestamp,
                                              PendingIntent contentIntent,
                                              Bitmap imageBitmap) {
        final Context context = App.getInstance();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, deviceId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(timestamp)
                .setGroup(context.getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_ALL);
        if (imageBitmap != null) {
            builder.setLargeIcon(imageBitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(imageBitmap));
        }
        builder.setCategory(Notification.CATEGORY_EVENT);
        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        App.initCameraSDKs();
        nm.notify(
                deviceId,
                R.string.notif_channel_group_id_video,
                builder.build());
        NotificationUtils.scheduleAutoDismiss(deviceId, R.string.notif_channel_group_id_video);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CameraNotificationHandler() {}
}
