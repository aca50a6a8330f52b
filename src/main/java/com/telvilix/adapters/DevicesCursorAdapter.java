/*
 * Shows home-automation devices from a cursor, with a row layout and view holder chosen per device
 * kind. getItemViewType classifies each row by searching its type and command text for keywords,
 * and onCreateViewHolder maps that kind to a layout and holder class. Every bound holder is
 * remembered in a set, so forceRefresh can reset each one before rebinding all rows. setOnline
 * stores a flag that is pushed into each holder at bind time.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BarrierOperatorViewHolder;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.adapters.viewholders.BinarySwitchViewHolder;
import com.telvilix.adapters.viewholders.LockViewHolder;
import com.telvilix.adapters.viewholders.MultilevelSwitchViewHolder;
import com.telvilix.adapters.viewholders.SensorViewHolder;
import com.telvilix.adapters.viewholders.ThermostatViewHolder;
import com.telvilix.adapters.viewholders.UnknownDeviceViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashSet;

public class DevicesCursorAdapter extends CursorRecyclerViewAdapter<BaseDeviceViewHolder> {

    /**
     * These view type codes are matched by value in onCreateViewHolder, so each must stay
     * distinct, and any code not listed there falls through to the unknown holder.
     */
    public static final int ITEM_TYPE_BARRIER = 1;
    public static final int ITEM_TYPE_BINARY_LIGHT = 2;
    public static final int ITEM_TYPE_DIMMER_LIGHT = 3;
    public static final int ITEM_TYPE_LOCK = 4;
    public static final int ITEM_TYPE_SENSOR = 6;
    public static final int ITEM_TYPE_THERMOSTAT = 5;
    private static final int ITEM_TYPE_UNKNOWN = 7;

    /**
     * Nothing is ever removed, so this holds every holder bound so far, including recycled ones.
     */
    private final HashSet<BaseDeviceViewHolder> mViewHolderSet = new HashSet<>();

    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    private boolean mOnline;

    public DevicesCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;
    }

    public void forceRefresh() {
        // Holders are reset first, then notifyDataSetChanged rebinds every visible row from the
        // cursor.
        for (BaseDeviceViewHolder vh : mViewHolderSet) {
            vh.reset();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        // Joins generic type, specific type and command data into one string. A null column is
        // appended as the text "null", so only three empty strings reach ITEM_TYPE_UNKNOWN through
        // the isEmpty check.
        StringBuilder sb = new StringBuilder();
        sb.append(cursor.getString(cursor.getColumnIndexOrThrow("generic_type")));
        sb.append(cursor.getString(cursor.getColumnIndexOrThrow("specific_type")));
        sb.append(cursor.getString(cursor.getColumnIndexOrThrow("command_data")));
        String data = sb.toString();
        if (TextUtils.isEmpty(data)) {
            return ITEM_TYPE_UNKNOWN;
        } else {
            // Checks run in this order and the first match wins, so "switchmulti" must come before
            // "switch", which it contains. For example, "SwitchMultilevel", null and "" give
            // "switchmultilevelnull", which maps to ITEM_TYPE_DIMMER_LIGHT, and text holding both
            // "sensor" and "lock" maps to ITEM_TYPE_SENSOR.
            data = data.toLowerCase();
            if (data.contains("barrier")) {
                return ITEM_TYPE_BARRIER;
            } else if (data.contains("thermostat")) {
                return ITEM_TYPE_THERMOSTAT;
            } else if (data.contains("switchmulti")) {
                return ITEM_TYPE_DIMMER_LIGHT;
            } else if (data.contains("switch")) {
                return ITEM_TYPE_BINARY_LIGHT;
            } else if (data.contains("sensor")) {
                return ITEM_TYPE_SENSOR;
            } else if (data.contains("lock")) {
                return ITEM_TYPE_LOCK;
            } else {
                return ITEM_TYPE_UNKNOWN;
            }
        }
    }

    /**
     * Returns the live set, not a copy, so callers see and can change the holders this adapter
     * tracks.
     */
    HashSet<BaseDeviceViewHolder> getViewHolderSet() {
        return mViewHolderSet;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseDeviceViewHolder holder, Cursor cursor) {
        // The online flag is applied before processCursor, so the holder has it while reading the
        // row.
        holder.setOnline(mOnline);
        // A failure while reading the row is printed and swallowed, so one bad row does not stop
        // the list, and the holder is still added to the set.
        try {
            holder.processCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mViewHolderSet.add(holder);
    }

    @NonNull
    @Override
    public BaseDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (i == ITEM_TYPE_BARRIER) {
            final View v = mInflater.inflate(R.layout.list_item_garage_door, viewGroup, false);
            return new BarrierOperatorViewHolder(v, mListener, mLongListener);
        } else if (i == ITEM_TYPE_BINARY_LIGHT) {
            final View v = mInflater.inflate(R.layout.list_item_binary_light, viewGroup, false);
            return new BinarySwitchViewHolder(v, mListener, mLongListener);
        } else if (i == ITEM_TYPE_DIMMER_LIGHT) {
            final View v = mInflater.inflate(R.layout.list_item_dimmer_light, viewGroup, false);
            return new MultilevelSwitchViewHolder(v, mListener, mLongListener);
        } else if (i == ITEM_TYPE_LOCK) {
            final View v = mInflater.inflate(R.layout.list_item_lock, viewGroup, false);
            return new LockViewHolder(v, mListener, mLongListener);
        } else if (i == ITEM_TYPE_SENSOR) {
            final View v = mInflater.inflate(R.layout.list_item_sensor, viewGroup, false);
            return new SensorViewHolder(v, mLongListener);
        } else if (i == ITEM_TYPE_THERMOSTAT) {
            final View v = mInflater.inflate(R.layout.list_item_thermostat, viewGroup, false);
            return new ThermostatViewHolder(v, mListener, mLongListener);
        }
        // Any other code, including ITEM_TYPE_UNKNOWN, reuses the binary light layout with an
        // UnknownDeviceViewHolder that gets only the long-click listener.
        final View v = mInflater.inflate(R.layout.list_item_binary_light, viewGroup, false);
        return new UnknownDeviceViewHolder(v, mLongListener);
    }

    /**
     * Rebinding every row is what pushes the new flag into the holders through onBindViewHolder.
     */
    public void setOnline(boolean online) {
        mOnline = online;
        notifyDataSetChanged();
    }
}
