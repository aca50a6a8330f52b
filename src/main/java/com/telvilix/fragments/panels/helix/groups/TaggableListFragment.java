package com.telvilix.fragments.panels.helix.groups;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.adapters.TaggableCursorAdapter;
import com.telvilix.fragments.CustomListFragment;

/**
 * One tab of the group editor: the items of one kind, each with a checkbox that adds it to or
 * removes it from the group (tag) mTagId. Subclasses say in setItemOptions which rows to list;
 * the rows need the columns _id (the id the tag is stored under), tags and item_name.
 */
public abstract class TaggableListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    protected String mTagId;

    protected Uri mUri;
    protected String[] mProjection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected String mSortOrder;
    protected int mEmptyTextResId;

    /**
     * Sets mUri, mProjection, mSelection, mSelectionArgs, mSortOrder and mEmptyTextResId.
     */
    protected abstract void setItemOptions();

    @Override
    protected void createAdapter() {
        mAdapter = new TaggableCursorAdapter(getActivity(), mDeviceId, mTagId, mUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString("device_id", mDeviceId);
            mTagId = savedInstanceState.getString("tag_id", mTagId);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ((TaggableCursorAdapter) mAdapter).swapCursor(data);
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((TaggableCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putString("tag_id", mTagId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter made in super needs mUri.
        setItemOptions();
        super.onViewCreated(view, savedInstanceState);
        // One column, as the rows are checkboxes.
        mLayoutManager.setSpanCount(1);
        setEmptyText(mEmptyTextResId);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }
}
