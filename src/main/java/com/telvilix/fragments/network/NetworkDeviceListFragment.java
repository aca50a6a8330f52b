/*
 * Lists reachable devices on the current subnet, loading them from the device content provider
 * through a CursorLoader into NetworkDevicesAdapter. It listens to the shared NetworkScanner: a
 * refresh starts a scan, the scan callbacks drive a progress snackbar with a Cancel action, and
 * while a scan runs mUpdateRunner keeps reloading the list. Tapping a row opens
 * NetworkDeviceInfoFragment for that row id, except during a scan. The scan listener and the
 * periodic reload are detached when the view or the fragment is destroyed.
 */
package com.telvilix.fragments.network;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.adapters.NetworkDevicesAdapter;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.local.lan.NetworkScanner;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;

public class NetworkDeviceListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, NetworkScanner.NetworkScanListener {
    private static final String TAG = "NetworkDeviceListFragment";

    private NetworkScanner mScanner;
    private Snackbar       mSnackbar;
    /**
     * Address prefix used to filter the list, taken from the scanner on each refresh.
     */
    private String         mIpPrefix;

    private final HandledRunnable mUpdateRunner = new HandledRunnable() {
        @Override
        public void run() {
            // Reloads the cursor and passes 5000 to executeDelayed, so the reload repeats until
            // cancel() is called.
            LoaderManager.getInstance(NetworkDeviceListFragment.this)
                    .restartLoader(0, null, NetworkDeviceListFragment.this);
            executeDelayed(5000);
        }
    };

    @Override
    protected void createAdapter() {
        mAdapter = new NetworkDevicesAdapter(getActivity(), this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a known prefix, a random UUID makes the LIKE clause match no address, so the
        // list stays empty rather than showing every device.
        if (TextUtils.isEmpty(mIpPrefix)) {
            mIpPrefix = UUID.randomUUID().toString();
        }

        // With a prefix such as "192.168.1.", this becomes ipAddress LIKE '192.168.1.%' AND
        // reachable = 1.
        String where = "ipAddress LIKE '" + mIpPrefix + "%' " +
                "AND reachable = 1";

        // The table matches the one NetworkDeviceInfoFragment reads, so the row ids in this cursor
        // mean the same thing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new CursorLoader(getActivity(), MACDevicesTable.CONTENT_URI, null, where, null,
                    "B._id");
        }

        return new CursorLoader(getActivity(), IPDevicesTable.CONTENT_URI, null, where, null,
                "_id");
    }

    @Override
    public void onDestroy() {
        // Does the same cleanup as onDestroyView, in case the fragment is destroyed while still
        // holding a view.
        mScanner.setNetworkScanListener(null);
        mUpdateRunner.cancel();
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The fragment can stay on the back stack without a view, so callbacks stop here as well.
        mScanner.setNetworkScanListener(null);
        mUpdateRunner.cancel();
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Taps are ignored while a scan is running.
        if (NetworkScanner.isScanning()) return;

        // Show a modal dialog with device information
        NetworkDeviceInfoFragment fragment = new NetworkDeviceInfoFragment();
        // The id comes from the adapter's cursor and must be set before show, because the dialog
        // queries it when its view is created.
        fragment.setRowId(id);
        fragment.show(getChildFragmentManager(), "device_info");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ((NetworkDevicesAdapter) mAdapter).swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((NetworkDevicesAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onProgressChanged(int progress) {
        // Late progress callbacks after a scan has stopped are dropped, so they cannot bring back
        // a snackbar that was dismissed.
        if (!NetworkScanner.isScanning()) return;

        // A missing snackbar is created here, for example when the view was rebuilt mid-scan;
        // otherwise only its text changes, so progress 42 shows "Scanning network... 42%".
        if (mSnackbar == null) {
            mSnackbar = StyledSnackbar.make(mSwipe, "Scanning network... " + progress + "%", Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, v -> mScanner.stopScanning());
            mSnackbar.show();
        } else {
            mSnackbar.setText("Scanning network... " + progress + "%");
        }
    }

    @Override
    public void onRefresh() {
        // If a scan is already running, only stop the refresh indicator
        if (NetworkScanner.isScanning()) {
            setRefreshing(false);
            return;
        }

        // The prefix is updated before the loader restarts, so the query filters on the subnet
        // about to be scanned.
        mIpPrefix = mScanner.getIpPrefix();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        mScanner.scanNetwork(this);
        setRefreshing(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, picking up rows changed while it was away.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onScanComplete() {
        // Stops the indicator, the periodic reloads and the progress snackbar, then runs one last
        // reload so the list holds the final results.
        mSwipe.setRefreshing(false);
        mUpdateRunner.cancel();
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        StyledSnackbar.make(mSwipe, "Scan complete.", Snackbar.LENGTH_LONG).show();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onScanStarted() {
        // Any earlier snackbar is dropped so that only one indefinite progress snackbar with
        // Cancel is shown.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        mSnackbar = StyledSnackbar.make(mSwipe, "Scanning network...", Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(android.R.string.cancel, v -> mScanner.stopScanning());
        mSnackbar.show();

        mUpdateRunner.execute();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipe.setEnabled(true);
        // Registers with the shared scanner and resumes the periodic reloads if a scan is already
        // running. onRefresh then either just clears the indicator during that scan or starts a
        // new one.
        mScanner = NetworkScanner.getInstance();
        mScanner.setNetworkScanListener(this);
        if (NetworkScanner.isScanning()) {
            mUpdateRunner.execute();
        }
        onRefresh();
    }
}
