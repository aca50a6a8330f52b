package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Channel of a type the app cannot operate: only its name is shown.
 */
public class UnknownChannelViewHolder extends BaseChannelViewHolder {
    private final TextView mName;

    public UnknownChannelViewHolder(View itemView, OnItemLongClickListener longClickListener) {
        super(itemView, null, longClickListener);
        mName = itemView.findViewById(R.id.name);
    }

    @Override
    <T> void setDesiredState(T obj) {
        // Nothing can be set on an unknown channel.
    }

    @Override
    void setListeners() {
        // Nothing to operate on an unknown channel.
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mChannel + " " + mChannelId;
        }
        mName.setText(mDeviceName);
    }
}
