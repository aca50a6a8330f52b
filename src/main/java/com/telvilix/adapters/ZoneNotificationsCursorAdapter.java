/*
 * Binds notification rows for one device: each row is inflated from the sensor notification
 * layout, its holder receives the device id, and binding hands the cursor to the holder's
 * processCursor, which reads all the row data.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.ZoneNotificationViewHolder;

public class ZoneNotificationsCursorAdapter extends BaseNotificationsCursorAdapter<ZoneNotificationViewHolder> {

    public ZoneNotificationsCursorAdapter(Context context, String deviceId) {
        super(context, deviceId);
    }

    @Override
    public void onBindViewHolder(ZoneNotificationViewHolder holder, Cursor cursor) {
        holder.processCursor(cursor);
    }

    @Override
    public ZoneNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_notification_sensor, parent, false);
        return new ZoneNotificationViewHolder(v, mDeviceId);
    }
}
