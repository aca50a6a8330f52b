/*
 * Binds tag rows as group cards that show the group name and how many items carry that group. The
 * count comes from querying each taggable table through the ContentResolver on every bind.
 * sTaggableTables maps each table's content uri to the column that scopes rows to one device, and
 * only the first entry of each array is read.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashMap;

public class GroupsCursorAdapter extends CursorRecyclerViewAdapter<CustomGroupViewHolder> {
    /**
     * Every table maps to device_id_fkey, including the tags table itself.
     */
    private static final HashMap<Uri, String[]> sTaggableTables = new HashMap<>();

    static {
        sTaggableTables.put(CamerasTable.CONTENT_URI, new String[] { "device_id_fkey" });
        sTaggableTables.put(HelixZonesTable.CONTENT_URI, new String[]{"device_id_fkey"});
        sTaggableTables.put(ZWaveDevicesTable.CONTENT_URI, new String[]{"device_id_fkey"});
        sTaggableTables.put(HelixScenesTable.CONTENT_URI, new String[]{"device_id_fkey"});
        sTaggableTables.put(TagsTable.CONTENT_URI, new String[]{"device_id_fkey"});
    }

    private final Context mContext;
    private final ContentResolver mResolver;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    public GroupsCursorAdapter(Context context,
                        OnItemClickListener listener,
                        OnItemLongClickListener longListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLongListener = longListener;
        mResolver = context.getContentResolver();
    }

    // Counts the items tagged with the group across all taggable tables.
    private int getGroupItemCount(String deviceId, String groupId) {
        int totalCount = 0;
        // With % on both sides, LIKE matches any row whose tags text contains the group id
        // anywhere. The pattern is bound as a parameter, not put into the SQL text.
        String tagPattern = "%" + groupId + "%";
        for (Uri tableUri : sTaggableTables.keySet()) {
            String[] taggableRefs = sTaggableTables.get(tableUri);
            Cursor cursor;
            // Cameras ignore the given device id and are scoped by a subquery on the devices table
            // filtered on suspended and program_id. The uri is compared by reference, which
            // matches because the map key is that same object.
            if (tableUri == CamerasTable.CONTENT_URI) {
                cursor = mResolver.query(tableUri,
                        new String[]{"_id"},
                        "device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096) AND tags LIKE ?",
                        new String[]{tagPattern},
                        null);
            } else {
                cursor = mResolver.query(tableUri,
                        new String[]{"_id"},
                        taggableRefs[0] + " = ? AND tags LIKE ?",
                        new String[]{deviceId, tagPattern},
                        null);
            }
            // A null cursor adds nothing. Each cursor is closed after its rows are counted, so 2
            // matching cameras plus 3 scenes give 5.
            if (cursor != null) {
                totalCount += cursor.getCount();
                cursor.close();
            }
        }
        return totalCount;
    }

    @Override
    public void onBindViewHolder(CustomGroupViewHolder viewHolder, Cursor cursor) {
        viewHolder.mGroupName.setText(cursor.getString(cursor.getColumnIndexOrThrow("tag_name")));
        // The row's _id is the value getGroupItemCount looks for inside the tags column.
        String groupName = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        // Runs one query per map entry, five here, on every bind.
        int itemCount = getGroupItemCount(deviceId, groupName);
        // The count both picks the plural form and fills in the number.
        String displayCount = mContext.getResources().getQuantityString(R.plurals.items, itemCount, itemCount);
        viewHolder.mItemCount.setText(displayCount);
    }

    @Override
    public CustomGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_group, parent, false);
        return new CustomGroupViewHolder(view, mListener, mLongListener);
    }
}
