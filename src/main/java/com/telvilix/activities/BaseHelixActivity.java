/*
 * While started, runs the Z-Wave add, remove and replace requests that arrive as local broadcasts,
 * and tracks one operation at a time in mZwaveState and mZwaveDeviceId. The operation's progress
 * shows in an indefinite snackbar. A complete, failed or canceled broadcast for the same device
 * ends it and leaves a brief message. Because the receiver is registered in onStart and
 * unregistered in onStop, broadcasts sent while the screen is stopped are not seen. The app bar
 * helpers look up the security frame, the collapsing layout, the toolbar and the tabs by id on
 * each call, and skip whichever view the current layout lacks.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.widgets.StyledSnackbar;

/**
 * Host of the Helix screens: a collapsing app bar that can hold the security status frame, and
 * tabs for the pager fragments. Subclasses set mAppBar (and keep mIsAppBarFullyExpanded) after
 * setContentView; the frame, the collapsing layout and the tabs are looked up by id.
 * <p>
 * While started it runs the Z-Wave add, remove and replace requests that the device screens
 * broadcast, and follows the panel's progress of those and of network learning.
 */
public abstract class BaseHelixActivity extends BaseActivity {

    /**
     * Every helper null-checks it, so a subclass that never sets it only loses the expand and
     * background steps.
     */
    protected AppBarLayout mAppBar;
    /**
     * Only read here, through isAppBarFullyExpanded; MainActivity keeps it current from the app
     * bar's offset listener.
     */
    protected boolean mIsAppBarFullyExpanded;
    /**
     * The system the screen belongs to; MainActivity sets it to null while it lists the systems.
     */
    protected String mDeviceId;

    /**
     * Values stored in mZwaveState and returned by getZwaveState, so callers can tell which
     * operation is running.
     */
    private static final int ZWAVE_ADD = 0;
    private static final int ZWAVE_REMOVE = 1;
    private static final int ZWAVE_REPLACE = 2;
    private static final int ZWAVE_LEARN = 3;

    /**
     * The Z-Wave operation running on the panel (add, remove, replace or learn); -1 while idle.
     */
    protected int mZwaveState = -1;

    /**
     * Device of the running operation; waiting, progress and end broadcasts for any other device
     * id are ignored.
     */
    private String mZwaveDeviceId;
    /**
     * The one status snackbar on screen, held so it can be dismissed before a new status replaces
     * it or when the screen stops.
     */
    private Snackbar mZwaveSnackbar;

    /**
     * Registered only between onStart and onStop.
     */
    private final BroadcastReceiver mZwaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            // A device id is required because endZwave and showZwaveStatus call deviceId.equals,
            // and each broadcast is matched to the running operation by it.
            if (TextUtils.isEmpty(action) || TextUtils.isEmpty(deviceId) || isFinishing()) {
                return;
            }

            // For the three request actions, startZwave runs before the request goes out, so the
            // state is already set when the panel's first waiting or progress broadcast for that
            // device arrives.
            switch (action) {
                case "ACTION_ZWAVE_ADD_NODE":
                    startZwave(ZWAVE_ADD, deviceId);
                    CommPathChooser.getBestPath(deviceId).requestZwaveAddDevice(deviceId);
                    break;
                case "ACTION_ZWAVE_REMOVE_NODE":
                    startZwave(ZWAVE_REMOVE, deviceId);
                    CommPathChooser.getBestPath(deviceId).requestZwaveRemoveDevice(deviceId);
                    break;
                case "ACTION_ZWAVE_REPLACE_NODE":
                    startZwave(ZWAVE_REPLACE, deviceId);
                    CommPathChooser.getBestPath(deviceId).requestZwaveReplaceFailedNode(deviceId,
                            intent.getIntExtra("EXTRA_NODE_ID", 0));
                    break;
                case "ACTION_ZWAVE_LEARN_CLASSIC":
                case "ACTION_ZWAVE_LEARN_NWI":
                case "ACTION_ZWAVE_LEARN_NWE":
                    // The sender has already asked the panel to learn.
                    startZwave(ZWAVE_LEARN, deviceId);
                    break;
                // Only the waiting states get a Cancel action; once the panel reports progress,
                // the snackbar offers none.
                case "ACTION_ZWAVE_WAITING":
                case "ACTION_ZWAVE_WAITING_S2_DSK":
                    showZwaveStatus(deviceId, R.string.zwave_waiting, true);
                    break;
                case "ACTION_ZWAVE_IN_PROG":
                case "ACTION_ZWAVE_IN_PROG_S2_DSK":
                case "ACTION_ZWAVE_IN_PROG_S2_LEARN":
                case "ACTION_ZWAVE_IN_PROG_S0_WARN":
                    showZwaveStatus(deviceId, R.string.zwave_in_progress, false);
                    break;
                // Each of the three ends shows its own message but clears the same state.
                case "ACTION_ZWAVE_COMPLETE":
                    endZwave(deviceId, R.string.zwave_complete);
                    break;
                case "ACTION_ZWAVE_FAILED":
                    endZwave(deviceId, R.string.zwave_failed);
                    break;
                case "ACTION_ZWAVE_CANCELED":
                    endZwave(deviceId, R.string.zwave_canceled);
                    break;
            }
        }
    };

    /**
     * Ends only the operation of the same device. A second end broadcast finds mZwaveState already
     * -1 and changes nothing, so the message is shown once.
     */
    private void endZwave(String deviceId, int messageId) {
        if (mZwaveState == -1 || !deviceId.equals(mZwaveDeviceId)) {
            return;
        }
        mZwaveState = -1;
        mZwaveDeviceId = null;
        dismissZwaveSnackbar();
        StyledSnackbar.make(findViewById(android.R.id.content), messageId, Snackbar.LENGTH_LONG).show();
        // Rebuilds the options menu so items that depend on getZwaveState reflect the idle state.
        invalidateOptionsMenu();
    }

    private void dismissZwaveSnackbar() {
        if (mZwaveSnackbar != null) {
            mZwaveSnackbar.dismiss();
            mZwaveSnackbar = null;
        }
    }

    /**
     * While the panel waits for the device, the operation can be cancelled from the snackbar.
     */
    private void showZwaveStatus(String deviceId, int messageId, boolean cancelable) {
        // Returns with nothing running or for another device, so startZwave must set the state and
        // id before calling it.
        if (mZwaveState == -1 || !deviceId.equals(mZwaveDeviceId)) {
            return;
        }
        // Dismisses the previous status first, so waiting and progress messages never stack.
        dismissZwaveSnackbar();
        mZwaveSnackbar = StyledSnackbar.make(findViewById(android.R.id.content), messageId,
                Snackbar.LENGTH_INDEFINITE);
        if (cancelable) {
            // A tap dismisses the snackbar, as Snackbar actions do, and asks the panel to cancel;
            // the state stays set until a canceled, failed or complete broadcast ends it.
            mZwaveSnackbar.setAction(android.R.string.cancel, v ->
                    CommPathChooser.getBestPath(deviceId).requestZwaveCancelOperation(deviceId));
        }
        mZwaveSnackbar.show();
    }

    /**
     * A new start overwrites the state and device of any running operation without showing an end
     * message for it.
     */
    private void startZwave(int state, String deviceId) {
        mZwaveState = state;
        mZwaveDeviceId = deviceId;
        // Every start shows "waiting" with Cancel at once; for example, ACTION_ZWAVE_ADD_NODE for
        // device "A" sets ZWAVE_ADD and "A", then shows that snackbar.
        showZwaveStatus(deviceId, R.string.zwave_waiting, true);
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing()) {
            return;
        }

        // Lists each action handled in onReceive; an action missing here would never reach the
        // receiver.
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_ZWAVE_ADD_NODE", "ACTION_ZWAVE_REMOVE_NODE",
                "ACTION_ZWAVE_REPLACE_NODE", "ACTION_ZWAVE_LEARN_CLASSIC", "ACTION_ZWAVE_LEARN_NWI",
                "ACTION_ZWAVE_LEARN_NWE", "ACTION_ZWAVE_WAITING", "ACTION_ZWAVE_WAITING_S2_DSK",
                "ACTION_ZWAVE_IN_PROG", "ACTION_ZWAVE_IN_PROG_S2_DSK", "ACTION_ZWAVE_IN_PROG_S2_LEARN",
                "ACTION_ZWAVE_IN_PROG_S0_WARN", "ACTION_ZWAVE_COMPLETE", "ACTION_ZWAVE_FAILED",
                "ACTION_ZWAVE_CANCELED"}) {
            filter.addAction(action);
        }
        // Registered on every start and balanced by the unregister in onStop.
        mBroadcastMan.registerReceiver(mZwaveReceiver, filter);
    }

    @Override
    protected void onStop() {
        // mZwaveState is kept, so after a restart getZwaveState still reports the operation, but
        // the snackbar is only shown again by the next status broadcast.
        mBroadcastMan.unregisterReceiver(mZwaveReceiver);
        dismissZwaveSnackbar();
        super.onStop();
    }

    /**
     * Null when the layout has no tabs view; callers must check.
     */
    public TabLayout getTabs() {
        return findViewById(R.id.tabs);
    }

    public int getZwaveState() {
        return mZwaveState;
    }

    public boolean isAppBarFullyExpanded() {
        return mIsAppBarFullyExpanded;
    }

    /**
     * While locked (for example during an alarm) the app bar stays expanded and cannot be
     * scrolled away.
     */
    public void lockSecurityFrame(boolean lock) {
        // Without a security frame, nothing changes, not even the scroll flags.
        final View frame = findViewById(R.id.security_frame);
        if (frame == null) {
            return;
        }

        final View collapsing = findViewById(R.id.collapsing_toolbar);
        if (collapsing != null) {
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsing.getLayoutParams();
            // Flags of 0 pin the collapsing layout, so it never scrolls. SCROLL with
            // EXIT_UNTIL_COLLAPSED lets it scroll up only until it reaches its collapsed height.
            params.setScrollFlags(lock ? 0
                    : AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            // Setting the params again is what makes the new flags take effect.
            collapsing.setLayoutParams(params);
        }

        // Unlocking restores scrolling but leaves the bar at its current expansion.
        if (lock && mAppBar != null) {
            mAppBar.setExpanded(true, true);
        }
    }

    public void setSecurityFrameVisible(boolean visible) {
        final View frame = findViewById(R.id.security_frame);
        if (frame == null) {
            return;
        }

        // GONE also removes the frame's space from the app bar.
        frame.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Showing the frame expands the bar with animation, so the frame is seen at once.
        if (visible && mAppBar != null) {
            mAppBar.setExpanded(true, true);
        }
    }

    /**
     * Colours the app bar and the status bar, for example red while in alarm.
     */
    public void setTopColors(int backgroundColor, int statusBarColor) {
        if (mAppBar != null) {
            mAppBar.setBackgroundColor(backgroundColor);
        }

        final View collapsing = findViewById(R.id.collapsing_toolbar);
        // The scrims colour the bar when it is collapsed, so a collapsed bar and the status bar
        // behind it match the expanded colours.
        if (collapsing instanceof CollapsingToolbarLayout) {
            ((CollapsingToolbarLayout) collapsing).setContentScrimColor(backgroundColor);
            ((CollapsingToolbarLayout) collapsing).setStatusBarScrimColor(statusBarColor);
        }

        final View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(backgroundColor);
        }

        // getTabs may return null on layouts without tabs.
        final TabLayout tabs = getTabs();
        if (tabs != null) {
            tabs.setBackgroundColor(backgroundColor);
        }

        // The window's status bar colour is set even when none of the views above exist.
        getWindow().setStatusBarColor(statusBarColor);
    }
}
