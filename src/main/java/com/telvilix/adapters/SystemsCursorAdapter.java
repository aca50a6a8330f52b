/*
 * Binds a sectioned list of systems, choosing a camera or panel icon for each row. When
 * missing-pin mode is on, it also replaces the online indicator with an orange marker on systems
 * whose helix user data is incomplete. setShowMissingPins sets the mode, onBindViewHolder reads it
 * on each bind and calls checkForMissingPins against the content provider, and getSectionHeader
 * and isSection group rows by the camera bit of program_id.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SystemViewHolder;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

public class SystemsCursorAdapter extends CursorRecyclerViewAdapter<SystemViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final OnItemClickListener mListener;
    private final LayoutInflater mInflater;
    private final AccountUser mMe;
    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * Off by default and read only during bind, so a change affects only rows bound afterwards.
     */
    private boolean mShowMissingPins;

    public SystemsCursorAdapter(Context context, OnItemClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mMe = AccountUser.getSelf();
        mResolver = context.getContentResolver();
    }

    /**
     * The PIN test flags the system when any helix-user row on the device has a null pin,
     * whichever user it belongs to. For account owners in the helix family, lacking their own
     * helix-user row also flags it.
     */
    private boolean checkForMissingPins(String deviceId) {
        boolean missingPin = false;
        boolean missingUser = false;
        DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
        if ((deviceType == DeviceType.SIMON_CONNECT || deviceType == DeviceType.BAT_CONNECT) && !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId))) {
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"pin"}, "device_id_fkey = ? AND pin IS NULL", new String[]{deviceId}, null);
            if (cursor != null) {
                missingPin = cursor.getCount() > 0;
                cursor.close();
            }
        }
        if (mMe.isAccountOwner() && DeviceType.isHelixFamily(deviceType)) {
            Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"device_id_fkey"}, "api_user_id = ? AND device_id_fkey = ?", new String[]{mMe.getApiUserId(), deviceId}, null);
            int helixes = 0;
            if (cursor != null) {
                helixes = cursor.getCount();
                cursor.close();
            }
            if (helixes < 1) {
                missingUser = true;
            }
        }
        return (missingPin || missingUser);
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();
        // Returns an empty header when the cursor is null or the position is out of range.
        if (cursor != null && cursor.moveToPosition(position)) {
            int programFlags = cursor.getInt(cursor.getColumnIndexOrThrow("program_id"));
            // 0x1000 marks camera programs
            if ((programFlags & 0x1000) == 0x1000) {
                return mContext.getString(R.string.cameras);
            } else {
                return mContext.getString(R.string.security_systems);
            }
        } else {
            return "";
        }
    }

    @Override
    public boolean isSection(int position) {
        // Row 0 always starts a section; any other row starts one when its camera bit differs from
        // the previous row's, which leaves the cursor on the previous row.
        if (position == 0) {
            return true;
        }
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int currentFlags = (cursor.getInt(cursor.getColumnIndexOrThrow("program_id")) & 0x1000);
            cursor.moveToPosition(position - 1);
            int previousFlags = (cursor.getInt(cursor.getColumnIndexOrThrow("program_id")) & 0x1000);
            return currentFlags != previousFlags;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(SystemViewHolder holder, Cursor cursor) {
        // Holder binding runs first, so the icon and name set below apply on top of it.
        holder.processCursor(cursor);
        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
        if (deviceType == DeviceType.CAMERA) {
            holder.mIcon.setImageResource(R.drawable.cctv);
        } else {
            holder.mIcon.setImageResource(R.drawable.alarm_panel_outline);
        }
        // In missing-pin mode the online indicator is hidden and the name may gain the orange dot;
        // otherwise the indicator is shown and the name is left to processCursor.
        if (mShowMissingPins) {
            holder.mOnline.setVisibility(View.GONE);
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            if (checkForMissingPins(deviceId)) {
                SpannableString spannableName = new SpannableString(name + "  ");
                ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
                spannableName.setSpan(imageSpan, spannableName.length() - 1, spannableName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mName.setText(spannableName);
            } else {
                holder.mName.setText(name);
            }
        } else {
            holder.mOnline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public SystemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_system, parent, false);
        return new SystemViewHolder(view, mListener);
    }

    /**
     * Does not refresh the list itself, so callers must rebind rows for the change to show.
     */
    public void setShowMissingPins(boolean status) {
        mShowMissingPins = status;
    }
}
