/*
 * Shows notifications from a cursor loader. The view starts with the list hidden and loader 0
 * started, and each cursor it delivers is swapped into the adapter before the list appears.
 * Subclasses supply onCreateLoader and an adapter that is a BaseNotificationsCursorAdapter.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvilix.adapters.BaseNotificationsCursorAdapter;

public abstract class BaseNotificationListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment embedded in the layout rather than shown as a dialog.
        setShowsDialog(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((BaseNotificationsCursorAdapter) mAdapter).swapCursor(data);
        // The empty status is refreshed after the swap, so an empty cursor shows the empty view.
        setListShown(true);
        updateEmptyStatus();
    }

    /**
     * Swapping in null drops the adapter's reference to the old cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((BaseNotificationsCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the device id so it survives recreation.
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list stays hidden until onLoadFinished; initLoader reuses an existing loader with id
        // 0 rather than starting a new one.
        setListShown(false);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

}
