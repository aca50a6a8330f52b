package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Row for a Z-Wave node of a type the app cannot operate. It uses the switch row layout with the
 * switch hidden, and shows the name and whether the node responds.
 */
public class UnknownDeviceViewHolder extends BaseDeviceViewHolder {
    private final TextView mName;
    private final TextView mStatus;

    public UnknownDeviceViewHolder(View itemView, OnItemLongClickListener longClickListener) {
        super(itemView, null, longClickListener);
        mName = itemView.findViewById(R.id.name);
        mStatus = itemView.findViewById(R.id.status);

        View state = itemView.findViewById(R.id.state);
        if (state != null) {
            state.setVisibility(View.GONE);
        }
    }

    @Override
    <T> void setDesiredState(T obj) {
        // Nothing can be set on an unknown node.
    }

    @Override
    void setListeners() {
        // Nothing to operate on an unknown node.
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mContext.getString(R.string.unknown_device, String.valueOf(mNodeId));
        }
        mName.setText(mDeviceName);
        mStatus.setText(isResponding() ? null : mNotResponding);
    }
}
