/*
 * Lists zone names from a cursor in a classic ListView-style adapter, for a protest layout. The
 * device type string given to the constructor is resolved once, and every bind consults it: for
 * SIMON_CONNECT devices the stored zone name goes through ZoneTextToken.getZoneName before
 * display, while other types show the stored name as is. newView inflates the row and tags it with
 * a ViewHolder that bindView later reads, so rows must always come from newView.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;

/**
 * Passes flags 0 to CursorAdapter, so the adapter does not register a content observer for
 * automatic requery.
 */
public class ProtestingZonesCursorAdapter extends CursorAdapter {

    private final DeviceType mDeviceType;
    private final LayoutInflater mInflater;

    public ProtestingZonesCursorAdapter(final Context context, final String deviceType, final Cursor cursor) {
        super(context, cursor, 0);
        this.mInflater = LayoutInflater.from(context);
        // The raw device type string is resolved once here, so bindView only compares enum values.
        this.mDeviceType = DeviceType.determineDeviceType(deviceType);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Depends on newView having set this tag; a view without it would fail here.
        final ViewHolder holder = (ViewHolder) view.getTag();
        final String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // Only SIMON_CONNECT devices have their names resolved through ZoneTextToken with the
        // current context.
        final String zoneNameInternal = mDeviceType == DeviceType.SIMON_CONNECT
                ? ZoneTextToken.getZoneName(context, zoneName)
                : zoneName;
        holder.mZoneName.setText(zoneNameInternal);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // Inflated without attaching to the parent, because the list attaches the row itself.
        final View view = mInflater.inflate(R.layout.list_item_helix_zone_protest, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /**
     * Caches the zone name TextView so bindView avoids a findViewById on every bind.
     */
    static class ViewHolder {

        final TextView mZoneName;

        ViewHolder(final View view) {
            mZoneName = view.findViewById(R.id.zone_name);
        }
    }
}
