/*
 * Base for per-device panel screens. newInstance maps the device type derived from the id to a
 * concrete subclass, falls back to UnsupportedPanelFragment, and stores the id and channel name.
 * These fields and the alarm flag survive recreation through onSaveInstanceState and onCreate.
 * onViewCreated starts loader 0, which queries the device row by id, and onLoadFinished turns that
 * row's online column into mOnline. Back presses, loader reset and socket events do nothing here,
 * so subclasses override them as needed.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.OnBackPressedListener;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.fragments.panels.concord.ConcordPanelFragment;
import com.telvilix.fragments.panels.dsc.DscPanelFragment;
import com.telvilix.fragments.panels.helix.BatFirePanelFragment;
import com.telvilix.fragments.panels.helix.dashboard.DashboardFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.fragments.panels.networx.NetworxPanelFragment;
import com.telvilix.fragments.panels.usig.UsigPanelFragment;

public abstract class PanelFragment extends SocketAwareFragment implements OnBackPressedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = PanelFragment.class.getSimpleName();

    protected String mDeviceId;

    protected FragmentManager mFragMan;
    protected boolean mInAlarm;
    protected boolean mOnline;
    protected String mChannelName;

    /**
     * A null type and any type without a case both give UnsupportedPanelFragment. SIMON_CONNECT,
     * BAT_CONNECT and CONNECT_PLUS all share DashboardFragment.
     */
    public static PanelFragment newInstance(String deviceId) {
        DeviceType type = DeviceType.determineDeviceType(deviceId);
        PanelFragment fragment;
        if (type == null) {
            fragment = new UnsupportedPanelFragment();
        }
        else {
            switch (type) {
                case DSC:
                    fragment = new DscPanelFragment();
                    break;
                case NETWORX:
                    fragment = new NetworxPanelFragment();
                    break;
                case CONCORD:
                    fragment = new ConcordPanelFragment();
                    break;
                case BAT_FIRE:
                    fragment = new BatFirePanelFragment();
                    break;
                case SIMON_CONNECT:
                case BAT_CONNECT:
                case CONNECT_PLUS:
                    fragment = new DashboardFragment();
                    break;
                case HONEYWELL:
                    fragment = new HoneywellPanelFragment();
                    break;
                case USIG:
                    fragment = new UsigPanelFragment();
                    break;
                default:
                    fragment = new UnsupportedPanelFragment();
            }
        }
        // The fields are assigned directly rather than through an arguments bundle, so the
        // saved-state handling below is what carries them across recreation.
        fragment.mDeviceId = deviceId;
        // The channel name stays null when the device type cannot be determined.
        fragment.mChannelName = type != null ? type.getChannelName() : null;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is restored only if it was saved, otherwise the value set by newInstance is
        // kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("channel_name")) {
                mChannelName = savedInstanceState.getString("channel_name");
            }
            if (savedInstanceState.containsKey("in_alarm")) {
                mInAlarm = savedInstanceState.getBoolean("in_alarm");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The device row is addressed by appending the device id as the last path segment of the
        // devices content URI.
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_panel, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Online only when the cursor is non-null, has a first row and its online column equals 1.
        // An empty result or any other value reads as offline.
        mOnline = data != null && data.moveToFirst() && data.getInt(
                data.getColumnIndexOrThrow("online")) == 1;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putString("channel_name", mChannelName);
        outState.putBoolean("in_alarm", mInAlarm);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // do nothing
    }

    @Override
    protected void onSocketDisconnected() {
        // do nothing
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragMan = getChildFragmentManager();
        // initLoader reuses an existing loader with id 0 when the view is recreated instead of
        // starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
