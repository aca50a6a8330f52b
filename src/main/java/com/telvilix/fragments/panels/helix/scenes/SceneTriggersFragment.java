/*
 * Lists the triggers of one scene and lets the user add, delete or change them. Loading is
 * chained: loader 0 reads the scene's trigger_ids and turns them into a quoted id list in
 * mSceneMembersList. Loader 1 then fills the adapter with the non-condition triggers in that list,
 * and its result restarts loader 3 to check whether any listed trigger is conditional. Loader 2
 * tracks the online state, which gates the menu, refresh, add and delete actions. Deleting either
 * edits local tables in demo mode or sends a request to the device and refreshes after a delay.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.TriggersCursorAdapter;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneTriggersFragment extends BaseSceneMembersFragment {

    private static final String TAG = "SceneTriggersFragment";

    /**
     * True when loader 3 found at least one conditional trigger among this scene's members. It
     * controls the two conditional menu items and the adapter's condition display.
     */
    private boolean mHasConditions;


    @Override
    protected void createAdapter() {
        mAdapter = new TriggersCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public void deleteSceneMember() {
        // In demo mode, the scene's trigger_ids array is rewritten without the selected id, and
        // then the trigger row itself is deleted.
        if (App.sDemoMode) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            Cursor cursor = contentResolver.query(HelixScenesTable.CONTENT_URI,
                    new String[] {"trigger_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {mDeviceId, String.valueOf(mSceneId)},
                    null);
            if (cursor != null) {
                // For example, trigger_ids "[3,5,8]" with mSelectedMemberId 5 is written back as
                // "[3,8]". An empty column is written back as "[]".
                JSONArray updatedTriggers = new JSONArray();
                if (cursor.moveToFirst()) {
                    String triggerIdString = cursor.getString(cursor.getColumnIndexOrThrow("trigger_ids"));
                    if (!TextUtils.isEmpty(triggerIdString)) {
                        try {
                            JSONArray sceneTriggers = new JSONArray(triggerIdString);
                            int trigger;
                            for (int i = 0; i < sceneTriggers.length(); i++) {
                                trigger = sceneTriggers.getInt(i);
                                if (trigger != mSelectedMemberId) {
                                    updatedTriggers.put(trigger);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("trigger_ids", updatedTriggers.toString());
                    contentResolver.update(HelixScenesTable.CONTENT_URI,
                            contentValues,
                            "device_id_fkey = ? AND _id = ?",
                            new String[] {mDeviceId, String.valueOf(mSceneId)});
                }
                cursor.close();
            }

            // This delete runs whether or not the scene row was found.
            contentResolver.delete(HelixSceneTriggersTable.CONTENT_URI,
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {mDeviceId, String.valueOf(mSelectedMemberId)});
        } else {
            // The request takes an array of ids, but here it always holds just the one selected
            // trigger.
            JSONArray triggerIds = new JSONArray();
            triggerIds.put(mSelectedMemberId);

            CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteTriggers(mDeviceId,
                    mSceneId,
                    triggerIds);
            // No reply is awaited. The list reloads through onRefresh after a fixed three-second
            // delay, with progress shown in the meantime.
            new HandledRunnable() {
                @Override
                public void run() {
                    SceneTriggersFragment.this.onRefresh();
                }
            }.executeDelayed(3000L);

            showProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads only the scene's trigger_ids. Its result supplies the id list that
        // loaders 1 and 3 put into their selections.
        if (id == 0) { // get list of trigger ids for this scene
            return new CursorLoader(getActivity(),
                    HelixScenesTable.CONTENT_URI,
                    new String[] {"trigger_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {mDeviceId, String.valueOf(mSceneId)},
                    null);
        } else if (id == 1) { // now get the scene members themselves, sorted by ignore_conditions, then by id
            // mSceneMembersList is spliced directly into the IN clause, so loader 1 must be
            // restarted whenever that list changes.
            return new CursorLoader(getActivity(),
                    HelixSceneTriggersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND " +
                        "_id IN (" + mSceneMembersList + ") AND " +
                        "not_trigger = 0", // prevents condition from showing up in both lists
                    new String[] {mDeviceId},
                    "ignore_conditions DESC, _id");
        } else if (id == 2) {
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] {"online"},
                    null, null, null);
        } else { // check if we have any condition scene triggers
            // Any id other than 0, 1 or 2 reaches this branch, but only id 3 is ever started.
            // "LIMIT 1" rides on the sort order because only the existence of one conditional row
            // matters.
            return new CursorLoader(getActivity(),
                    HelixSceneTriggersTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND " +
                        "_id IN (" + mSceneMembersList + ") AND " +
                        "conditional = 1",
                    new String[]{mDeviceId},
                    "_id LIMIT 1");
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }

        // The row id is the trigger's _id. It is kept for the delete dialog and the menu actions,
        // which this fragment handles as the menu listener.
        mSelectedMemberId = (int)id;
        SceneMemberViewHolder viewHolder = (SceneMemberViewHolder)view.getTag();

        BrandablePopupMenu menu = new BrandablePopupMenu(getActivity(), view.findViewById(R.id.scene_member_options));
        menu.inflate(R.menu.scene_member_menu);
        Menu menuHint = menu.getMenu();
        // The two items appear only when the scene has conditions, and only the one opposite to
        // the row's current state is shown. A view without a SceneMemberViewHolder tag, like the
        // bare View from onViewCreated, hides both.
        menuHint.findItem(R.id.make_conditional).setVisible(
                (viewHolder != null) && viewHolder.mUnconditional && mHasConditions);
        menuHint.findItem(R.id.make_unconditional).setVisible(
                (viewHolder != null) && !viewHolder.mUnconditional && mHasConditions);
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        if (id == 0) {
            if ((cursor != null) && cursor.moveToFirst()) {
                String triggerIdString =
                        cursor.getString(cursor.getColumnIndexOrThrow("trigger_ids"));
                try {
                    // Re-serialising normalises the stored JSON before the text replacements. An
                    // empty array "[]" becomes "''", so the IN clause matches no row.
                    mSceneMembersList = new JSONArray(triggerIdString).toString();
                    // turns [1,2,3] into '1', '2', '3'
                    mSceneMembersList = mSceneMembersList.replace("[", "'");
                    mSceneMembersList = mSceneMembersList.replace("]", "'");
                    mSceneMembersList = mSceneMembersList.replace(",", "', '");
                } catch (JSONException e) {
                    e.printStackTrace();
                    mSceneMembersList = "";
                }
            } else {
                mSceneMembersList = "";
            }

            // Loader 1 is restarted, not initialised, so its selection is rebuilt from the new
            // mSceneMembersList.
            LoaderManager.getInstance(this).restartLoader(1, null, this);

        } else if (id == 1) {

            ((TriggersCursorAdapter) mAdapter).swapCursor(cursor);

            // The loaded list ends any pending swipe refresh and updates the empty-state view.
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();

            // check whether to enable conditions
            LoaderManager.getInstance(this).restartLoader(3, null, this);
        } else if (id == 2) {
            // The device counts as online only when the row exists and online equals 1. A missing
            // row means offline.
            mOnline = (cursor != null) &&
                    cursor.moveToFirst() &&
                    (cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
        } else if (id == 3) {
            // Because of LIMIT 1, the count is either 0 or 1.
            boolean hasConditionScene = (cursor != null) && (cursor.getCount() != 0);
            // When the state has not changed, the adapter is left alone, avoiding a full redraw on
            // every reload.
            if (mHasConditions == hasConditionScene) {
                return;
            }
            mHasConditions = hasConditionScene;
            ((TriggersCursorAdapter) mAdapter).setHasConditions(hasConditionScene);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 1's cursor is held by the adapter, so only that cursor is released when its
        // loader resets.
        if (loader.getId() == 1) {
            ((TriggersCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped and nothing else happens.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }

        // reset triggers on panel to force download
        ContentValues values = new ContentValues();
        values.put("highest_index_scene_trigger", 0);
        getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE,
                values,
                "device_id_fkey = ?",
                new String[] {mDeviceId});

        // The counter reset is written before the base refresh runs.
        super.onRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both loaders restart on every start, so the list and the online state are re-read
        // whenever the fragment becomes visible again.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        // need to track panel online status
        LoaderManager.getInstance(this).restartLoader(2, null, this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_triggers);

        // On wizard resume, the menu for the saved member is reopened with a bare View. With no
        // view holder tag, both conditional items stay hidden.
        if ((mSelectedMemberId > -1) && (mWizardStepResume > -1)) {
            View dummyView = new View(getActivity());
            onItemClick(dummyView, 0, mSelectedMemberId);
        }

        // Adding is blocked while the device is offline. Otherwise the shared picker activity
        // opens in trigger mode for this device and scene.
        mAddButton.setOnClickListener(v -> {
            if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                return;
            }

            final Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("EXTRA_SCENE_ID", mSceneId);
            intent.putExtra("picker_type", "triggers");

            mStartForResult.launch(intent);
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_trigger_title);
        builder.setMessage(R.string.dialog_delete_trigger_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dlg, which) -> {
                    // Online state is checked again at confirm time, because it can change while
                    // the dialog is open.
                    if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                        return;
                    }

                    deleteSceneMember();
                });
        AlertDialog dialog = builder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        dialog.setOnShowListener(dlg -> {
            Branding.getInstance().applyBranding(dialog);
        });
        dialog.show();
    }

}
