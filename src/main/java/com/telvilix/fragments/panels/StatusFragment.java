/*
 * Base for a two-line panel status display fed by a cursor loader on the device's row.
 * onLoadFinished combines the row's online flag with the best comm path's connection into one
 * state. On a change it fires onSocketConnected or onSocketDisconnected, then either writes the
 * display lines through processPanelStatus or shows the offline message. mOnline is updated on
 * every load, even while the view is hidden.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;

public abstract class StatusFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static boolean sInAlarm;

    protected TextView mLine1;
    protected TextView mLine2;

    protected boolean mOnline;
    protected DeviceType mDeviceType;

    /**
     * Starts as empty strings, so the first non-null line loaded counts as a change for subclasses
     * that compare against these.
     */
    protected String mPreviousLine1 = "";
    protected String mPreviousLine2 = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // For example, a row with online 1 but a disconnected best path still gives false.
        boolean online = (data != null && data.moveToFirst() && data.getInt(
                data.getColumnIndexOrThrow("online")) == 1
                        && CommPathChooser.getBestPath(mDeviceId).isConnected());

        // UI work happens only while visible, but mOnline below is updated regardless. So if the
        // panel goes offline and back online while hidden, no edge callback fires afterwards.
        if (isVisible()) {
            if (online && !mOnline) {
                onSocketConnected();
            }
            else if (!online && mOnline) {
                onSocketDisconnected();
            }
            if (online) {
                processPanelStatus(data);
            }
            else {
                showOffline();
            }
        }

        mOnline = online;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketDisconnected() {
        mLine1.setText(null);
        mLine2.setText(R.string.connecting_to_system);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLine1 = view.findViewById(R.id.line_1);
        mLine2 = view.findViewById(R.id.line_2);
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
    }

    protected void processPanelStatus(Cursor data) {
        String top = data.getString(data.getColumnIndexOrThrow("lcd_top"));
        if (TextUtils.isEmpty(top)) {
            mLine1.setText(null);
        }
        else {
            mLine1.setText(top);
        }
        String bottom = data.getString(data.getColumnIndexOrThrow("lcd_bottom"));
        if (TextUtils.isEmpty(bottom)) {
            mLine2.setText(null);
        }
        else {
            mLine2.setText(bottom);
        }
        mPreviousLine1 = top;
        mPreviousLine2 = bottom;
    }

    public void showOffline() {
        onSocketDisconnected();
        mLine1.setText(null);
        mLine2.setText(R.string.system_offline);
    }
}
