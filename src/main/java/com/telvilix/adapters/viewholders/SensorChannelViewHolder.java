package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Sensor channel of a multichannel node: its name and latest temperature and humidity readings.
 * BaseChannelViewHolder sends the sensor queries.
 */
public class SensorChannelViewHolder extends BaseChannelViewHolder {
    private final TextView mName;
    private final TextView mStatus;

    public SensorChannelViewHolder(View itemView, OnItemLongClickListener longClickListener) {
        super(itemView, null, longClickListener);
        mName = itemView.findViewById(R.id.name);
        mStatus = itemView.findViewById(R.id.status);
    }

    @Override
    <T> void setDesiredState(T obj) {
        // A sensor has no state to set.
    }

    @Override
    void setListeners() {
        // Nothing to operate on a sensor row.
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mChannel + " " + mChannelId;
        }
        mName.setText(mDeviceName);

        String reading = SensorViewHolder.getReadingText(mContext, mStateData);
        mStatus.setText(reading != null ? reading : mRefreshing);
    }
}
