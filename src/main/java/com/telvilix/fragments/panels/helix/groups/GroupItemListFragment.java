/*
 * Shows, for one panel device, every camera, zone, Z-Wave device, scene and subgroup whose tags
 * text contains mTagId, as one sectioned list. Loaders 0 and 1 read the device's online flag and
 * the panel's arming level and push them into the adapter and the zone click handler. Loaders 2 to
 * 6 each query one table and label their rows with a section marker column. Once all five have
 * delivered, their cursors are joined in a MergeCursor. Clicks and long clicks are routed by row
 * view type to per-kind handlers built in onViewCreated, and the options menu edits or deletes the
 * group named by mTagId and mGroupName.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.cameras.CameraClickHandler;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.fragments.panels.helix.devices.DeviceClickHandler;
import com.telvilix.fragments.panels.helix.scenes.SceneClickHandler;
import com.telvilix.fragments.panels.helix.security.ZoneClickHandler;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class GroupItemListFragment extends CustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Each section query selects a string resource id as a literal under this column name, and
     * onItemClick and onItemLongClick compare the adapter's view type against those same ids
     * (cameras, zones, devices, scenes, groups).
     */
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";

    /**
     * Executor handed to the adapter; onDestroy shuts it down so no new work is accepted once the
     * fragment is gone.
     */
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask
            .newCachedThreadPool();
    /**
     * Latest cursor per section loader id, keyed 2 to 6; the merged list is built only when all
     * five entries are present.
     */
    private final HashMap<Integer, Cursor> mCursors = new HashMap<>();
    private AlertDialog mAlert;
    /**
     * Raw online flag from loader 0, kept separately from the combined state given to the adapter
     * and used to gate clicks.
     */
    private boolean mOnline;
    /**
     * A random default matches no row's tags until setTagId is called. A saved tagId replaces it
     * in onCreate when the fragment is recreated.
     */
    protected String mTagId = UUID.randomUUID().toString();
    protected String mGroupName;
    /**
     * _id of this device's favorites tag, looked up in onViewCreated; onPrepareOptionsMenu
     * compares it with mTagId to hide the delete item on the favorites group.
     */
    private String mFavoriteTagId;

    private DeviceClickHandler mDeviceClickHandler;
    private CameraClickHandler mCameraClickHandler;
    private ZoneClickHandler mZoneClickHandler;
    protected GroupClickHandler mGroupClickHandler;
    private SceneClickHandler mSceneClickHandler;

    @Override
    protected void createAdapter() {
        // mDeviceId must already be set here, because it selects the HelixUser given to the
        // adapter right after construction.
        mAdapter = new GroupItemsCursorAdapter(getActivity(), this, this,
                mTaskExecutor, this);

        // Set helix user
        HelixUser user = HelixUser.getUser(mDeviceId);

        ((GroupItemsCursorAdapter) mAdapter).setHelixUser(user);
    }

    public GroupItemsCursorAdapter getAdapter() {

        return (GroupItemsCursorAdapter) mAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps a single column after rotation, matching the span count set in onViewCreated.
        mLayoutManager.setSpanCount(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // deviceId and groupName are restored only into empty fields, so values already given
        // through the setters win; a saved tagId always replaces the random default.
        if (savedInstanceState != null) {
            if (TextUtils.isEmpty(mDeviceId)
                    && savedInstanceState.containsKey("deviceId")) {
                mDeviceId = savedInstanceState.getString("deviceId");
            }

            if (TextUtils.isEmpty(mGroupName)
                    && savedInstanceState.containsKey("groupName")) {
                mGroupName = savedInstanceState.getString("groupName");
            }

            if (savedInstanceState.containsKey("tagId")) {
                mTagId = savedInstanceState.getString("tagId");
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader ids: 0 is the device's online flag, 1 the panel's arming level, and 2 to 6 one
        // section each.
        if (id == 0) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(
                    DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"}, null, null, null);
        } else if (id == 1) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(
                    HelixesTable.CONTENT_URI, mDeviceId),
                    new String[]{"arming_level"}, null, null, null);
        } else if (id == 2) {
            // Cameras are not filtered by mDeviceId but by belonging to a devices row with
            // suspended = 0 and program_id 4096. Like every section, the tag test is a substring
            // LIKE on the tags text, escaped with sqlEscapeString so quotes in the id cannot break
            // the statement. For example, tags "a1,b2" with mTagId "b2" gives LIKE '%b2%', which
            // matches.
            return new CursorLoader(
                    getActivity(),
                    CamerasTable.CONTENT_URI,
                    new String[]{
                            "'" + R.string.cameras + "' AS "
                                    + ITEM_TYPE_COLUMN_NAME, "_id",
                            "device_id_fkey", "serial_number",
                            "key_code", "timezone_id",
                            "hardware_id", "online",
                            "auto_update", "name",
                            "sleep_mode",
                            "update_available",
                            "sdcard_status",
                            "detect_enabled",
                            "detect_sensitivity",
                            "detect_area"},
                    "device_id_fkey IN (SELECT device_id FROM devices"
                            + " WHERE suspended = 0 AND program_id = 4096)"
                            + " AND tags LIKE "
                            + DatabaseUtils.sqlEscapeString("%" + mTagId + "%"), null,
                    "name");
        } else if (id == 3) {
            // Zones come from a per-device URI, so only the tag test is needed in the selection;
            // rows are sorted by name.
            return new CursorLoader(getActivity(), Uri.withAppendedPath(
                    HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId),
                    new String[]{"'" + R.string.zones + "' AS "
                            + ITEM_TYPE_COLUMN_NAME, "*"}, "tags"
                    + " LIKE " + DatabaseUtils.sqlEscapeString("%" + mTagId + "%"), null,
                    "name");
        } else if (id == 4) {
            // Z-Wave devices are bound to this panel through the ? argument and sorted by
            // friendly_name.
            return new CursorLoader(getActivity(),
                    ZWaveDevicesTable.CONTENT_URI, new String[]{
                    "'" + R.string.devices + "' AS "
                            + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND tags LIKE "
                            + DatabaseUtils.sqlEscapeString("%" + mTagId + "%"),
                    new String[]{mDeviceId},
                    "friendly_name");
        } else if (id == 5) {
            // Scenes for this panel, sorted by scene_name.
            return new CursorLoader(getActivity(),
                    HelixScenesTable.CONTENT_URI, new String[]{
                    "'" + R.string.scenes + "' AS "
                            + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND tags LIKE "
                            + DatabaseUtils.sqlEscapeString("%" + mTagId + "%"),
                    new String[]{mDeviceId},
                    "scene_name");
        } else {
            // Any id other than 0 to 5 lands here; in practice id 6 lists subgroups, meaning tags
            // rows whose own tags contain mTagId, sorted by tag_name.
            return new CursorLoader(getActivity(), TagsTable.CONTENT_URI,
                    new String[]{
                            "'" + R.string.groups + "' AS "
                                    + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND tags LIKE "
                            + DatabaseUtils.sqlEscapeString("%" + mTagId + "%"),
                    new String[]{mDeviceId},
                    "tag_name");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_popup_menu, menu);
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();

        // Dismissing here keeps the confirm dialog from outliving the fragment's window.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mCameraClickHandler != null) {
            mCameraClickHandler.destroy();
        }

        if (mDeviceClickHandler != null) {
            mDeviceClickHandler.destroy();
        }

        if (mSceneClickHandler != null) {
            mSceneClickHandler.destroy();
        }

        if (mZoneClickHandler != null) {
            mZoneClickHandler.destroy();
        }

        if (mGroupClickHandler != null) {
            mGroupClickHandler.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // Clicks do nothing unless the app is connected and the device is online, using the flag
        // from loader 0.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }

        GroupItemsCursorAdapter adapter = (GroupItemsCursorAdapter) mAdapter;
        Cursor cursor = adapter.getCursor();
        // The adapter position is used directly as the merged cursor row; the incoming id argument
        // is replaced by that row's _id.
        cursor.moveToPosition(position);
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int cursorChildType = adapter.getItemViewType(position);
        // Groups pass their _id and tag_name as strings and scenes pass the long id. Every other
        // type (cameras, zones, devices) goes to the device handler, with a view type taken from
        // the adapter's devices adapter.
        if (cursorChildType == R.string.groups) {
            String groupId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String groupName = cursor.getString(cursor.getColumnIndexOrThrow("tag_name"));
            mGroupClickHandler.handleClick(groupId, groupName);
        } else if (cursorChildType == R.string.scenes) {
            mSceneClickHandler.handleClick(id);
        } else {
            cursorChildType = adapter.getDevicesAdapter().getItemViewType(position);
            mDeviceClickHandler.handleClick(cursorChildType, id);
        }
    }

    @Override
    public boolean onItemLongClick(View v, int position, long id) {
        // While offline the long press is reported as handled without any action.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return true;
        }

        GroupItemsCursorAdapter adapter = (GroupItemsCursorAdapter) mAdapter;
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int cursorChildType = adapter.getItemViewType(position);
        if (cursorChildType == R.string.cameras) {
            mCameraClickHandler.handleLongClick(v, id);
            return true;
        } else if (cursorChildType == R.string.devices) {
            return mDeviceClickHandler.handleLongClick(v, id);
        } else if (cursorChildType == R.string.groups) {
            // Users who are not master users fall back to the plain click path instead of the
            // group's long-press handling.
            boolean isMasterUser = HelixUser.getUser(mDeviceId).isMasterUser();
            if (!isMasterUser){
                onItemClick(v, position, id);
                return true;
            }
            // The row's group id and name are stored on the handler before handleLongClick is
            // called.
            mGroupClickHandler.setSelectedGroupId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            mGroupClickHandler.setSelectedGroupName(cursor.getString(cursor.getColumnIndexOrThrow("tag_name")));
            return mGroupClickHandler.handleLongClick(v);
        } else if (cursorChildType == R.string.scenes) {
            return mSceneClickHandler.handleLongClick(v, id);
        } else if (cursorChildType == R.string.zones) {
            // Chime mode is read synchronously from the panel row on each zone long press and
            // stays false when the row is missing or the query returns null.
            boolean chimeModeEnabled = false;
            Cursor cursor1 = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[]{"chime_mode_enabled"}, null, null, null);
            if (cursor1 != null) {
                if (cursor1.moveToFirst()) {
                    chimeModeEnabled = cursor1.getInt(cursor1.getColumnIndexOrThrow("chime_mode_enabled")) == 1;
                }
                cursor1.close();
            }
            // Zones are passed by zone_index, not by _id.
            long zoneIndex = cursor.getLong(cursor.getColumnIndexOrThrow("zone_index"));
            mZoneClickHandler.handleLongClick(chimeModeEnabled, v, zoneIndex);
            return true;
        }

        // A view type that matches no branch is reported as not handled.
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        // The adapter and zone handler see online only when the flag is 1, the app is connected
        // and the shared socket is subscribed to this device; a missing row counts as offline.
        if (id == 0) {
            if (cursor != null && cursor.moveToFirst()) {
                int online = cursor.getInt(cursor.getColumnIndexOrThrow("online"));
                mOnline = (online == 1);
                boolean state = App.isConnected() && mOnline
                        && SharedWebSocket.getInstance().isSubscribedToDevice(
                        mDeviceId);

                ((GroupItemsCursorAdapter) mAdapter).setOnline(state);
                mZoneClickHandler.setOnline(state);
            } else {
                ((GroupItemsCursorAdapter) mAdapter).setOnline(false);
                mZoneClickHandler.setOnline(false);
            }
        } else if (id == 1) {
            // The arming level is pushed only when a row exists; otherwise the handler keeps its
            // previous level.
            if (cursor != null && cursor.moveToFirst()) {
                final ArmingLevel armingLevel = ArmingLevel
                        .getFromValue(cursor.getInt(cursor
                                .getColumnIndexOrThrow("arming_level")));
                mZoneClickHandler.setArmingLevel(armingLevel);
            }
        } else {
            // Load the cursor into the adapter
            if (cursor != null && !cursor.isClosed()) {
                mCursors.put(id, cursor);
            } else {
                mCursors.remove(id);
            }

            // Until all five sections have arrived the list shows nothing rather than a partial
            // list. For example, after loaders 2, 3 and 4 finish, the size is 3 and the cursor is
            // null; once 5 and 6 finish, the size is 5 and the MergeCursor is built in the fixed
            // order cameras, zones, devices, scenes, groups.
            if (mCursors.size() < 5) {
                ((GroupItemsCursorAdapter) mAdapter).swapCursor(null);
            } else {
                Cursor[] cursors = {mCursors.get(2), mCursors.get(3),
                        mCursors.get(4), mCursors.get(5),
                        mCursors.get(6)};
                ((GroupItemsCursorAdapter) mAdapter).swapCursor(new MergeCursor(
                        cursors));
            }

            // Both branches refresh the empty view and stop the swipe spinner.
            updateEmptyStatus();
            setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only section loaders clear state. Resetting any one of them closes and drops all stored
        // section cursors and empties the list, so the next merge again needs all five.
        if (loader.getId() > 1) {
            // Release the cursors
            for (Cursor cursor : mCursors.values()) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            mCursors.clear();
            ((GroupItemsCursorAdapter) mAdapter).swapCursor(null);

            updateEmptyStatus();
            setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions work on the group this list shows, so its id and name are copied onto the
        // handler before dispatch.
        mGroupClickHandler.setSelectedGroupId(mTagId);
        mGroupClickHandler.setSelectedGroupName(mGroupName);
        final int id = item.getItemId();
        // Delete goes through a confirm dialog, other items go to the group handler, and anything
        // left falls through to the superclass.
        if (id == R.id.delete_group) {
            showDeleteConfirmDialog();
            return true;
        } else if (mGroupClickHandler.onMenuItemClick(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean groupsEnabled = getResources().getBoolean(R.bool.show_groups);
        // Rename is always hidden. Modify needs the show_groups flag plus security, home
        // automation or cameras. Delete also needs a non-favorites group and security or home
        // automation; cameras alone do not enable it.
        boolean editItem = !mTagId.equals(mFavoriteTagId);
        boolean securityEnabled = Features.getInstance().showSecurity(mDeviceId);
        boolean homeAutomationEnabled = Features.getInstance().showHomeAutomation(mDeviceId);
        boolean camerasEnable = Features.getInstance().showCameras();

        menu.findItem(R.id.rename_group).setVisible(false);
        menu.findItem(R.id.modify_group).setVisible(groupsEnabled &&
                (securityEnabled || homeAutomationEnabled || camerasEnable));
        menu.findItem(R.id.delete_group).setVisible(editItem && groupsEnabled &&
                (securityEnabled || homeAutomationEnabled));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Clears the static camera caches, then forces an adapter refresh and restarts all five
        // section loaders.
        CameraViewHolder.sClipsChecked.clear();
        CameraViewHolder.sLiveCaptureTimes.clear();
        ((GroupItemsCursorAdapter) mAdapter).forceRefresh();
        startLoaders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Section loaders are restarted on every resume rather than reused, and the menu is
        // invalidated so onPrepareOptionsMenu runs again.
        startLoaders();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read back in onCreate.
        outState.putString("deviceId", mDeviceId);
        outState.putString("groupName", mGroupName);
        outState.putString("tagId", mTagId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // A socket state change alters the online state computed from loader 0, so loaders 0 and 1
        // are restarted along with the sections; onSocketDisconnected does the same.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        startLoaders();
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        startLoaders();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager.setSpanCount(1);

        // The favorites tag is found by this device's tag whose name equals the favorites string
        // resource. If there is no match, a fresh random UUID stays in mFavoriteTagId, so the
        // delete item is not hidden on that ground.
        Cursor cursor = getActivity().getContentResolver().query(TagsTable.CONTENT_URI,
                new String[]{"_id"},
                "device_id_fkey = ? AND tag_name = ?",
                new String[]{mDeviceId, getString(R.string.favorites)}, null);
        mFavoriteTagId = UUID.randomUUID().toString();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mFavoriteTagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }

        mCameraClickHandler = new CameraClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);
        mGroupClickHandler = new GroupClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);
        mDeviceClickHandler = new DeviceClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);
        mZoneClickHandler = new ZoneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);
        mSceneClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);

        RecyclerSectionItemDecoration sectionItemDecoration =
                new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                        false, (GroupItemsCursorAdapter) mAdapter);

        RecyclerView recyclerView = getListView();
        recyclerView.addItemDecoration(sectionItemDecoration);
        // Nested scrolling is turned off while StatusFragment.sInAlarm is set.
        recyclerView.setNestedScrollingEnabled(!StatusFragment.sInAlarm);

        mSwipe.setEnabled(true);

        // Loaders 0 and 1 start only after the click handlers above exist, because their results
        // call into mZoneClickHandler.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

    public void showDeleteConfirmDialog() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(R.string.dialog_delete_group_title);
        alertBuilder.setMessage(R.string.dialog_delete_group_msg);

        alertBuilder.setNegativeButton(android.R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dialogInterface, i) -> {
                    // Deletes the group this list shows, then finishes the hosting activity.
                    mGroupClickHandler.handleDeleteGroup(mTagId);
                    getActivity().finish();
                });

        mAlert = alertBuilder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void startLoaders() {
        // restartLoader, unlike initLoader, runs each section query again with the current mTagId.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        LoaderManager.getInstance(this).restartLoader(4, null, this);
        LoaderManager.getInstance(this).restartLoader(5, null, this);
        LoaderManager.getInstance(this).restartLoader(6, null, this);
    }
}
