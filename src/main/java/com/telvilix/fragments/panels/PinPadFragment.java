/*
 * Base for a ten-digit PIN entry pad whose digit buttons are enabled only while the panel is
 * online and the device's best comm path is connected. onViewCreated binds buttons 0 through 9 and
 * the PIN field and routes each digit click to onClick, which here only gives haptic feedback. A
 * parent status fragment drives the pad through setOnline, the socket callbacks and clearUserPin.
 * The device id is kept across recreation through saved state and is used to derive the device
 * type on each resume.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;

public abstract class PinPadFragment extends SocketAwareFragment implements View.OnClickListener {

    protected DeviceType mDeviceType;
    
    protected View mButton0;
    protected View mButton1;
    protected View mButton2;
    protected View mButton3;
    protected View mButton4;
    protected View mButton5;
    protected View mButton6;
    protected View mButton7;
    protected View mButton8;
    protected View mButton9;

    protected TextView mUserPin;

    private boolean mIsVibrateOnTouchEnabled;
    protected boolean mOnline;

    /**
     * Enables or disables direct children only, not deeper descendants. A view that is not a
     * ViewGroup is left unchanged.
     */
    protected void configureChildren(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup)view).getChildCount(); ii++) {
                ((ViewGroup)view).getChildAt(ii).setEnabled(enabled);
            }
        }
    }

    /**
     * Needs onViewCreated to have bound mUserPin first.
     */
    public void clearUserPin() {
        mUserPin.setText(null);
    }

    public void configureButtons(boolean enabled) {
        mButton0.setEnabled(enabled);
        mButton1.setEnabled(enabled);
        mButton2.setEnabled(enabled);
        mButton3.setEnabled(enabled);
        mButton4.setEnabled(enabled);
        mButton5.setEnabled(enabled);
        mButton6.setEnabled(enabled);
        mButton7.setEnabled(enabled);
        mButton8.setEnabled(enabled);
        mButton9.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Follows the system haptic setting as last read in onResume.
        if (mIsVibrateOnTouchEnabled) {
            v.performHapticFeedback(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing setting counts as enabled because of the default of 1; any non-zero value
        // means on.
        mIsVibrateOnTouchEnabled = (Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0);
        // Re-derived on every resume from the id restored in onCreate or set by the parent.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSocketConnected() {
        // On connect the buttons follow the last online flag given to setOnline, which is false
        // until setOnline is first called.
        configureButtons(mOnline);
    }

    @Override
    public void onSocketDisconnected() {
        configureButtons(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mButton0 = view.findViewById(R.id.button0);
        mButton1 = view.findViewById(R.id.button1);
        mButton2 = view.findViewById(R.id.button2);
        mButton3 = view.findViewById(R.id.button3);
        mButton4 = view.findViewById(R.id.button4);
        mButton5 = view.findViewById(R.id.button5);
        mButton6 = view.findViewById(R.id.button6);
        mButton7 = view.findViewById(R.id.button7);
        mButton8 = view.findViewById(R.id.button8);
        mButton9 = view.findViewById(R.id.button9);
        mUserPin = view.findViewById(R.id.userpin);
        mButton0.setOnClickListener(this);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mUserPin.setText(null);
        super.onViewCreated(view, savedInstanceState);
    }

    public void setOnline(boolean online) {
        mOnline = online;
        // Both conditions are required. For example, a device marked online whose best path is
        // disconnected still has its buttons disabled.
        configureButtons(CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
    }
}
