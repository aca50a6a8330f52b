/*
 * Shows one device's security zones in a swipe-to-refresh list fed by three cursor loaders. Loader
 * 0 reads the zone rows, limited to the types in mZoneFilter when that is set. Loader 1 reads the
 * chime flag and arming level, and loader 2 reads the online flag; both push their values into the
 * ZoneClickHandler and make the adapter redraw. A refresh clears the stored bypass requests and
 * highest zone index for this device, then asks the chosen communication path for the highest used
 * indices. A failed-bypass broadcast for this device shows a message and refreshes again.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ZonesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.widgets.StyledSnackbar;

public class ZonesListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private boolean mChimesEnabled;
    private ZoneClickHandler mClickHandler;
    private ContentResolver mResolver;
    private boolean mOnline;
    /**
     * Zone type values bound as selection arguments for loader 0; when null or empty, loader 0
     * returns every zone of the device.
     */
    String[] mZoneFilter;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * fragment is started.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent received)
        {
            String action = received.getAction();
            String deviceId = received.getStringExtra("EXTRA_DEVICE_ID");

            if (TextUtils.isEmpty(action) || TextUtils.isEmpty(deviceId)) {
                return;
            }

            // The intent filter matches only the action, so failures reported for other devices
            // are dropped here.
            if (!deviceId.equals(mDeviceId)) {
                return;
            }

            if (action.equals("ACTION_ZONE_BYPASS_FAILED")) {

                StyledSnackbar.make(getListView(), R.string.zone_bypass_failed, Snackbar.LENGTH_LONG).show();
                // Re-requests zone data; when offline, disconnected or in demo mode this only
                // stops the refresh indicator.
                onRefresh();
            }
        }
    };

    @Override
    protected void createAdapter()
    {
        mAdapter = new ZonesCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
        // Restores the id written by onSaveInstanceState under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {

            mDeviceId = savedInstanceState.getString("device_id");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        if (id == 0) {

            String selection = null;
            StringBuilder builder = new StringBuilder();
            String[] selectionArgs = null;

            // Example: a filter of two types builds "device_type = ? OR device_type = ?", and each
            // ? binds one array element in order.
            if (mZoneFilter != null && mZoneFilter.length > 0) {

                // We are filtering by zone type

                for (int i = 0; i < mZoneFilter.length; i++) {

                    if (i > 0) {
                        builder.append(" OR ");
                    }

                    builder.append("device_type = ?");
                }
                selection = builder.toString();
                selectionArgs = mZoneFilter;
            }

            Uri contentUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            // Sorted by name, then by zone_index for zones that share a name.
            return new CursorLoader(getActivity(), contentUri, null, selection, selectionArgs,
                    "name, zone_index");

        } else if (id == 1) {

            String[] projection = new String[] { "chime_mode_enabled", "arming_level" };
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), projection,
                    null, null, null);

        } else {
            // Reached for any id other than 0 and 1; onViewCreated starts only id 2 here.
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] { "online" }, null, null, null);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
        // Returning true consumes the long press so no plain click follows.
        mClickHandler.handleLongClick(mChimesEnabled, view, id);
        return true;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
    {
        int id = loader.getId();

        if (id == 0) {

            // Zone cursor
            ((ZonesCursorAdapter)mAdapter).swapCursor(data);

            // The list was hidden in onViewCreated until this first zone cursor arrives.
            setListShown(true);

            updateEmptyStatus();
            setRefreshing(false);
        } else if (id == 1) {

            // Settings cursor
            if (data != null && data.moveToFirst()) {

                // getColumnIndexOrThrow throws if the column is missing from loader 1's
                // projection.
                int armingLevel = data.getInt(data.getColumnIndexOrThrow("arming_level"));
                mClickHandler.setArmingLevel(ArmingLevel.getFromValue(armingLevel));
                mAdapter.notifyDataSetChanged();

                mChimesEnabled = data.getInt(data.getColumnIndexOrThrow("chime_mode_enabled")) == 1;
                // Rebuilds the options menu so it can reflect the new chime flag.
                getActivity().invalidateOptionsMenu();
            }
        } else if (id == 2) {

            // Device status cursor
            if (data != null && data.moveToFirst()) {
                mOnline = data.getInt(data.getColumnIndexOrThrow("online")) == 1;
            } else {
                // A missing device row counts as offline, which also turns off refreshing in
                // onRefresh.
                mOnline = false;
            }

            mClickHandler.setOnline(mOnline);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Only the zone cursor is held by the adapter, so only it needs releasing.
        if (loader.getId() == 0) {
            ((ZonesCursorAdapter) mAdapter).swapCursor(null);
        }

        setRefreshing(false);
    }

    @Override
    protected void onSocketConnected()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSocketDisconnected()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh()
    {
        // Nothing is requested while offline, disconnected or in demo mode; the indicator is
        // cleared so the swipe does not keep spinning.
        if (!isConnectedAndOnline(mDeviceId, mOnline) || App.sDemoMode) {
            setRefreshing(false);
            return;
        }

        // Reset everything and re-request
        ContentValues zoneValues = new ContentValues();
        // Only this device's zone rows have desired_bypassed reset to -1.
        zoneValues.put("desired_bypassed", -1);
        // Both rows are cleared before the request goes out, so stale values are gone before any
        // reply can write new ones.
        mResolver.update(HelixZonesTable.CONTENT_URI_NO_NOTICE, zoneValues, "device_id_fkey = ?",
                new String[]{mDeviceId});

        ContentValues helixValues = new ContentValues();
        helixValues.put("highest_index_zone", 0);
        mResolver.update(HelixesTable.CONTENT_URI_NO_NOTICE, helixValues, "device_id_fkey = ?",
                new String[]{mDeviceId});

        // Stays on until loader 0 delivers a cursor or is reset, since both paths clear it.
        setRefreshing(true);
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter("ACTION_ZONE_BYPASS_FAILED");
        mBroadcastMan.registerReceiver(mReceiver, filter);
        // Runs the matching socket callback once so the list matches the connection state at
        // start; both callbacks only redraw the adapter.
        if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }
    }

    @Override
    public void onStop()
    {
        mClickHandler.destroy();
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        mResolver = getActivity().getContentResolver();
        // The handler is bound to mDeviceId, so the id must be set or restored before the view is
        // created.
        mClickHandler = new ZoneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);

        // Runs before the loaders start, so a filter set in this hook applies to loader 0's
        // selection.
        setZoneTypeFilter();

        mSwipe.setEnabled(true);
        setListShown(false);

        // Ids 0, 1 and 2 must match the branches in onCreateLoader and onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    /**
     * Overridable hook; this version only sets the empty-list text and leaves mZoneFilter unset.
     */
    protected void setZoneTypeFilter()
    {
        setEmptyText(R.string.no_security_zones);
    }
}
