/*
 * Receives push messages and routes them by their data keys. A category key sends messages that
 * also carry json to the camera or chat handlers. An alert key posts the trimmed alert text
 * directly as a security notification, finding the panel by name when no deviceId is sent. A json
 * key alone hands the map to EventNotificationHandler, and messages with none of these keys are
 * ignored. New tokens are registered with the server only when the shared HTTP client's token is
 * refreshable.
 */
package com.telvilix.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;

import java.util.Map;

public class OurFcmListenerService extends FirebaseMessagingService {
    public static final String TAG = "OurFcmListenerService";

    /**
     * Returns the first non-suspended, interactive device with this name whose program_id is not
     * 4096, or null when none matches.
     */
    private String getDeviceIdByName(String devName) {
        String deviceId = null;

        try (Cursor cursor = App.getInstance().getContentResolver().query(
                DevicesTable.CONTENT_URI, new String[]{"device_id"},
                "suspended = 0 AND interactive = 1 AND program_id != 4096 AND name = ?",
                new String[]{devName},
                null
        )) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                }
            }
        }
        return deviceId;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> extras = remoteMessage.getData();

        // With notifications disabled for the app, every message is dropped before any parsing.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return;
        }

        String category = null;
        if (extras.containsKey("category")) {
            category = extras.get("category");
        } else if (extras.containsKey("alert")) {
            String deviceId = extras.get("deviceId");
            String alert = extras.get("alert");
            if (!TextUtils.isEmpty(alert)) {
                alert = alert.trim();
            }
            if (TextUtils.isEmpty(alert)) return;

            try {
                // The device name is the third CRLF-separated line; "Alarm\r\nPanel\r\nHome" gives
                // "Home". Fewer than three lines throws, is printed, and the alert is still posted
                // with the deviceId as received.
                String devName = alert.split("\r\n")[2];
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = getDeviceIdByName(devName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An unresolved deviceId is passed on, and sendSecurityNotification then uses the
            // summary channel.
            sendSecurityNotification(deviceId, getString(R.string.notif_security_event), alert);
            return;
        } else if (extras.containsKey("json")) {
            EventNotificationHandler.handleEventNotification(extras);
            return;
        } else {
            return;
        }

        // Only messages with a category reach this point, and they still need a json payload.
        if (!extras.containsKey("json")) return;

        // The security category matches but has no handler here, so it posts nothing.
        if (getString(R.string.notif_channel_group_id_video).equals(category)) {
            CameraNotificationHandler.handleVideoNotification(extras);
        } else if (getString(R.string.notif_channel_group_id_doorbell).equals(category)) {
            CameraNotificationHandler.handleDoorbellNotification(extras);
        } else if (getString(R.string.notif_channel_group_id_chat).equals(category)) {
            ChatNotificationHandler.handleChatNotification(extras);
        } else if (getString(R.string.notif_channel_group_id_security).equals(category)) {
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (!SharedHttpClient.getInstance().getToken().isRefreshable()) {
            return;
        }

        // Registration runs on App.sMainExecutor rather than inside the callback.
        App.sMainExecutor.execute(() -> {
            // Register the FCM token with the server so it can send notifications to this device
            AlulaRequest.registerFcmToken(token, Features.getInstance().isAnySystemInteractive(), false, false);
        });
    }

    private void sendSecurityNotification(String deviceId, String title, String message) {
        Intent notifIntent = new Intent(this, MainActivity.class);

        final String channelId;
        final String notificationId;
        final String groupName = this.getString(R.string.app_name);
        if (TextUtils.isEmpty(deviceId)) {
            channelId = this.getString(R.string.notif_channel_id_summary);
            notificationId = groupName;
        } else {
            channelId = deviceId;
            notificationId = deviceId;
            notifIntent.putExtra("deviceId", deviceId);
        }

        // A request code per system, as in EventNotificationHandler.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationId.hashCode(), notifIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // For an unknown device this checks the summary channel, so muting it silences alerts that
        // have no resolvable panel.
        if (!NotificationUtils.isChannelEnabled(channelId)) return;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setGroup(groupName)
                        .setSortKey(String.valueOf(System.currentTimeMillis()))
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManagerCompat.from(this).notify(
                notificationId,
                R.string.notif_channel_group_id_security,
                builder.build()
        );

        NotificationUtils.scheduleAutoDismiss(notificationId, R.string.notif_channel_group_id_security);
        NotificationUtils.maybeShowSummaryNotice(title);
    }
}
