/*
 * Renders zone rows from a cursor over the zones table, giving each a name, a state-tinted icon, a
 * comma-separated state line and an optional second line built from device data. A momentary open
 * counts as open for display, and a per-holder timer clears that flag through the content provider
 * after 15 seconds. Row ids are the zone_index column, and the click listeners are passed through
 * to each holder.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.HandledRunnable;

public class ZonesCursorAdapter extends CursorRecyclerViewAdapter<ZoneViewHolder> {

    private final ContentResolver mResolver;
    private final LayoutInflater mInflater;
    private final OnItemLongClickListener mLongListener;
    private final OnItemClickListener mListener;
    private final Context mContext;
    /**
     * Alarm and attention colors are resolved once here; the primary text and accent colors are
     * read on every bind.
     */
    private final int mOrange;
    private final int mRed;

    public ZonesCursorAdapter(Context context, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
        mContext = context;
        mListener = onItemClickListener;
        mLongListener = onItemLongClickListener;
        mInflater = LayoutInflater.from(context);
        mResolver = context.getContentResolver();
        mOrange = ContextCompat.getColor(context, R.color.orange_highlight);
        mRed = ContextCompat.getColor(context, R.color.alarm_color);
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));
        }
        return -1;
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_helix_zone, parent, false);
        return new ZoneViewHolder(v, mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(final ZoneViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        // The device type test changes how names, icons and detection text are resolved below; a
        // key-switch sub-panel hides the zone options view.
        boolean isSimon3 = DeviceType.determineDeviceType(holder.mDeviceId) == DeviceType.SIMON_CONNECT;
        SubPanelType subPanelType = SubPanelType.determineSubPanelType(holder.mDeviceId);
        holder.mZoneIndex = cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));

        if (SubPanelType.isKeySwitch(subPanelType)) {
            holder.mZoneOptions.setVisibility(View.GONE);
        } else {
            holder.mZoneOptions.setVisibility(View.VISIBLE);
        }

        String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        if (isSimon3) {
            zoneName = ZoneTextToken.getZoneName(mContext, zoneName);
        }

        // Falls back to the unknown_zone string formatted with the zone index, so zone 7 with no
        // name shows that string filled with "7".
        if (TextUtils.isEmpty(zoneName)) {
            zoneName = mContext.getString(R.string.unknown_zone, String.valueOf(holder.mZoneIndex));
        }
        holder.mZoneName.setText(zoneName);

        // Each flag column is an integer, and only the exact value 1 counts as true.
        boolean isOpen = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
        boolean isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1;
        boolean isMomentaryOpen = cursor.getInt(cursor.getColumnIndexOrThrow("momentary_open")) == 1;
        // From here on a momentary open behaves like a real open for the icon, tint, detection
        // text and the temperature notes.
        isOpen = isOpen || isMomentaryOpen;

        boolean isACFailure = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        boolean isLowTemp = cursor.getInt(cursor.getColumnIndexOrThrow("low_temp")) == 1;
        boolean isHighTemp = cursor.getInt(cursor.getColumnIndexOrThrow("high_temp")) == 1;
        boolean isTamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;
        boolean isLowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_trouble")) == 1;
        boolean isEOLTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_eol_trouble")) == 1;
        boolean isGeneralTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("general_trouble")) == 1;
        boolean isMalfTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_malfunction_trouble")) == 1;
        boolean isSupervTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_trouble")) == 1;
        boolean isProtesting = cursor.getInt(cursor.getColumnIndexOrThrow("protesting")) == 1;
        boolean isBypassed = cursor.getInt(cursor.getColumnIndexOrThrow("bypassed")) == 1;

        // Bypass and alarm are kept out of the trouble set; alarm has its own color, and bypass
        // only adds text.
        boolean isTrouble = isACFailure || isTamper || isLowBattery || isEOLTrouble || isGeneralTrouble || isMalfTrouble || isSupervTrouble || isProtesting || isLowTemp || isHighTemp;

        String deviceData = cursor.getString(cursor.getColumnIndexOrThrow("device_data"));
        // This local holds input_index, not zone_index (which is in holder.mZoneIndex); it selects
        // the device-type variant, icon and text.
        int zoneIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
        int deviceTypeData = cursor.getInt(cursor.getColumnIndexOrThrow("device_type_data"));

        // Each holder starts at most one timer, and it is not restarted while the flag stays set.
        // After 15 s it writes momentary_open = false for the device and zone it was started for.
        // Binding a row without the flag cancels any pending timer.
        if (isMomentaryOpen) {
            if (holder.mMomentaryRunnable == null) {
                // Copied into locals because the holder's fields are overwritten when it is
                // rebound to another row before the timer fires.
                final String momentaryDeviceId = holder.mDeviceId;
                final int momentaryZoneIndex = holder.mZoneIndex;
                // Clears the momentary open flag after a delay
                holder.mMomentaryRunnable = new HandledRunnable() {
                    public void run() {
                        ContentValues cv = new ContentValues();
                        cv.put("momentary_open", false);
                        // Builds CONTENT_URI_DEVICE_ZONES/<deviceId>/zoneIndex/<zoneIndex>; device
                        // "abc" and zone 5 give .../abc/zoneIndex/5.
                        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, momentaryDeviceId), "zoneIndex"), String.valueOf(momentaryZoneIndex));
                        mResolver.update(uri, cv, null, null);
                        // Dropping the reference lets a later momentary open on this holder start
                        // a new timer.
                        holder.mMomentaryRunnable = null;
                    }
                };
                holder.mMomentaryRunnable.executeDelayed(15_000L);
            }
        } else if (holder.mMomentaryRunnable != null) {
            holder.mMomentaryRunnable.cancel();
            holder.mMomentaryRunnable = null;
        }

        int textColor = isAlarm ? mRed : ContextCompat.getColor(mContext, R.color.primary_text);

        holder.mZoneName.setTextColor(textColor);

        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("device_type")), zoneIndex);

        int iconResId = ZoneDeviceType.getIconResourceId(zoneDeviceType, zoneIndex, isOpen, isSimon3);

        holder.mIcon.setImageResource(iconResId);

        Drawable drawable = holder.mIcon.getDrawable();

        // Alarm wins with red; otherwise the accent color is used only when the zone is neither in
        // trouble nor open, so an open zone with no trouble is tinted orange.
        int color = isAlarm ? mRed : (!isTrouble && !isOpen ? Branding.getInstance().getAccentColor() : mOrange);

        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color);

        int detectionStringResId = zoneDeviceType.getDetectionStringResourceId(zoneIndex, isOpen, isSimon3);
        final StringBuilder builder;

        // A resource id of 0 means the type has no detection text, so the line starts with the
        // "online" string.
        if (detectionStringResId == 0) {
            builder = new StringBuilder(mContext.getString(R.string.online));
        } else {
            builder = new StringBuilder(mContext.getString(detectionStringResId));
        }

        // Each active condition is appended after ", " in this fixed order; a bypassed zone with
        // low battery reads: detection text, bypassed text, low-battery text.
        if (isBypassed) {
            builder.append(", ").append(mContext.getString(R.string.zone_bypassed));
        }

        if (isTamper) {
            builder.append(", ").append(mContext.getString(R.string.zone_tampered));
        }

        if (isLowBattery) {
            builder.append(", ").append(mContext.getString(R.string.zone_low_batt));
        }

        if (isACFailure) {
            builder.append(", ").append(mContext.getString(R.string.zone_ac_fail));
        }

        // Temperature notes are left out while the zone counts as open, including a momentary
        // open.
        if (isLowTemp && !isOpen) {
            builder.append(", ").append(mContext.getString(R.string.zone_low_temp_detected));
        }

        if (isHighTemp && !isOpen) {
            builder.append(", ").append(mContext.getString(R.string.zone_hi_temp_detected));
        }

        if (isEOLTrouble) {
            builder.append(", ").append(mContext.getString(R.string.zone_eol));
        }

        if (isGeneralTrouble) {
            builder.append(", ").append(mContext.getString(R.string.zone_general_trouble));
        }

        if (isMalfTrouble) {
            builder.append(", ").append(mContext.getString(R.string.zone_malf));
        }

        if (isSupervTrouble) {
            builder.append(", ").append(mContext.getString(R.string.zone_superv));
        }

        if (isProtesting) {
            builder.append(", ").append(mContext.getString(R.string.zone_protest));
        }

        holder.mState.setText(builder.toString());

        // The second line is hidden and cleared when there is no device-data text, so a recycled
        // row never shows the previous row's value.
        String state2ZoneName = zoneDeviceType.getDeviceDataString(mContext, deviceData, deviceTypeData);
        if (TextUtils.isEmpty(state2ZoneName)) {
            holder.mState2.setVisibility(View.GONE);
            holder.mState2.setText(null);
        } else {
            holder.mState2.setText(state2ZoneName);
            holder.mState2.setVisibility(View.VISIBLE);
        }
    }
}
