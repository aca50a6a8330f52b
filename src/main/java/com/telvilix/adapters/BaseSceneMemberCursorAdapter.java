package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.TimeZone;

/**
 * Lists the trigger, condition or action rows of one scene. Subclasses read their member type and
 * data from the row in getSceneMember and give the section headers.
 */
public abstract class BaseSceneMemberCursorAdapter extends CursorRecyclerViewAdapter<SceneMemberViewHolder>
        implements RecyclerSectionItemDecoration.SectionCallback {
    final Context mContext;
    final ContentResolver mResolver;
    final String mDeviceId;
    /**
     * The panel's time zone from its device row; GMT when the row is missing or has none.
     */
    TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");

    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;

    BaseSceneMemberCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        mContext = context;
        mResolver = context.getContentResolver();
        mDeviceId = deviceId;
        mInflater = LayoutInflater.from(context);
        mListener = listener;

        Cursor cursor = mResolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[]{"timezone"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
                if (!TextUtils.isEmpty(timezone)) {
                    mPanelTimeZone = TimeZone.getTimeZone(timezone);
                }
            }
            cursor.close();
        }
    }

    /**
     * Fills the holder's member, data and (for triggers) unconditional flag from the row.
     */
    abstract void getSceneMember(SceneMemberViewHolder viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(SceneMemberViewHolder viewHolder, Cursor cursor) {
        getSceneMember(viewHolder, cursor);

        // A type the app does not know keeps the row, named as unknown and without an icon.
        if (viewHolder.mSceneMember != null) {
            viewHolder.mIcon.setImageResource(viewHolder.mSceneMember.getIconId());
            viewHolder.mName.setText(viewHolder.mSceneMember.getStringId());
        } else {
            viewHolder.mIcon.setImageDrawable(null);
            viewHolder.mName.setText(R.string.unknown_type);
        }
        viewHolder.mOptions.setVisibility(View.VISIBLE);
    }

    @NonNull
    @Override
    public SceneMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.list_item_scene_member, parent, false);
        return new SceneMemberViewHolder(view, mListener, false);
    }
}
