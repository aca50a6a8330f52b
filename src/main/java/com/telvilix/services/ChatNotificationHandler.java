/*
 * Posts chat-message pushes as notifications, one per system, using the same throttle, per-device
 * channel and tag scheme as the camera handlers. handleChatNotification filters the push and
 * resolves the message and the system's name. It then builds a PendingIntent to MainActivity and
 * calls sendChatNotification, then asks NotificationUtils for a summary notice. The static map of
 * last push times per device is the only state and lasts for the life of the process.
 */
package com.telvilix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ChatNotificationHandler {

    private static final String TAG = "ChatNotificationHandler";

    /**
     * Written before the throttle check, so a push that is itself skipped still moves the
     * 15-second window forward.
     */
    private static final HashMap<String, Long> sChatNotifTimes = new HashMap<>();

    /**
     * Posts on the channel named channelID, which callers fill with the device id, in the app-name
     * group shared with video notifications. The tag plus the chat resource id means a newer
     * message from the same system replaces the older one rather than stacking.
     */
    private static void sendChatNotification(String channelID,
                                             String title,
                                             String text,
                                             long timestamp,
                                             PendingIntent contentIntent,
                                             Bitmap imageBitmap) {
        final Context context = App.getInstance();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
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
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        App.initCameraSDKs();
        nm.notify(
                channelID,
                R.string.notif_channel_group_id_chat,
                builder.build());
        NotificationUtils.scheduleAutoDismiss(channelID, R.string.notif_channel_group_id_chat);
    }

    private ChatNotificationHandler() {}

    /**
     * Posts the message of a chat push ("message", or the "message" of its "json") for a system
     * that uses chat, titled with the system's name; a tap opens that system.
     */
    static void handleChatNotification(Map<String, String> data) {
        final long now = System.currentTimeMillis();
        final String deviceId = data.get("deviceId");
        if (TextUtils.isEmpty(deviceId)) return;
        // Same throttle as the camera handlers: a repeat within 15 seconds replaces nothing.
        final Long lastNotifTime = sChatNotifTimes.put(deviceId, now);
        // With a last time of 1,000,000, a push at 1,012,000 is skipped. A push at 1,015,000
        // passes, because the comparison is strictly less than.
        if (lastNotifTime != null && now < lastNotifTime + 15000L) return;
        if (!NotificationUtils.isChannelEnabled(deviceId)) return;
        // The feature check comes after the channel check, and both come after the time is
        // recorded.
        if (!Features.getInstance().showChatMessaging(deviceId)) return;
        String message = data.get("message");
        if (TextUtils.isEmpty(message)) {
            // When "json" is absent, its null makes the JSONObject constructor throw, as do
            // malformed json and a missing "message" key. The catch leaves message empty, and the
            // return below drops the push.
            try {
                message = new JSONObject(data.get("json")).getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(message)) return;
        final Context context = App.getInstance();
        String name = null;
        // A missing row or column value leaves name null, so the title falls back to the
        // unnamed_system string.
        final Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), new String[] {"name"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
            cursor.close();
        }
        final String title = context.getString(R.string.notif_chat_message,
                TextUtils.isEmpty(name) ? context.getString(R.string.unnamed_system) : name);
        final Intent intent = new Intent(context, MainActivity.class).putExtra("deviceId", deviceId);
        // Unlike the camera handlers, this PendingIntent is FLAG_IMMUTABLE on Android 12 and
        // later. FLAG_UPDATE_CURRENT refreshes the deviceId extra for a repeat request code.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, deviceId.hashCode(), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        // The arrival time becomes the "when", and a null bitmap is always passed, so chat
        // notifications never carry a picture.
        sendChatNotification(deviceId, title, message, now, contentIntent, null);
        NotificationUtils.maybeShowSummaryNotice(title);
    }
}
