/*
 * Lists the actions attached to one scene and lets the user add or delete them. The loaders run in
 * a chain: loader 0 reads the scene's "action_ids" JSON array and turns it into a quoted id list,
 * then restarts loader 1, which queries those action rows into the cursor adapter. Loader 2 tracks
 * the device's online flag, which guards every change. Deleting either edits the content tables
 * directly in demo mode or sends a delete request over the best comm path.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ActionsCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.common.CommPathChooser;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This fragment shows a list of actions that a scene will perform.  Uses ActionsCursorAdapter.
 */
public class SceneActionsFragment extends BaseSceneMembersFragment {
    private static final String TAG = "SceneActionsFragment";

    @Override
    protected void createAdapter() {
        // The fragment is passed as the adapter's callback target.
        mAdapter = new ActionsCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public void deleteSceneMember() {
        // Demo mode rewrites the scene's id array without mSelectedMemberId and then deletes that
        // action row.
        if (App.sDemoMode) {
            ContentResolver cr = getActivity().getContentResolver();

            //retrieve array containing all action ids
            JSONArray actionArray = new JSONArray();
            // The scene row is looked up by both device id and scene id, so a scene id from
            // another device cannot match.
            Cursor c = cr.query(HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)},
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String actionsJson = c.getString(
                            c.getColumnIndexOrThrow("action_ids"));
                    if (!TextUtils.isEmpty(actionsJson)) {
                        try {
                            //remove the action id
                            JSONArray tempArray = new JSONArray(actionsJson);
                            // Every copy of the selected id is dropped, and all other ids keep
                            // their order. For example, [4,7,9] with 7 selected becomes [4,9].
                            for (int i = 0; i < tempArray.length(); i++) {
                                int actionId = tempArray.getInt(i);
                                if (actionId != mSelectedMemberId) {
                                    actionArray.put(actionId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The update runs whenever the scene row exists, even if the JSON was empty or
                    // failed to parse. In those cases the scene is written back as "[]".
                    ContentValues values = new ContentValues();
                    values.put("action_ids", actionArray.toString());
                    cr.update(HelixScenesTable.CONTENT_URI, values,
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{mDeviceId, String.valueOf(mSceneId)});
                }
                c.close();
            }

            //delete the action
            cr.delete(HelixSceneActionsTable.CONTENT_URI,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});

        } else {
            //ids of the actions to delete
            JSONArray actionArray = new JSONArray();
            // Only the selected id is sent, though the request takes an array.
            actionArray.put(mSelectedMemberId);

            CommPathChooser.getBestPath(mDeviceId)
                    .requestLocalSceneDeleteActions(mDeviceId, mSceneId, actionArray);
            // Outside demo mode the progress indicator shows while the request is handled.
            showProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads the scene's id array, and loader 1 fetches the actions in that list
        // sorted by _id. Any other id, which is 2 in onLoadFinished, reads the device's online
        // column.
        if (id == 0) {
            return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)},
                    null);
        } else if (id == 1) {
            // mSceneMembersList goes straight into the IN clause, so loader 1 must start only
            // after loader 0 has built it.
            return new CursorLoader(getActivity(), HelixSceneActionsTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND " +
                            "_id IN (" + mSceneMembersList + ")",
                    new String[]{mDeviceId}, "_id");
        }
        return new CursorLoader(getActivity(),
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[]{"online"},
                null, null, null);
    }

    @Override
    public void onItemClick(View parentView, int position, long id) {
        // Offline devices get no menu, so nothing can be edited or deleted while offline.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }
        // The list row id is kept so that the delete path knows which action to remove.
        mSelectedMemberId = (int) id;

        BrandablePopupMenu popupMenu = new BrandablePopupMenu(getActivity(),
                parentView.findViewById(R.id.scene_member_options));
        popupMenu.inflate(R.menu.scene_member_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        if (loaderId == 0) {
            if (cursor != null && cursor.moveToFirst()) {
                String actionIds = cursor.getString(
                        cursor.getColumnIndexOrThrow("action_ids"));

                try {
                    JSONArray ids = new JSONArray(actionIds);

                    // The JSON text is turned into a quoted SQL list. For example, [1,2,3] becomes
                    // "'1', '2', '3'": the brackets become quotes and each comma becomes "', '".
                    mSceneMembersList = ids.toString(); //format is [1,2,3]
                    mSceneMembersList = mSceneMembersList.replace("[", "'");
                    mSceneMembersList = mSceneMembersList.replace("]", "'");
                    mSceneMembersList = mSceneMembersList.replace(",", "', '");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure or a missing scene row leaves an empty list.
                    mSceneMembersList = "";
                }
            } else {
                mSceneMembersList = "";
            }
            //once the action ids are retrieved, load the actions
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        } else if (loaderId == 1) {
            ((ActionsCursorAdapter) mAdapter).swapCursor(cursor);
            // The list, the swipe spinner, the empty view and the options menu are all updated
            // once the actions arrive.
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
            getActivity().invalidateOptionsMenu();
        } else if (loaderId == 2) {
            if (cursor != null && cursor.moveToFirst()) {
                int online = cursor.getInt(cursor.getColumnIndexOrThrow("online"));
                mOnline = (online == 1);
            } else {
                // A missing device row counts as offline.
                mOnline = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        if (id == 1) {
            //remove reference to the cursor data
            ((ActionsCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is stopped here, because the base refresh never runs for an offline
        // device.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }

        // reset the highest scene action index before refreshing
        ContentValues resetIndex = new ContentValues();
        // The device's highest_index_scene_action is set to 0 before the base refresh runs.
        resetIndex.put("highest_index_scene_action", 0);
        ContentResolver cr = getActivity().getContentResolver();
        cr.update(HelixesTable.CONTENT_URI_NO_NOTICE, resetIndex, "device_id_fkey = ?",
                new String[]{mDeviceId});

        super.onRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_actions);

        // When resuming a wizard step with a saved action, its menu is reopened through
        // onItemClick using a bare view.
        if (mSelectedMemberId > -1 && mWizardStepResume > -1) {
            //resume launched picker activity
            onItemClick(new View(getActivity()), 0, mSelectedMemberId);
        }

        // New actions are picked in SceneMemberPickerActivity, which is given "actions" as the
        // picker type, and the result comes back through mStartForResult.
        mAddButton.setOnClickListener(v -> {
            if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                return;
            }

            Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("EXTRA_SCENE_ID", mSceneId);
            intent.putExtra("picker_type", "actions");
            mStartForResult.launch(intent);

        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_action_title)
                .setMessage(R.string.dialog_delete_action_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) -> {
                    // The online state is checked again when delete is confirmed, because it may
                    // have changed while the dialog was open.
                    if (isConnectedAndOnline(mDeviceId, mOnline)) {
                        deleteSceneMember();
                    }
                });
        AlertDialog dialog = builder.create();
        // Branding is applied once the dialog is shown, when its views exist.
        dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }
}
