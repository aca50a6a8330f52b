/*
 * Binds notification rows for one lock device, giving each holder the device id from the base
 * adapter and letting the holder read its own row from the cursor.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.LockNotificationViewHolder;

public class LockNotificationsCursorAdapter extends BaseNotificationsCursorAdapter<LockNotificationViewHolder> {
    public LockNotificationsCursorAdapter(Context context, String deviceId) {
        super(context, deviceId);
    }

    @Override
    public void onBindViewHolder(LockNotificationViewHolder holder, Cursor cursor) {
        holder.processCursor(cursor);
    }

    @Override
    public LockNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the sensor notification row layout.
        View view = mInflater.inflate(R.layout.list_item_notification_sensor, parent, false);
        return new LockNotificationViewHolder(view, mDeviceId);
    }
}
