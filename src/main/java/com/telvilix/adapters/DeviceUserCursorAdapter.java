/*
 * Shows device users from a database cursor, one row per user with its index and code read from
 * the user_id and user_code columns. Row ids come from user_id. A click on a row hands the view,
 * its adapter position and the holder's item id to the listener given at construction.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;

public class DeviceUserCursorAdapter extends CursorRecyclerViewAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;

    public DeviceUserCursorAdapter(Context context, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;

    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor to the row and reads user_id, and returns -1 when that position
        // cannot be reached.
        final Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor) {
        UserViewHolder h = (UserViewHolder) holder;

        // Reads the cursor at its current row, and getColumnIndexOrThrow throws if either column
        // is missing.
        int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        String tvUserId = mContext.getString(R.string.user_index, userId);
        h.mUserId.setText(tvUserId);

        String userCode = cursor.getString(cursor.getColumnIndexOrThrow("user_code"));
        String tvUserCode = mContext.getString(R.string.user_code, userCode);
        h.mUserCode.setText(tvUserCode);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_device_user, parent, false);
        return new UserViewHolder(v);
    }

    /**
     * Not static, so the click handler can reach mListener, and with a null listener rows get no
     * click handler.
     */
    private final class UserViewHolder extends RecyclerView.ViewHolder {

        final TextView mUserId;
        final TextView mUserCode;

        UserViewHolder(View v) {
            super(v);
            mUserId = v.findViewById(R.id.userId);
            mUserCode = v.findViewById(R.id.userCode);

            if (mListener != null) {
                v.setOnClickListener(v1 -> mListener.onItemClick(v, getBindingAdapterPosition(), getItemId()));
            }
        }
    }
}
