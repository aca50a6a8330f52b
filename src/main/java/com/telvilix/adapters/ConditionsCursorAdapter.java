/*
 * Binds a scene's condition rows through BaseSceneMemberCursorAdapter. getSceneMember turns each
 * row into the holder's member, flag and data, and the base onBindViewHolder then shows them.
 * getItemId supplies the id that SceneMemberViewHolder passes with a click, because that holder
 * asks the adapter for the id at the clicked position.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Lists a scene's conditions, which are trigger rows with conditional = 1.
 */
public class ConditionsCursorAdapter extends TriggersCursorAdapter {

    public ConditionsCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
        super(context, deviceId, listener);
    }

    @Override
    public long getItemId(int pos) {
        Cursor cursor = getCursor();
        // -1 is returned when there is no cursor or pos cannot be reached, e.g. pos 5 on a
        // three-row cursor.
        long id = -1;
        if (cursor != null && cursor.moveToPosition(pos)) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        return id;
    }

    @Override
    void getSceneMember(SceneMemberViewHolder viewHolder, Cursor cursor) {
        // If the type text is not recognised and the lookup gives null, the base bind shows the
        // row as an unknown type without an icon.
        viewHolder.mSceneMember = SceneTrigger.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("trigger_type")));
        // Only the value 1 sets the flag. A stored 0, a NULL (read as 0) or any other number
        // leaves it false.
        viewHolder.mUnconditional = (cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions")) == 1);
        viewHolder.mMemberData = cursor.getString(cursor.getColumnIndexOrThrow("trigger_data"));
        // Null or empty data becomes an empty JSON object.
        if (TextUtils.isEmpty(viewHolder.mMemberData)) {
            viewHolder.mMemberData = "{}";
        }
    }

    @Override
    public CharSequence getSectionHeader(int pos) {
        // Every position gets the same text; isSection decides that only row 0 draws it.
        return mContext.getString(R.string.conditions_header);
    }

    @Override
    public boolean isSection(int pos) {
        // Only the first row carries the Conditions header.
        return pos == 0;
    }
}
