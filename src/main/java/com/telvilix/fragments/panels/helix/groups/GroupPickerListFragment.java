/*
 * Lists every tag row of mDeviceId, ordered by sort and then tag_name, through a picker adapter
 * built with the tags, item id and uri that the hosting dialog hands over. A single loader feeds
 * the adapter, and the list stays hidden until that loader first reports.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.adapters.GroupPickerCursorAdapter;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.CustomListFragment;

public class GroupPickerListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Package-private so the picker dialog in the same package can assign them directly.
     */
    String mTags;
    long mItemId;
    protected Uri mUri;

    @Override
    protected void createAdapter() {
        // mTags, mItemId and mUri are read only here, so they must be set before the adapter is
        // built.
        mAdapter = new GroupPickerCursorAdapter(getActivity(), mDeviceId, mTags, mItemId, mUri);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // A null projection returns every column of the tags table.
        return new CursorLoader(getActivity(), TagsTable.CONTENT_URI, null,
                "device_id_fkey = ?", new String[]{mDeviceId},
                "sort, tag_name");
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        ((GroupPickerCursorAdapter) mAdapter).swapCursor(cursor);
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        ((GroupPickerCursorAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        updateEmptyStatus();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_groups);
        // The list stays hidden until loader 0 reports; both onLoadFinished and onLoaderReset show
        // it again.
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
