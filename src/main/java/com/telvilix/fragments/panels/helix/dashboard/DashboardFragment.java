/*
 * Panel dashboard that makes sure a favorites tag row exists for the device and embeds a favorites
 * list fragment. It keeps that list's online flag in step with the connection. Both socket events
 * restart loader 0, and every finished load recomputes the flag.
 */
package com.telvilix.fragments.panels.helix.dashboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;
import com.telvilix.network.remote.SharedWebSocket;

import java.util.UUID;

public class DashboardFragment extends PanelFragment {

    private GroupItemListFragment mFavorites;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle state) {
        return li.inflate(R.layout.fragment_helix_dashboard, parent, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> l, Cursor cursor) {
        super.onLoadFinished(l, cursor);
        if (mFavorites != null) {
            // Online requires all three conditions: the app is connected, mOnline is set and the
            // socket is subscribed to this device. For example, a connected, subscribed socket
            // with mOnline false still shows the list as offline.
            boolean onval = App.isConnected() && mOnline && SharedWebSocket.getInstance().isSubscribedToDevice(mDeviceId);
            mFavorites.getAdapter().setOnline(onval);
        }
    }

    @Override
    protected void onSocketConnected() {
        // Restarting the loader makes onLoadFinished run again, which refreshes the favorites
        // online flag.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onSocketDisconnected() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);

        // Every view creation inserts a favorites tag row for this device. The row has a new
        // random UUID as _id, the localized favorites name and sort 0. DashboardItemListFragment
        // later finds this tag by device id and the same name.
        ContentValues values = new ContentValues();
        values.put("_id", UUID.randomUUID().toString());
        values.put("device_id_fkey", mDeviceId);
        values.put("tag_name", getString(R.string.favorites));
        values.put("sort", 0);
        getActivity().getContentResolver().insert(TagsTable.CONTENT_URI, values);

        // Reuses a fragment already in the favorites container, for example after recreation. A
        // new one is created and installed only when none is found.
        mFavorites = (GroupItemListFragment) mFragMan.findFragmentById(R.id.favorites);
        if (mFavorites == null) {
            // add the favorites fragment
            mFavorites = new DashboardItemListFragment();
            mFavorites.setDeviceId(mDeviceId);
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // though the change may then be lost on restore. The options menu is rebuilt
            // afterwards.
            mFragMan.beginTransaction().replace(R.id.favorites, mFavorites).commitAllowingStateLoss();
            getActivity().invalidateOptionsMenu();
        }
    }
}
