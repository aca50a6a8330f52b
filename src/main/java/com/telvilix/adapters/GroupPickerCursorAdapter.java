/*
 * Lists tags as checkable rows for one item, whose device id, current tags, row id and table uri
 * are loaded into a TagHandler. Each bind reads tag_name and _id, and checks the row when the
 * handler reports the item is tagged with that id. Tapping a row toggles its check, adds or
 * removes that tag in the handler, and rebinds every row.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.branding.Branding;
import com.telvilix.util.TagHandler;

public class GroupPickerCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;
    private final TagHandler mTagHandler;

    public GroupPickerCursorAdapter(Context context, String deviceId, String tags, long itemId, Uri tableUri) {
        mInflater = LayoutInflater.from(context);
        mTagHandler = new TagHandler();
        mTagHandler.setTags(tags);
        // The row id is stored as its decimal string.
        mTagHandler.setItemId(String.valueOf(itemId));
        mTagHandler.setDeviceId(deviceId);
        mTagHandler.setItemUri(tableUri);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        GroupViewHolder holder =
                (GroupViewHolder) viewHolder;
        holder.mCheckedTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("tag_name")));
        // The id is set on every bind before the check state is computed from it.
        holder.mTagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        holder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(holder.mTagId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        return new GroupViewHolder(view);
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        /**
         * The click listener reads this at tap time, so a recycled holder always edits the tag of
         * the row it is showing now.
         */
        String mTagId;
        private final CheckedTextView mCheckedTextView;

        GroupViewHolder(View itemView) {
            super(itemView);
            mCheckedTextView = itemView.findViewById(android.R.id.text1);
            Branding.getInstance().applyBranding(mCheckedTextView);
            mCheckedTextView.setOnClickListener(view -> {
                mCheckedTextView.toggle();
                if (mCheckedTextView.isChecked()) {
                    // The tag is added or removed to match the state after the toggle.
                    mTagHandler.addTag(mTagId);
                } else {
                    mTagHandler.removeTag(mTagId);
                }
                // Rebinds all rows so that every check mark reflects the handler's current tags.
                notifyDataSetChanged();
            });
        }
    }
}
