/*
 * Shows the Z-Wave node rows of one device (mDeviceId) in a swipe-to-refresh list, and acts on
 * clicks only while that device can be reached. onViewCreated first lets setDeviceListOptions
 * choose the content URI and optional type filter, then creates the click handler and starts two
 * loaders. Loader 0 feeds node rows to the DevicesCursorAdapter. Loader 1 watches the parent
 * device's "online" column and updates mOnline and the adapter's online flag. Socket connects and
 * disconnects restart loader 0, and a refresh clears stale error data before asking the best
 * communication path for the node list again.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DevicesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;

public class DevicesListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Optional pattern matched with LIKE against both generic_type and specific_type; null or
     * empty lists every node of the device.
     */
    String mDeviceFilter;
    protected Uri mUri;
    /**
     * Created in onViewCreated and released in onDestroy; item clicks and long clicks are
     * forwarded to it.
     */
    private DeviceClickHandler mClickHandler;
    /**
     * Last value loader 1 read from the device row; it stays false until that loader delivers a
     * row with online == 1.
     */
    private boolean mOnline;

    @Override
    protected void createAdapter() {
        mAdapter = new DevicesCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);
        setShowsDialog(false);

        // Restores the id written by onSaveInstanceState, so a recreated fragment queries the same
        // device.
        if (inBundle != null) {
            if (inBundle.containsKey("device_id"))
                mDeviceId = inBundle.getString("device_id");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Loader 0 is the node list; any other id gets the one-column query on the device row that
        // loader 1 uses.
        if (loaderId == 0) {
            String where;
            String[] whereArgs;

            if (TextUtils.isEmpty(mDeviceFilter)) {
                where = "device_id_fkey = ?";
                whereArgs = new String[]{mDeviceId};
            }
            else {
                where = "device_id_fkey = ? AND (generic_type LIKE ? OR specific_type LIKE ?)";
                whereArgs = new String[] {mDeviceId, mDeviceFilter, mDeviceFilter};
            }

            // Rows are sorted by friendly_name, with _id as a tiebreaker so equal names keep a
            // stable order.
            return new CursorLoader(getActivity(), mUri, null, where, whereArgs, "friendly_name, _id");
        }
        else {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new
                    String[] { "online" }, null, null, null);
        }
    }

    @Override
    public void onDestroy() {
        mClickHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // Clicks are ignored while the device is unreachable, so the handler never acts for a
        // device that cannot take commands.
        if (!isConnectedAndOnline(mDeviceId, mOnline))
            return;
        mClickHandler.handleClick(mAdapter.getItemViewType(position), id);
    }

    @Override
    public boolean onItemLongClick(View v, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId, mOnline))
            return true; // handled

        return mClickHandler.handleLongClick(v, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        if (loaderId == 0) {
            ((DevicesCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            // A finished query is what ends a refresh started by onRefresh.
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        }
        else if (loaderId == 1) {
            // A null or empty cursor counts as offline.
            mOnline = data != null && data.moveToFirst() && data.getInt(data.getColumnIndexOrThrow
                    ("online")) == 1;
            ((DevicesCursorAdapter) mAdapter).setOnline(App.isConnected() && mOnline && SharedWebSocket.getInstance()
                    .isSubscribedToDevice(mDeviceId));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            ((DevicesCursorAdapter) mAdapter).swapCursor(null);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // In demo mode, or when the device is unreachable, no node request is sent, so the spinner
        // is stopped here; nothing else would end it.
        if (isConnectedAndOnline(mDeviceId, mOnline) && !App.sDemoMode) {
            resetProblemNodes();

            ((DevicesCursorAdapter) mAdapter).forceRefresh();
            CommPathChooser.getBestPath(mDeviceId).requestZwaveNodes(mDeviceId);
        }
        else
            mSwipe.setRefreshing(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Re-runs the node query so the list is rebuilt after the socket connects.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetProblemNodes();

        // Nested scrolling is turned off while StatusFragment reports an alarm.
        getListView().setNestedScrollingEnabled(!StatusFragment.sInAlarm);
        mClickHandler = new DeviceClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, getView());
        // Must run before initLoader, because onCreateLoader reads mUri and mDeviceFilter.
        setDeviceListOptions();
        mSwipe.setEnabled(true);
        setEmptyText(R.string.no_devices);
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // We also listen for changes to the device's online column.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    /**
     * Clears error_data on this device's node rows that either have an error recorded or whose
     * state_data text contains "online":false directly followed by "sleeping":false. The match is
     * a plain substring, so other key orders or spacing in state_data are not matched.
     */
    private void resetProblemNodes() {
        ContentValues values = new ContentValues();
        values.putNull("error_data");
        getActivity().getContentResolver().update(ZWaveDevicesTable.CONTENT_URI, values,
                "device_id_fkey = ? AND (error_data IS NOT NULL OR state_data"
                + " LIKE '%\"online\":false,\"sleeping\":false%')", new String[] {mDeviceId});
    }

    /**
     * The default lists every node in ZWaveDevicesTable; subclasses can override this to change
     * the URI or set a filter.
     */
    protected void setDeviceListOptions() {
        mDeviceFilter = null;
        mUri = ZWaveDevicesTable.CONTENT_URI;
    }
}
