/*
 * Lets subclasses show whether the shared web socket is connected and subscribed to the device in
 * mDeviceId. onResume reads the socket state directly and calls onSocketConnected or
 * onSocketDisconnected. Between onStart and onStop a local broadcast receiver forwards disconnect
 * events, and subscribe events for the matching device, to the same two callbacks. mBroadcastMan
 * is only assigned in onViewCreated, so a subclass that overrides onViewCreated must call this
 * version before onStart runs, or registering the receiver fails.
 */
package com.telvilix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.widgets.StyledSnackbar;

public abstract class SocketAwareFragment extends DialogFragment {
    private static final String TAG = "SocketAwareFragment";
    /**
     * Null until onViewCreated runs; onStart and onStop use it without a null check.
     */
    protected LocalBroadcastManager mBroadcastMan;

    /**
     * Compared case-insensitively with the device id carried by subscribe broadcasts; while it is
     * null or empty, subscribe broadcasts are ignored.
     */
    protected String mDeviceId;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is hidden are dropped; onResume re-reads
            // the socket state, so nothing is lost once it is shown again.
            if (!SocketAwareFragment.this.isVisible()) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("ACTION_SOCKET_DISCONNECTED")) {
                    SocketAwareFragment.this.onSocketDisconnected();
                } else if (action.equals("ACTION_SOCKET_SUBSCRIBED")) {
                    final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                    // Both ids must be non-empty; a subscribe event for any device with no id set
                    // here is ignored.
                    if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(mDeviceId)) {
                        return;
                    }

                    // A broadcast for "ABC123" matches a fragment holding "abc123", because the
                    // comparison ignores case.
                    if (mDeviceId.equalsIgnoreCase(deviceId)) {
                        SocketAwareFragment.this.onSocketConnected();
                    }
                }
        }
    };

    protected abstract void onSocketConnected();

    protected abstract void onSocketDisconnected();

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Checks in order: app connection together with the socket subscription to mDeviceId, then the
     * caller's online flag. Only the first failing check shows its snackbar, and the method
     * returns true only when every check passes.
     */
    protected boolean isConnectedAndOnline(String deviceId, boolean online) {
        if (!App.isConnected() || !SharedWebSocket.getInstance().isSubscribedToDevice(mDeviceId)) {
            StyledSnackbar.make(getView(), R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
                    .show();
            return false;
        } else if (!online) {
            StyledSnackbar.make(getView(), R.string.system_offline, Snackbar.LENGTH_LONG)
                    .show();
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disconnected is reported unless the socket is connected and also subscribed to this
        // fragment's device.
        SharedWebSocket webSocket = SharedWebSocket.getInstance();
        if (webSocket.isConnected() && webSocket.isSubscribedToDevice(mDeviceId)) {
            SocketAwareFragment.this.onSocketConnected();
        } else {
            SocketAwareFragment.this.onSocketDisconnected();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SOCKET_DISCONNECTED");
        filter.addAction("ACTION_SOCKET_SUBSCRIBED");

        // Registration here is paired with unregistration in onStop, so events are delivered only
        // while the fragment is started.
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetched here so the manager is ready before onStart registers the receiver.
        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());
    }

    /**
     * Should be set before onResume, because the resume check and the broadcast matching both read
     * this value.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
