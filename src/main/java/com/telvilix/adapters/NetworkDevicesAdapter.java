/*
 * Binds network-device rows from a cursor into recycler list items, showing name, IP address, MAC
 * address, manufacturer, description and a last-seen time for each row. Item views are inflated
 * once per view holder, and each holder receives the click listener given to the constructor. On
 * releases before Android R the stable item id comes from the row's macId column rather than the
 * base adapter. The name and last-seen fields are hidden when they have nothing to show, and text
 * is cleared as well as hidden so a recycled holder never keeps an earlier row's value.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.NetworkDeviceViewHolder;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Date;

/**
 * Cursor-backed recycler adapter whose row binding reads columns by name, so the cursor must
 * supply name, macAddress, ipAddress, manufacturer, description and lastSeen, plus macId on
 * releases before R.
 */
public class NetworkDevicesAdapter extends CursorRecyclerViewAdapter<NetworkDeviceViewHolder> {

    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;

    public NetworkDevicesAdapter(final Context context, final OnItemClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    /**
     * Selects the stable id per row, depending on the platform release the app runs on.
     */
    @Override
    public long getItemId(final int position) {
        // Android R and above use the default item id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R (API 30) upward the base adapter's id is returned unchanged.
            return super.getItemId(position);
        } else {
            // Row id is mac id
            final Cursor cursor = getCursor();
            // Moves the shared cursor to the requested row so the macId read below refers to that
            // row.
            cursor.moveToPosition(position);
            // The macId column must hold a value readable as a long; getColumnIndexOrThrow throws
            // if the column is missing.
            return cursor.getLong(cursor.getColumnIndexOrThrow("macId"));
        }
    }

    @Override
    public NetworkDeviceViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_network_device, parent, false);
        return new NetworkDeviceViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final NetworkDeviceViewHolder holder, final Cursor cursor) {

        // An empty or null name hides the name view entirely instead of showing a blank line.
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        TextView view;
        if (TextUtils.isEmpty(name)) {
            view = holder.mName;
            view.setVisibility(View.GONE);
            view.setText(null);
        } else {
            view = holder.mName;
            view.setText(name);
            view.setVisibility(View.VISIBLE);
        }

        // The MAC address is read once because it is both shown and used below to decide whether
        // to show the last-seen time.
        final String macAddress = cursor.getString(cursor.getColumnIndexOrThrow("macAddress"));
        holder.mIpAddress.setText(cursor.getString(cursor.getColumnIndexOrThrow("ipAddress")));
        holder.mMacAddress.setText(macAddress);
        holder.mManufacturer.setText(cursor.getString(cursor.getColumnIndexOrThrow("manufacturer")));
        holder.mDescription.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));

        // lastSeen is treated as milliseconds since the epoch, as java.util.Date expects.
        final long lastSeen = cursor.getLong(cursor.getColumnIndexOrThrow("lastSeen"));
        // The last-seen line is hidden when the row has no MAC address or lastSeen is 0, so
        // neither case shows a 1970 date.
        if (TextUtils.isEmpty(macAddress) || lastSeen == 0) {
            view = holder.mLastSeen;
            view.setVisibility(View.GONE);
            view.setText(null);
        } else {
            view = holder.mLastSeen;
            // Date.toString formats in the device's default time zone in a fixed English-style
            // pattern, not a localized format.
            view.setText(new Date(lastSeen).toString());
            view.setVisibility(View.VISIBLE);
        }
    }
}
