/*
 * Base for cursor-backed notification lists; it gives subclasses a LayoutInflater built from the
 * context and the device id.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseNotificationsCursorAdapter<T extends RecyclerView.ViewHolder> extends CursorRecyclerViewAdapter<T> {
	final LayoutInflater mInflater;
	final String mDeviceId;

	public BaseNotificationsCursorAdapter(final Context context, final String deviceId) {
		mInflater = LayoutInflater.from(context);
		mDeviceId = deviceId;
	}
}
