/*
 * Lists a scene's actions from a cursor. Each row's action_type becomes a SceneAction, and its
 * action_data becomes the member data. A single actions header sits at the top of the list.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.listeners.OnItemClickListener;

public class ActionsCursorAdapter extends BaseSceneMemberCursorAdapter {
	public ActionsCursorAdapter(final Context context, final String deviceId, final OnItemClickListener listener) {
		super(context, deviceId, listener);
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 when there is no cursor or the position is past the end, instead of the base
		// class's 0.
		long id = -1L;

		final Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		return id;
	}

	@Override
	void getSceneMember(final SceneMemberViewHolder viewHolder, final Cursor cursor) {
		viewHolder.mSceneMember = SceneAction.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("action_type")));
		viewHolder.mMemberData = cursor.getString(cursor.getColumnIndexOrThrow("action_data"));
		// Null or empty action data is replaced with an empty JSON object, so the holder never
		// carries a null or empty string.
		if (TextUtils.isEmpty(viewHolder.mMemberData)) {
			viewHolder.mMemberData = "{}";
		}
	}

	@Override
	public CharSequence getSectionHeader(int pos) {
		return mContext.getString(R.string.actions_header);
	}

	@Override
	public boolean isSection(int pos) {
		// Only position 0 starts a section, so the whole list sits under one header.
		return pos == 0;
	}
}
