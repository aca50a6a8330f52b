/*
 * Shows a panel's four status LEDs as radio buttons that are enabled only while the socket is
 * connected. onViewCreated looks up the buttons, hides the LED row for legacy device types and
 * starts loader 0 with this fragment as its callbacks. processPanelStatus sets each button's
 * checked state from the cursor. The button fields are assigned in onViewCreated, so
 * configureButton and processPanelStatus depend on it having run first.
 */
package com.telvilix.fragments.panels.dsc;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.panels.LegacyStatusFragment;

public class DscStatusFragment extends LegacyStatusFragment {

    private RadioButton mArmed;
    private RadioButton mPower;
    private RadioButton mReady;
    private RadioButton mTrouble;

    /**
     * Enables or disables all four LED buttons at once: true on socket connect, false on
     * disconnect.
     */
    private void configureButton(boolean s) {
        mReady.setEnabled(s);
        mArmed.setEnabled(s);
        mTrouble.setEnabled(s);
        mPower.setEnabled(s);
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle state) {
        return li.inflate(R.layout.fragment_dsc_status, parent, false);
    }

    @Override
    protected void onSocketConnected() {
        super.onSocketConnected();
        configureButton(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        configureButton(false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);
        mReady = v.findViewById(R.id.buttonReadyLed);
        mArmed = v.findViewById(R.id.buttonArmedLed);
        mTrouble = v.findViewById(R.id.buttonTroubleLed);
        mPower = v.findViewById(R.id.buttonPowerLed);

        LinearLayout ledRow = v.findViewById(R.id.led_row);
        // Legacy device types hide the whole LED row, but processPanelStatus still updates the
        // hidden buttons.
        if (DeviceType.isLegacyDevice(DeviceType.determineDeviceType(mDeviceId))) {
            ledRow.setVisibility(View.GONE);
        } else {
            ledRow.setVisibility(View.VISIBLE);
        }

        // Loader 0 starts only after the four buttons have been looked up.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(Cursor cursor) {
        super.processPanelStatus(cursor);

        // An LED counts as on only when its column holds exactly 1, so 0 or 2 both uncheck it. The
        // cursor is read at its current row, and getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is absent.
        boolean onval = cursor
                .getInt(cursor.getColumnIndexOrThrow("led_ready")) == 1;
        mReady.setChecked(onval);

        onval = cursor.getInt(cursor.getColumnIndexOrThrow("led_armed")) == 1;
        mArmed.setChecked(onval);

        onval = cursor.getInt(cursor.getColumnIndexOrThrow("led_trouble")) == 1;
        mTrouble.setChecked(onval);

        onval = cursor.getInt(cursor.getColumnIndexOrThrow("led_power")) == 1;
        mPower.setChecked(onval);
    }
}
