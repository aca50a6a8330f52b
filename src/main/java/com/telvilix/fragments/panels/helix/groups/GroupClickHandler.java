/*
 * Manages one device's groups (tags). The constructor looks up the id of the device's favorites
 * tag once. A tap opens the group's item list. A long press shows a popup whose choices lead to
 * rename, modify or delete. Callers must set the selected group id and name before the long press,
 * because the menu, rename, modify and delete all read those fields. Adds and renames are written
 * through the ContentResolver from dialog buttons. Deletion runs on this class's own thread pool
 * and strips the tag id from zones, Z-Wave devices, scenes, other groups and cameras.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.TagHandler;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handles Group curation and member viewing/adding
 */
public class GroupClickHandler implements PopupMenu.OnMenuItemClickListener {
    private final Context mContext;
    private final String mDeviceId;
    /**
     * Holds only the most recently created dialog; each show method overwrites it, so destroy
     * dismisses just that one.
     */
    private AlertDialog mAlert;
    /**
     * Set through setSelectedGroupId before handleLongClick; a null value makes the equals call
     * there throw.
     */
    private String mSelectedGroupId;
    /**
     * Rename pre-fills its input from this and then replaces it with the cleaned new name, so a
     * later rename or modify title sees the latest name.
     */
    private String mSelectedGroupName;
    /**
     * Compared with the selected group id to decide whether rename and delete are offered.
     */
    private String mFavoriteTagId;
    private final FragmentManager mFragMan;
    private final ContentResolver mResolver;
    /**
     * Runs group deletion off the calling thread; destroy shuts it down, which lets queued
     * deletions finish but accepts no new ones.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    GroupClickHandler(Context ctx, FragmentManager fragMan, String deviceId) {
        mContext = ctx;
        mDeviceId = deviceId;
        mFragMan = fragMan;
        mResolver = mContext.getContentResolver();

        // Runs synchronously on the constructing thread and matches the favorites row by its
        // localized name string.
        Cursor tagCursor = mResolver.query(TagsTable.CONTENT_URI, new String[] { "_id" },
                "device_id_fkey = ? AND tag_name = ?",
                new String[] { deviceId, ctx.getString(R.string.favorites) }, null);
        // A fresh random id is the fallback, so when no favorites row exists it should match no
        // group id and every group shows rename and delete.
        mFavoriteTagId = UUID.randomUUID().toString();
        if (tagCursor != null) {
            if (tagCursor.moveToFirst()) {
                // If several rows match, the first one returned wins.
                mFavoriteTagId = tagCursor.getString(tagCursor.getColumnIndexOrThrow("_id"));
            }

            // Closed whether or not a row was found.
            tagCursor.close();
        }
    }

    public void destroy() {
        mTaskExecutor.shutdown();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    public void handleClick(String tagId, String groupName) {
        // The list activity gets the device id, tag id and group name under these extra keys.
        final Intent iv = new Intent(mContext, GroupItemListActivity.class);
        iv.putExtra("extra_device_id", mDeviceId);
        iv.putExtra("extra_tag_id", tagId);
        iv.putExtra("tag_name", groupName);
        mContext.startActivity(iv);
    }

    public void handleDeleteGroup(final String tagId) {
        mTaskExecutor.execute(() -> {
            TagHandler tagHandler = new TagHandler();
            tagHandler.setDeviceId(mDeviceId);
            // Substring pattern for LIKE: tag id "abc" becomes "%abc%", so a row matches if its
            // tags text contains the id anywhere.
            final String tagPattern = "%" + tagId + "%";

            //Group table
            mResolver.delete(Uri.withAppendedPath(TagsTable.CONTENT_URI, tagId), null, null);

            //Zones in the HelixZones table
            // Zones are queried through a per-device URI rather than a device_id_fkey condition.
            Uri deviceZonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            // The same per-device URI is both queried and handed to TagHandler as the item URI for
            // the zone rows.
            tagHandler.setItemUri(deviceZonesUri);
            Cursor queryResult = mResolver.query(deviceZonesUri,
                    new String[] { "zone_index", "tags" },
                    "tags LIKE ?", new String[] { tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        // Zones are identified by zone_index rather than _id.
                        long zoneIndex = queryResult.getLong(queryResult.getColumnIndexOrThrow("zone_index"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        // The TagHandler is reused across rows, so the item id and tags must be
                        // set before removeTag on every row.
                        tagHandler.setItemId(String.valueOf(zoneIndex));
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }

            //Switches in ZWaveDevices table
            tagHandler.setItemUri(ZWaveDevicesTable.CONTENT_URI);
            // Z-Wave rows are limited to this device and identified by _id.
            queryResult = mResolver.query(
                    ZWaveDevicesTable.CONTENT_URI,
                    new String[] { "_id", "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        long switchId = queryResult.getLong(queryResult.getColumnIndexOrThrow("_id"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        tagHandler.setItemId(String.valueOf(switchId));
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }

            //Buttons/macros in the HelixScenes table
            tagHandler.setItemUri(HelixScenesTable.CONTENT_URI);
            // Scene rows are identified by alt_id, not _id.
            queryResult = mResolver.query(
                    HelixScenesTable.CONTENT_URI,
                    new String[] { "alt_id", "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        long sceneId = queryResult.getLong(queryResult.getColumnIndexOrThrow("alt_id"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        tagHandler.setItemId(String.valueOf(sceneId));
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }

            //Second pass over the HelixScenes table
            tagHandler.setItemUri(HelixScenesTable.CONTENT_URI);
            // Repeats the scene query, so rows whose tags still contain the pattern after the
            // first pass are processed again.
            queryResult = mResolver.query(
                    HelixScenesTable.CONTENT_URI,
                    new String[] { "alt_id", "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        long sceneId = queryResult.getLong(queryResult.getColumnIndexOrThrow("alt_id"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        tagHandler.setItemId(String.valueOf(sceneId));
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }

            //Groups in the Tags table
            tagHandler.setItemUri(TagsTable.CONTENT_URI);
            // Groups can carry tags too, so other groups that reference the deleted one have it
            // removed here; _id is read as a string because group ids are UUID strings.
            queryResult = mResolver.query(TagsTable.CONTENT_URI,
                    new String[] { "_id", "tags" },
                    "device_id_fkey = ? AND tags LIKE ?",
                    new String[] { mDeviceId, tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        String groupId = queryResult.getString(queryResult.getColumnIndexOrThrow("_id"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        tagHandler.setItemId(groupId);
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }

            //Cameras in the Cameras table
            tagHandler.setItemUri(CamerasTable.CONTENT_URI);
            // Cameras are selected through a devices subquery (not suspended, fixed program_id)
            // rather than by mDeviceId, so the match covers every device the subquery returns and
            // only the pattern is bound.
            queryResult = mResolver.query(
                    CamerasTable.CONTENT_URI,
                    new String[] { "_id", "tags" },
                    "device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096) AND tags LIKE ?",
                    new String[] { tagPattern }, null);
            if (queryResult != null) {
                if (queryResult.moveToFirst()) {
                    do {
                        long switchId = queryResult.getLong(queryResult.getColumnIndexOrThrow("_id"));
                        String tags = queryResult.getString(queryResult.getColumnIndexOrThrow("tags"));
                        tagHandler.setItemId(String.valueOf(switchId));
                        tagHandler.setTags(tags);
                        tagHandler.removeTag(tagId);
                    } while (queryResult.moveToNext());
                }
                queryResult.close();
            }
        });
    }

    public boolean handleLongClick(View view) {
        // The popup anchors to the group_name view inside the long-pressed row, so the row layout
        // must contain that id.
        final BrandablePopupMenu popup = new BrandablePopupMenu(mContext, view.findViewById(R.id.group_name));
        popup.inflate(R.menu.group_popup_menu);
        popup.setOnMenuItemClickListener(this);

        // The favorites group keeps modify but hides rename and delete.
        final boolean isCustomGroup = !mSelectedGroupId.equals(mFavoriteTagId);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.rename_group).setVisible(isCustomGroup);
        menu.findItem(R.id.delete_group).setVisible(isCustomGroup);
        popup.show();

        // Returning true consumes the long click.
        return true;
    }

    public void modifyGroup() {
        // Member editing is handed to TaggableDialogFragment with the device, the selected tag id
        // and the group name as its title.
        final TaggableDialogFragment editDialog = new TaggableDialogFragment();
        editDialog.setDeviceId(mDeviceId);
        editDialog.setTagId(mSelectedGroupId);
        editDialog.setTitle(mSelectedGroupName);
        editDialog.show(mFragMan, "modify_group");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.rename_group) {
            showRenameDialog();
            return true;
        }

        if (itemId == R.id.modify_group) {
            modifyGroup();
            return true;
        }

        if (itemId == R.id.delete_group) {
            showDeleteConfirmDialog();
            return true;
        }

        // Unrecognized ids return false so the popup does not treat them as handled.
        return false;
    }

    public void setSelectedGroupId(String groupId) {
        mSelectedGroupId = groupId;
    }

    public void setSelectedGroupName(String name) {
        mSelectedGroupName = name;
    }

    /**
     * Show the dialog where the user can add a new group
     */
    void showAddDialog() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // The view is inflated without a parent because the dialog builder attaches it.
        View textInputDialog = inflater.inflate(R.layout.dialog_group_input, null);

        final EditText inputBox = textInputDialog.findViewById(R.id.text_input_box);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(textInputDialog);
        builder.setTitle(R.string.dialog_add_group_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The text is read when OK is pressed; an empty or blank name just lets the dialog
            // close with nothing written.
            final String newGroupName = inputBox.getText().toString();
            if (TextUtils.isEmpty(newGroupName)) {
                return;
            }

            //Make sure group name is not all WhiteSpaces. isEmpty checks zero length [null].
            if (TextUtils.isEmpty(newGroupName.trim())) {
                return;
            }

            // Cleaning strips quotes and the characters < > ^ %, e.g. '  Den "2" <x>% ' trims to
            // 'Den "2" <x>%' and ends as 'Den 2 x'.
            String groupNameCleaned = newGroupName.trim().replace("\"", "");
            groupNameCleaned = groupNameCleaned.replace("<", "");
            groupNameCleaned = groupNameCleaned.replace(">", "");
            groupNameCleaned = groupNameCleaned.replace("^", "");
            groupNameCleaned = groupNameCleaned.replace("%", "");

            //Create the Tag
            final String groupId = UUID.randomUUID().toString();
            // The new row gets a random UUID id and this device's key; names are not checked for
            // duplicates, so two groups may share one.
            final ContentValues newTagValues = new ContentValues();
            newTagValues.put("device_id_fkey", mDeviceId);
            newTagValues.put("_id", groupId);
            newTagValues.put("tag_name", groupNameCleaned);

            // The insert runs synchronously on the thread that handles the button click.
            mResolver.insert(TagsTable.CONTENT_URI, newTagValues);
        });

        mAlert = builder.create();
        // Branding is applied from the show listener, once the dialog's views exist.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    public void showDeleteConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_delete_group_title);
        builder.setMessage(R.string.dialog_delete_group_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        // mSelectedGroupId is read when the confirm button is pressed, not when the dialog is
        // built.
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dialog, which) -> handleDeleteGroup(mSelectedGroupId));

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showRenameDialog() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View textInputDialog = inflater.inflate(R.layout.dialog_group_input, null);

        final EditText inputBox = textInputDialog.findViewById(R.id.text_input_box);
        // With no stored name the box starts empty.
        if (!TextUtils.isEmpty(mSelectedGroupName)) {
            inputBox.setText(mSelectedGroupName);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(textInputDialog);
        builder.setTitle(R.string.dialog_rename_group_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            final String newGroupName = inputBox.getText().toString();
            if (TextUtils.isEmpty(newGroupName)) {
                return;
            }

            //Make sure group name is not all WhiteSpaces. isEmpty checks zero length [null].
            if (TextUtils.isEmpty(newGroupName.trim())) {
                return;
            }

            // If the name has not changed, do nothing.
            if (!TextUtils.isEmpty(mSelectedGroupName) && newGroupName.trim().equals(mSelectedGroupName)) {
                return;
            }

            // The field is updated before the write so later dialogs use the new name even though
            // the update is not checked.
            mSelectedGroupName = newGroupName.trim().replace("\"", "");
            mSelectedGroupName = mSelectedGroupName.replace("<", "");
            mSelectedGroupName = mSelectedGroupName.replace(">", "");
            mSelectedGroupName = mSelectedGroupName.replace("^", "");
            mSelectedGroupName = mSelectedGroupName.replace("%", "");
            final ContentValues newTagName = new ContentValues();
            newTagName.put("tag_name", mSelectedGroupName);

            // The update is addressed by appending the group id to the URI, with no selection
            // clause.
            mResolver.update(Uri.withAppendedPath(TagsTable.CONTENT_URI, mSelectedGroupId), newTagName, null, null);
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }
}
