/*
 * Narrows the shared zones list to zones needing attention. It replaces only the query of loader 0
 * with a selection that keeps a zone if any one of its bypass, trouble, open, alarm, tamper or
 * protesting flags equals 1. Every other loader id falls through to the parent.
 */
package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;

/**
 * Fragment that shows only zones needing attention (bypassed, with troubles, protesting or alarms)
 */
public class AttentionListFragment extends ZonesListFragment {

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads this device's zones through the device-specific zone URI, sorted by name;
        // a zone with, say, only low_battery_trouble = 1 matches.
        if (id == 0) {
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);

            return new CursorLoader(getActivity(),
                    uri,
                    null,
                    "bypassed = 1 OR general_trouble = 1 OR low_battery_trouble = 1 OR " +
                            "sensor_eol_trouble = 1 OR sensor_malfunction_trouble = 1 OR " +
                            "supervisory_trouble = 1  OR open = 1 OR alarm = 1 OR " +
                            "momentary_open = 1 OR tamper = 1 OR protesting = 1",
                    mZoneFilter,
                    "name");
        }

        // Any other loader id keeps the parent's query unchanged.
        return super.onCreateLoader(id, args);
    }

    @Override
    protected void setZoneTypeFilter() {
        // Only the empty-list text is set here; mZoneFilter is left untouched, so loader 0
        // receives whatever value it already holds.
        setEmptyText(R.string.no_attention);
    }
}
