package com.telvilix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.util.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts chat notifications using the same tag, channel and fixed-id scheme as the camera handlers.
 */
class ChatNotificationHandler {

    private static final String TAG = "ChatNotificationHandler";

    private static final HashMap<String, Long> sChatNotifTimes = new HashMap<>();

    /**
     * channelID is both the channel and the tag. With the fixed chat id, each channel shows a
     * single notification that each new post replaces.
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
        // Uses the message category instead of the event category used for camera notifications.
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        App.initCameraSDKs();
        nm.notify(
                channelID,
                R.string.notif_channel_group_id_chat,
                builder.build());
        // Auto-dismiss uses the same tag and id as the notify call above.
        NotificationUtils.scheduleAutoDismiss(channelID, R.string.notif_channel_group_id_chat);
    }

    private ChatNotificationHandler() {}

    static void handleChatNotification(Map<String, String> data) {

    }
}
