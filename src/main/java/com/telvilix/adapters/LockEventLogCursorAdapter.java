/*
 * Shows lock event rows with the event description and the timestamp text as stored. When user_id
 * is positive, the id is appended in parentheses, so user_id 3 turns "desc" into "desc (3)".
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;

public class LockEventLogCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;

    public LockEventLogCursorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        EventViewHolder eventViewHolder = (EventViewHolder) viewHolder;
        String eventDesc = cursor.getString(cursor.getColumnIndexOrThrow("event_desc"));
        eventViewHolder.mEventSummary.setText(eventDesc);
        String eventDate = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        eventViewHolder.mEventDate.setText(eventDate);
        int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        // A user id of zero or less adds nothing.
        if (userId > 0) {
            // The appended text lands after the setText above, so a recycled row starts from fresh
            // text and never builds up old suffixes.
            eventViewHolder.mEventSummary.append(" (" + userId + ")");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_lock_event, parent, false);
        return new EventViewHolder(view);
    }

    /**
     * Holds the two text views, looked up once for each inflated row.
     */
    private static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView mEventSummary;
        final TextView mEventDate;

        EventViewHolder(View view) {
            super(view);
            mEventSummary = view.findViewById(R.id.eventSummary);
            mEventDate = view.findViewById(R.id.eventDate);
        }
    }
}
