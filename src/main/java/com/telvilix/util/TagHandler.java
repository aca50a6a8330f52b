/*
 * Keeps one item's tags as a JSON array string and writes changes back through the app's content
 * resolver. A caller sets the item URI, which also picks the id column. The caller then sets the
 * item id and, for most URIs, the device id, and seeds the current tags with setTags. addTag and
 * removeTag build a new array from mTags and pass it to updateTags. mTags is replaced only when
 * that update reports at least one changed row, so the in-memory copy follows what was written.
 */
package com.telvilix.util;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;

import org.json.JSONArray;
import org.json.JSONException;

public class TagHandler {
    /**
     * Maps each supported content path under the one authority to a code. Any other URI matches
     * NO_MATCH, which leaves the id column unset and makes updateTags do nothing. The zone path
     * takes one extra segment after deviceId/.
     */
    private static final UriMatcher VALID_ITEM_URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CAMERA = 100;
    private static final int SCENE = 400;
    private static final int HELIX_ZONE = 300;
    private static final int ZWAVE_DEVICE = 500;
    private static final int GROUP = 200;

    static {
        VALID_ITEM_URIS.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "cameras", CAMERA);
        VALID_ITEM_URIS.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "helix_scenes", SCENE);
        VALID_ITEM_URIS.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "helix_zones/deviceId/*", HELIX_ZONE);
        VALID_ITEM_URIS.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "zwave_devices", ZWAVE_DEVICE);
        VALID_ITEM_URIS.addURI("com.safehomesecurityinc.android.SYSTEM_CONTENT", "tags", GROUP);
    }

    private String mItemId;
    /**
     * mTags starts as an empty JSON array, so add and remove can parse it before setTags is ever
     * called.
     */
    private String mTags = "[]", mDeviceId, mItemIdColumnName;
    private Uri mItemUri;

    /**
     * Appends without checking for an existing entry, so adding the same tag twice stores it
     * twice. If mTags fails to parse, the error is printed and nothing is written.
     */
    public void addTag(String tag) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(mTags);
            jsonArray.put(tag);
            updateTags(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findIdColumnName() {
        // When no case matches, mItemIdColumnName keeps its earlier value, which is null on first
        // use.
        switch (VALID_ITEM_URIS.match(mItemUri)) {
            case CAMERA: {
                mItemIdColumnName = "_id";
                break;
            }
            case SCENE: {
                mItemIdColumnName = "alt_id";
                break;
            }
            case HELIX_ZONE: {
                mItemIdColumnName = "zone_index";
                break;
            }
            case ZWAVE_DEVICE: {
                mItemIdColumnName = "_id";
                break;
            }
            case GROUP: {
                mItemIdColumnName = "_id";
                break;
            }
        }
    }

    public String getTags() {
        return mTags;
    }

    public boolean isTaggedWith(String tag) {
        // Matches the tag text as a substring of the raw JSON string rather than against parsed
        // entries. An empty tag or empty mTags gives false.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(mTags)) {
            return mTags.contains(tag);
        }
        return false;
    }

    public void removeTag(String tag) {
        JSONArray oldJSONArray, newJSONArray;
        try {
            oldJSONArray = new JSONArray(mTags);
            newJSONArray = new JSONArray();
            // Copies every entry except those equal to the tag, so all duplicates go in one call.
            // A null tag copies everything.
            for (int i = 0; i < oldJSONArray.length(); i++) {
                String t = oldJSONArray.getString(i);
                if (!t.equals(tag)) {
                    newJSONArray.put(t);
                }
            }
            updateTags(newJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setItemUri(Uri itemUri) {
        // The column lookup must come after the assignment, since it matches on mItemUri.
        mItemUri = itemUri;
        findIdColumnName();
    }

    public void setTags(String tags) {
        // Empty input and text not wrapped in brackets are ignored, leaving the previous value.
        // Only leading and trailing whitespace is trimmed before the check.
        if (TextUtils.isEmpty(tags)) {
            return;
        }
        tags = tags.trim();
        if (tags.startsWith("[") && tags.endsWith("]"))
            mTags = tags;
    }

    private void updateTags(JSONArray newTags) {
        // Without a known URI and id column there is no row to address, so the write is skipped
        // and mTags stays unchanged.
        if (TextUtils.isEmpty(mItemIdColumnName) || mItemUri == null) {
            return;
        }
        String where;
        String[] whereArgs;
        int matchCode = VALID_ITEM_URIS.match(mItemUri);
        switch (matchCode) {
            case CAMERA:
            case HELIX_ZONE: {
                where = mItemIdColumnName + " = ?";
                whereArgs = new String[]{mItemId};
                break;
            }
            case GROUP: {
                // Prefix match on the item id
                where = "device_id_fkey = ? AND " + mItemIdColumnName + " LIKE ?";
                // The trailing % turns the id into a LIKE prefix. For item id 12 this matches 12,
                // 120 and 12a within the given device.
                whereArgs = new String[]{mDeviceId, mItemId + "%"};
                break;
            }
            default: {
                where = "device_id_fkey = ? AND " + mItemIdColumnName + " = ?";
                whereArgs = new String[]{mDeviceId, mItemId};
                break;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("tags", newTags.toString());
        // The tags column gets the array's compact JSON text, and update returns the number of
        // rows changed.
        int updated = App.getInstance().getContentResolver().update(mItemUri, cv, where, whereArgs);
        // With zero rows updated, mTags keeps the old list, so a failed add or remove leaves
        // getTags unchanged.
        if (updated > 0) {
            mTags = newTags.toString();
        }
    }
}
