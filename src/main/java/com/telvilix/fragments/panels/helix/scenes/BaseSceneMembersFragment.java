package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

/**
 * Base of a scene's member lists (triggers, conditions, actions). A tap on a member opens the
 * scene_member_menu; the add button opens SceneMemberPickerActivity through mStartForResult.
 * Subclasses supply the loaders, the adapter and the delete.
 */
public abstract class BaseSceneMembersFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener {

    protected int mSceneId = -1;
    protected boolean mOnline;
    /**
     * Id of the member whose menu was opened, -1 for none.
     */
    protected int mSelectedMemberId = -1;
    /**
     * The ids of the scene's members as a quoted list for an IN clause, e.g. '4', '9'.
     */
    protected String mSceneMembersList = "";
    protected int mWizardStepResume = -1;
    /**
     * The list layout's add button. CustomListFragment keeps its own reference private.
     */
    protected Button mAddButton;

    /**
     * A member added in the picker reaches the list when the panel reports the scene again, so the
     * progress shows until then.
     */
    protected final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    showProgress();
                }
            });

    public abstract void deleteSceneMember();

    abstract void showDeleteConfirmDialog();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString("device_id", mDeviceId);
            mSceneId = savedInstanceState.getInt("scene_id", mSceneId);
            mSelectedMemberId = savedInstanceState.getInt("selected_member_id", -1);
            mWizardStepResume = savedInstanceState.getInt("wizard_step_resume", -1);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter's cursor is released by the subclasses.
    }

    /**
     * Delete opens the confirmation; the conditional items change whether a trigger obeys the
     * scene's conditions (ignore_conditions).
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.delete) {
            showDeleteConfirmDialog();
            return true;
        } else if (id == R.id.make_conditional || id == R.id.make_unconditional) {
            if (!isConnectedAndOnline(mDeviceId, mOnline)) {
                return true;
            }
            boolean ignoreConditions = (id == R.id.make_unconditional);
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("ignore_conditions", ignoreConditions);
                getActivity().getContentResolver().update(HelixSceneTriggersTable.CONTENT_URI, values,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{mDeviceId, String.valueOf(mSelectedMemberId)});
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestModifySceneTriggerFlags(mDeviceId, mSceneId,
                        mSelectedMemberId, ignoreConditions);
                showProgress();
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the panel for its highest indexes; a changed trigger or action count makes it send the
     * scenes again. Subclasses zero their stored index first.
     */
    @Override
    public void onRefresh() {
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            mSwipe.setRefreshing(false);
            return;
        }
        showProgress();
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);
    }

    /**
     * Each time the list shows, it is read again from the scene's id list (loader 0, which starts
     * loader 1), and loader 2 tracks whether the panel is online.
     */
    @Override
    public void onStart() {
        super.onStart();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);
        outState.putInt("selected_member_id", mSelectedMemberId);
        outState.putInt("wizard_step_resume", mWizardStepResume);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAddButton = view.findViewById(R.id.addButton);
        setSupportsAdding(true);
        setSwipeEnabled(true);
        setListShown(false);

        getListView().addItemDecoration(new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false, (RecyclerSectionItemDecoration.SectionCallback) mAdapter));
    }

    public void setSceneId(int sceneId) {
        mSceneId = sceneId;
    }

    /**
     * Shows the refresh spinner; the subclass's member loader hides it when the list is read.
     */
    public void showProgress() {
        mSwipe.setRefreshing(true);
    }

    /**
     * The add button stays shown with members listed too, so more can be added.
     */
    @Override
    protected void updateEmptyStatus(boolean maybeDisplayShowcase) {
        super.updateEmptyStatus(maybeDisplayShowcase);

        View view = getView();
        if (view != null) {
            view.findViewById(R.id.addButton_wrapper).setVisibility(View.VISIBLE);
        }
    }
}
