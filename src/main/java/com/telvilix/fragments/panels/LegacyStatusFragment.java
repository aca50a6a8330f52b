/*
 * Shows a legacy panel's two-line keypad display and keeps an embedded pin pad in step with the
 * connection. getInstance builds a subclass chosen by sub-panel type, and onViewCreated finds the
 * child pin pad. Load results from StatusFragment then pass through onLoadFinished and
 * processPanelStatus, which clear the typed PIN whenever either display line changes. Socket and
 * offline events are forwarded to the pin pad. For BAT_CONNECT devices, virtual keypad output is
 * requested on socket connect and turned off in onDestroy.
 */
package com.telvilix.fragments.panels;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.loader.content.Loader;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.concord.ConcordStatusFragment;
import com.telvilix.fragments.panels.dsc.DscStatusFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellStatusFragment;
import com.telvilix.fragments.panels.networx.NetworxStatusFragment;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.common.CommPathChooser;

public class LegacyStatusFragment extends StatusFragment {

    private static final long DURATION = 300;

    protected PinPadFragment mPinPadFrag;

    /**
     * Returns null for any sub-panel type not matched by the switch, so callers must handle a null
     * fragment.
     */
    public static LegacyStatusFragment getInstance(Context context, String deviceId) {
        SubPanelType type = SubPanelType.determineSubPanelType(deviceId);
        LegacyStatusFragment fragment = null;
        switch (type) {
            case HW_VISTA:
                fragment = new HoneywellStatusFragment();
                break;
            case DSC:
                fragment = new DscStatusFragment();
                break;
            case CONCORD:
                fragment = new ConcordStatusFragment();
                break;
            case NETWORX:
                fragment = new NetworxStatusFragment();
                break;
        }
        if (fragment != null) {
            fragment.setDeviceId(deviceId);
        }
        return fragment;
    }

    /**
     * The request is only sent for BAT_CONNECT devices whose best comm path is connected;
     * otherwise it is silently skipped. mDeviceType is null until StatusFragment.onViewCreated
     * runs, so earlier calls do nothing.
     */
    private void maybeEnableVKPOutput(boolean state) {
        if (mDeviceType == DeviceType.BAT_CONNECT) {
            CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
            if (path.isConnected()) {
                path.requestVirtualKeypadOutputEnable(mDeviceId, state);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides in on enter and out on exit over DURATION milliseconds, in the direction held in
        // LegacyPanelFragment.sNavAnimationDirection.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        maybeEnableVKPOutput(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // StatusFragment.onLoadFinished has already stored this load's online state in mOnline, so
        // the pin pad receives the current value.
        if (mPinPadFrag != null) {
            mPinPadFrag.setOnline(mOnline);
        }
    }

    @Override
    protected void onSocketConnected() {
        if (mPinPadFrag != null) {
            mPinPadFrag.onSocketConnected();
        }
        maybeEnableVKPOutput(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        if (mPinPadFrag != null) {
            mPinPadFrag.onSocketDisconnected();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null when the layout has no pin_pad view; every later use here checks for that.
        mPinPadFrag = (PinPadFragment)getChildFragmentManager()
                .findFragmentById(R.id.pin_pad);
        if (mPinPadFrag != null) {
            mPinPadFrag.setDeviceId(mDeviceId);
        }
    }

    @Override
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
        // The PIN is cleared only when a previous line exists and the new one differs ignoring
        // case. For example, "READY" to "ready" keeps the PIN, while "READY" to "ENTER CODE"
        // clears it. A null line on either side skips the check.
        if (mPinPadFrag != null && top != null && mPreviousLine1 != null
                && !mPreviousLine1.equalsIgnoreCase(top)) {
            mPinPadFrag.clearUserPin();
        }
        if (mPinPadFrag != null && bottom != null && mPreviousLine2 != null
                && !mPreviousLine2.equalsIgnoreCase(bottom)) {
            mPinPadFrag.clearUserPin();
        }
        // Stored as read, including null, so a null line also skips the comparison on the next
        // load.
        mPreviousLine1 = top;
        mPreviousLine2 = bottom;
    }

    @Override
    public void showOffline() {
        super.showOffline();
        // Any digits typed are discarded while the system shows as offline.
        if (mPinPadFrag != null) {
            mPinPadFrag.clearUserPin();
        }
    }
}
