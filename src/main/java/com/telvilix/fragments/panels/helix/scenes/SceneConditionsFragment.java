/*
 * Lists a scene's conditions and lets the user add or delete them. Loader 1 selects this device's
 * trigger rows whose ids are in the scene member list and that are flagged conditional, and feeds
 * them to a ConditionsCursorAdapter; every other loader id is passed to SceneTriggersFragment.
 * Adding, opening a row's menu and confirming a delete each stop unless the device is connected
 * and online.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.ConditionsCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixSceneTriggersTable;

public class SceneConditionsFragment extends SceneTriggersFragment {

    private static final String TAG = "SceneConditionsFragment";

    @Override
    protected void createAdapter() {
        mAdapter = new ConditionsCursorAdapter(getActivity(), mDeviceId, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // mSceneMembersList is pasted into the IN clause, so it must hold a comma-separated id
        // list; for example "4,9" gives _id IN (4,9).
        if (id == 1) {
            CursorLoader loader = new CursorLoader(getActivity(), HelixSceneTriggersTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id IN ("
                            + mSceneMembersList + ") AND conditional = 1",
                    new String[] { mDeviceId }, "_id");
            return loader;
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }
        // The row id is stored before the menu opens, so later menu handling can read which member
        // was chosen.
        mSelectedMemberId = (int) id;
        BrandablePopupMenu popup = new BrandablePopupMenu(getActivity(),
                view.findViewById(R.id.scene_member_options));
        popup.inflate(R.menu.scene_member_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == 1) {
            ((ConditionsCursorAdapter)mAdapter).swapCursor(data);
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_conditions);

        // The add button opens the member picker in conditions mode for this device and scene.
        mAddButton.setOnClickListener((View v) -> {
            if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                return;
            }
            Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("EXTRA_SCENE_ID", mSceneId);
            intent.putExtra("picker_type", "conditions");
            mStartForResult.launch(intent);
        });
    }

    @Override
    void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_condition_title);
        builder.setMessage(R.string.dialog_delete_condition_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dialog, which) -> {
                    if (isConnectedAndOnline(mDeviceId, mOnline)) {
                        deleteSceneMember();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((DialogInterface d) -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }
}
