/*
 * Base RecyclerView adapter over a Cursor. Subclasses bind one row at a time through
 * onBindViewHolder(holder, cursor), with the cursor already moved to that row. swapCursor installs
 * a new cursor and dispatches a DiffUtil diff against the old one: rows are matched by their _id
 * string, ignoring case, and compared column by column as strings. changeCursor does the same swap
 * and then closes the old cursor. The data counts as valid only while the cursor is non-null and
 * has an _id column; otherwise the count is 0. Item ids come from _id, so subclasses that read a
 * different id must override getItemId.
 */
package com.telvilix.adapters;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
	public static final String TAG = "CursorRecyclerViewAdapter";
	protected Cursor mCursor;
	protected boolean mDataValid;

	public CursorRecyclerViewAdapter() {
		// Stable ids have to be switched on before any observer attaches, and the constructor runs
		// before that, so this is a safe place.
		setHasStableIds(true);
	}

	public void changeCursor(Cursor cursor) {
		final Cursor oldCursor = swapCursor(cursor);
		if (oldCursor != null) {
			// The old cursor is closed only after swapCursor has finished diffing against it.
			oldCursor.close();
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		if (mDataValid) {
			return mCursor.getCount();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 when the data is invalid or the position is out of range.
		if (mDataValid && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
		}
		return 0L;
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	public abstract void onBindViewHolder(T viewHolder, Cursor cursor);

	@Override
	public void onBindViewHolder(T viewHolder, int position) {
		if (!mDataValid) {
			throw new IllegalStateException("This should only be called when the cursor is valid");
		}

		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position " + position);
		}

		onBindViewHolder(viewHolder, mCursor);
	}

	void setCursor(Cursor cursor) {
		mCursor = cursor;
		// Unlike swapCursor, this sends no change notification, so the caller must notify.
		// getColumnIndexOrThrow throws if the cursor has no _id column, so such a cursor raises an
		// exception rather than marking the data invalid.
		mDataValid = mCursor != null && mCursor.getColumnIndexOrThrow("_id") >= 0;
	}

	public Cursor swapCursor(Cursor cursor) {
		final Cursor oldCursor = mCursor;
		mCursor = cursor;
		mDataValid = mCursor != null && mCursor.getColumnIndexOrThrow("_id") >= 0;

		// A null new cursor makes getItemCount 0 and dispatches a full data set change.
		if (mDataValid) {
			// The diff reads the old cursor, so it must still be open here; swapCursor hands it
			// back unclosed. Swapping in a cursor from null gives an old size of 0, so every new
			// row is dispatched as an insert.
			final CursorDiffCallback diffCallback = new CursorDiffCallback(oldCursor, mCursor);
			final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
			diffResult.dispatchUpdatesTo(this);
		} else {
			notifyDataSetChanged();
		}

		return oldCursor;
	}

	private static class CursorDiffCallback extends DiffUtil.Callback {
		private final Cursor mOldCursor;
		private final Cursor mNewCursor;

		CursorDiffCallback(final Cursor oldCursor, final Cursor newCursor) {
			mOldCursor = oldCursor;
			mNewCursor = newCursor;
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			if (mOldCursor != null && mNewCursor != null) {
				if (mOldCursor.moveToPosition(oldItemPosition) &&
					mNewCursor.moveToPosition(newItemPosition)) {
					// Walks the old cursor's column count and reads the new cursor at the same
					// indexes, so both must share one column layout.
					for (int column = 0; column < mOldCursor.getColumnCount(); column++) {
						final String oldValue = mOldCursor.getString(column);
						final String newValue = mNewCursor.getString(column);

						// Null and empty count as the same value. Old "" against new null counts
						// as equal; old "a" against new "" counts as changed.
						if (TextUtils.isEmpty(oldValue) ^ TextUtils.isEmpty(newValue)) {
							return false;
						}
						else if (!TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(newValue)) {
							if (!oldValue.equals(newValue)) {
								return false;
							}
						}
					}
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			if (mOldCursor != null && mNewCursor != null) {
				if (mOldCursor.moveToPosition(oldItemPosition) &&
					mNewCursor.moveToPosition(newItemPosition)) {
					final String oldId = mOldCursor.getString(mOldCursor.getColumnIndexOrThrow("_id"));
					final String newId = mNewCursor.getString(mNewCursor.getColumnIndexOrThrow("_id"));
					// Ids are compared as strings ignoring case, so "AB12" and "ab12" count as the
					// same item.
					return oldId.equalsIgnoreCase(newId);
				}
			}

			return false;
		}

		@Override
		public int getNewListSize() {
			// A null cursor counts as an empty list, for both the new and the old side.
			return mNewCursor == null ? 0 : mNewCursor.getCount();
		}

		@Override
		public int getOldListSize() {
			return mOldCursor == null ? 0 : mOldCursor.getCount();
		}
	}
}
