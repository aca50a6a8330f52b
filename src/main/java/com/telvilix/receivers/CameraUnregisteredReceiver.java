/*
 * Deletes the stored device row when a camera-unregistered broadcast names a device. It then
 * passes the same id to NotificationUtils.deleteChannel, so that device's own notification channel
 * is removed along with it.
 */
package com.telvilix.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.content.DevicesTable;
import com.telvilix.util.NotificationUtils;

public class CameraUnregisteredReceiver extends BroadcastReceiver {

    private static final String TAG = "CameraUnregisteredReceiver";

    public static final String ACTION_CAMERA_UNREGISTERED = "android.alula.net.action.CAMERA_UNREGISTERED";
    public static final String EXTRA_DEVICE_ID = "deviceId";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
        // Only this exact action with a non-empty deviceId extra does anything. Any other intent,
        // or a missing or empty id, returns without touching the table or the channels.
        if (!TextUtils.isEmpty(action)
                && ACTION_CAMERA_UNREGISTERED.equals(action)
                && !TextUtils.isEmpty(deviceId)) {
            final ContentResolver cr = context.getContentResolver();
            cr.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), null, null);
            NotificationUtils.deleteChannel(deviceId);
        }
    }
}
