/*
 * Shows the channels of a multi-channel device, choosing a binary, dimmer, sensor or fallback row
 * from the row's generic_type and specific_type text. Every bound holder stays in mViewHolderSet
 * until it is recycled, so forceRefresh can reset each one before a full rebind. setOnline only
 * stores the flag and holders pick it up on bind, so callers need a rebind after changing it.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseChannelViewHolder;
import com.telvilix.adapters.viewholders.BinaryChannelViewHolder;
import com.telvilix.adapters.viewholders.MultilevelChannelViewHolder;
import com.telvilix.adapters.viewholders.SensorChannelViewHolder;
import com.telvilix.adapters.viewholders.UnknownChannelViewHolder;

import java.util.HashSet;

public class MultiChannelCursorAdapter extends CursorRecyclerViewAdapter<BaseChannelViewHolder> {
    private static final int ITEM_TYPE_BINARY_LIGHT = 1;
    private static final int ITEM_TYPE_DIMMER_LIGHT = 2;
    private static final int ITEM_TYPE_SENSOR = 3;
    private static final int ITEM_TYPE_UNKNOWN = 4;

    /**
     * Holds the holders that are bound now: they are added on bind and removed in onViewRecycled.
     */
    private final HashSet<BaseChannelViewHolder> mViewHolderSet;

    private final LayoutInflater mInflater;
    private boolean mOnline;

    public MultiChannelCursorAdapter(Context context) {
        mViewHolderSet = new HashSet<>();
        mInflater = LayoutInflater.from(context);
    }

    public void forceRefresh() {
        for (BaseChannelViewHolder holder : mViewHolderSet) {
            holder.reset();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        // In Java string concatenation a null column becomes the text "null", so an empty type
        // only comes from two empty strings.
        String type = cursor.getString(cursor.getColumnIndexOrThrow("generic_type")) +
                cursor.getString(cursor.getColumnIndexOrThrow("specific_type"));
        if (TextUtils.isEmpty(type)) {
            return ITEM_TYPE_UNKNOWN;
        }
        type = type.toLowerCase();
        // switchmulti is checked before switchbinary and sensor, so the first match wins. For
        // example, "SwitchMultilevel" with "" becomes "switchmultilevel" and gives a dimmer row.
        if (type.contains("switchmulti")) {
            return ITEM_TYPE_DIMMER_LIGHT;
        } else if (type.contains("switchbinary")) {
            return ITEM_TYPE_BINARY_LIGHT;
        } else if (type.contains("sensor")) {
            return ITEM_TYPE_SENSOR;
        }
        return ITEM_TYPE_UNKNOWN;
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder viewHolder, int i) {
        // Records the holder after the base class has bound it, so forceRefresh can reach it.
        super.onBindViewHolder(viewHolder, i);
        mViewHolderSet.add(viewHolder);
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder viewHolder, Cursor cursor) {
        viewHolder.setOnline(mOnline);
        // Any exception from processCursor is printed and dropped, and the row keeps whatever was
        // set before the failure.
        try {
            viewHolder.processCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_BINARY_LIGHT) {
            View view = mInflater.inflate(R.layout.list_item_binary_channel, parent, false);
            // Holders are built with null listeners, so this adapter passes no click callbacks to
            // channel rows.
            return  new BinaryChannelViewHolder(view, null, null);
        } else if (viewType == ITEM_TYPE_DIMMER_LIGHT) {
            View view = mInflater.inflate(R.layout.list_item_dimmer_channel, parent, false);
            return  new MultilevelChannelViewHolder(view, null, null);
        } else if (viewType == ITEM_TYPE_SENSOR) {
            View view = mInflater.inflate(R.layout.list_item_sensor_channel, parent, false);
            return  new SensorChannelViewHolder(view, null);
        } else {
            View view = mInflater.inflate(R.layout.list_item_unknown_channel, parent, false);
            return  new UnknownChannelViewHolder(view, null);
        }
    }

    @Override
    public void onViewRecycled(BaseChannelViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycled holders are dropped so that forceRefresh resets only holders that are still
        // bound.
        mViewHolderSet.remove(holder);
    }

    /**
     * Only stores the flag; rows already shown keep the old state until they are rebound.
     */
    public void setOnline(boolean online) {
        mOnline = online;
    }
}
