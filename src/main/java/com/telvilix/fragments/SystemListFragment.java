/*
 * Embedded, non-dialog variant of the system picker. It keeps the parent's search box, loader
 * switching and result filtering but replaces both queries. They include program 4096 systems
 * (sorted last) and no longer exclude mDeviceId. Tapping a row opens ManageSystemActivity for that
 * system instead of notifying a listener.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.activities.ManageSystemActivity;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;

public class SystemListFragment extends SystemListDialogFragment {

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        // Without a dialog, mIsDialog stays false, so the parent never dismisses itself or resizes
        // a window.
        setShowsDialog(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        Loader<Cursor> loader;

        // Id 1 always builds the search query; the parent's onLoadFinished drops it if the search
        // text is empty.
        if (id == 0) {
            loader = new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, new String[] {
                "_id",
                "device_id",
                "name",
                "mac",
                "online",
                "program_id"
            }, "suspended = 0", null, "(program_id = 4096), name");
        } else {
            // Search terms are bound as arguments rather than concatenated into the SQL
            final String pattern = "%" + mSearchTerms + "%";
            // The "(program_id = 4096)" sort term puts those systems after all others, ordered by
            // name within each group.
            loader = new CursorLoader(getContext(), DevicesTable.CONTENT_URI, new String[] {
                "_id",
                "device_id",
                "name",
                "mac",
                "online",
                "program_id"
            },
            "suspended = 0 AND (device_id LIKE ?"
                    + " OR mac LIKE ?"
                    + " OR ip_address LIKE ?"
                    + " OR name LIKE ?)",
            new String[] {
                pattern, pattern, pattern, pattern
            },
            "(program_id = 4096), name");
        }

        return loader;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        final SystemsCursorAdapter adapter = (SystemsCursorAdapter) mAdapter;
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        final Intent intent = new Intent(getActivity(), ManageSystemActivity.class);
        // The system's name is passed along with its id, so the next screen receives both values
        // from this row.
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("system_name", name);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume rebinds the visible rows without querying again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle extras) {
        // Runs after the parent's setup so the adapter set up there shows missing pins.
        super.onViewCreated(view, extras);

        ((SystemsCursorAdapter) mAdapter).setShowMissingPins(true);
    }
}
