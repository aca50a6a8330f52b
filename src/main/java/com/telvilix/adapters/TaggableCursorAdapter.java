/*
 * Shows the rows of a content cursor as checkable list entries, where each check mark shows
 * whether that item carries one tag, and tapping an entry adds or removes that tag. The item kind
 * is resolved from the adapter's URI through a static URI matcher, and it decides the fallback
 * label for rows with no name. One TagHandler is shared by every binding and every click listener.
 * Each use first reloads it with the current row's id and tags, so it must be reloaded before any
 * tag query or change.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.util.TagHandler;

public class TaggableCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private static final int CAMERA = 100;
    private static final int GROUP = 200;
    private static final int HELIX_ZONE = 300;
    private static final int SCENE = 400;
    private static final int ZWAVE_DEVICE = 500;
    /**
     * Maps the supported content paths to the kind constants above. Paths not listed give
     * NO_MATCH, and the zone path matches only when it has a trailing device id segment.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "cameras", CAMERA);
        sUriMatcher.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "helix_scenes", SCENE);
        sUriMatcher.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);
        sUriMatcher.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        sUriMatcher.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    private final Context mContext;
    private final DeviceType mDeviceType;
    private final LayoutInflater mInflater;
    private final String mTagId;
    private final Uri mUri;
    private final TagHandler mTagHandler;

    /**
     * displayId both decides the device type and becomes the handler's device id. The uri must be
     * one registered with the matcher for fallback names to appear.
     */
    public TaggableCursorAdapter(Context context, String displayId, String tagId, Uri uri) {
        mContext = context;
        mDeviceType = DeviceType.determineDeviceType(displayId);
        mInflater = LayoutInflater.from(mContext);
        mTagId = tagId;
        mUri = uri;
        mTagHandler = new TagHandler();
        mTagHandler.setDeviceId(displayId);
        mTagHandler.setItemUri(uri);
    }

    /**
     * Builds a placeholder label from the item id using a per-kind string resource. An unmatched
     * URI returns null, which leaves the row text empty.
     */
    private String getAlternateName(String id) {
        switch (sUriMatcher.match(mUri)) {
            case CAMERA:
                return mContext.getString(R.string.unknown_camera, id);
            case GROUP:
                return mContext.getString(R.string.unknown_group, id);
            case HELIX_ZONE:
                return mContext.getString(R.string.unknown_zone, id);
            case ZWAVE_DEVICE:
                return mContext.getString(R.string.unknown_device, id);
            case SCENE:
                return mContext.getString(R.string.unknown_scene, id);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        TaggableViewHolder taggableHolder = (TaggableViewHolder) holder;

        // The id and tags are kept on the holder so its click listener can reload the shared
        // handler later, after other rows have been bound over it.
        taggableHolder.mItemId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        taggableHolder.mTags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));

        // The shared handler must hold this row's id and tags before isTaggedWith is asked below.
        mTagHandler.setItemId(taggableHolder.mItemId);
        mTagHandler.setTags(taggableHolder.mTags);

        String name = cursor.getString(cursor.getColumnIndexOrThrow("item_name"));
        if (TextUtils.isEmpty(name)) {
            name = getAlternateName(taggableHolder.mItemId);
        } else {
            // Only zone rows for this one device type pass their stored name through the zone
            // token lookup; every other named row shows the raw name.
            if ((sUriMatcher.match(mUri) == HELIX_ZONE) && (mDeviceType == DeviceType.SIMON_CONNECT)) {
                name = ZoneTextToken.getZoneName(mContext, name);
            }
        }

        taggableHolder.mCheckedTextView.setText(name);
        taggableHolder.mCheckedTextView.setChecked(mTagHandler.isTaggedWith(mTagId));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform multiple-choice row layout supplies the CheckedTextView under text1 that
        // the holder looks up.
        View view = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        TaggableViewHolder taggableViewHolder = new TaggableViewHolder(view);

        return taggableViewHolder;
    }

    /**
     * It is a non-static inner class so its listener can reach the adapter's shared handler and
     * tag id.
     */
    private class TaggableViewHolder extends RecyclerView.ViewHolder {
        private final CheckedTextView mCheckedTextView;
        String mItemId;
        String mTags;

        TaggableViewHolder(View itemView) {
            super(itemView);
            mCheckedTextView = itemView.findViewById(android.R.id.text1);
            Branding.getInstance().applyBranding(mCheckedTextView);
            // The view toggles first, then the handler is reloaded with this holder's last bound
            // row, so the new checked state decides whether the tag is added or removed.
            mCheckedTextView.setOnClickListener(v -> {
                mCheckedTextView.toggle();
                mTagHandler.setItemId(mItemId);
                mTagHandler.setTags(mTags);
                if (mCheckedTextView.isChecked()) {
                    mTagHandler.addTag(mTagId);
                } else {
                    mTagHandler.removeTag(mTagId);
                }
                });
        }
    }
}
