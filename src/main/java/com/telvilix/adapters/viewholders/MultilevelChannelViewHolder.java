/*
 * Adds a dimming level bar to the binary channel row for a Z-Wave multilevel switch channel. The
 * bar runs 0 to 100 while device levels run 0 to 99, so touch input is scaled down before sending
 * and reported levels are scaled up before the pin is placed. sendCommands adds one multilevel
 * state query per command request, setListeners overrides the switch to send level commands, and
 * setupUI places the pin from a pending or reported basicReport before passing control to the
 * superclass.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;

import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Demo;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MultilevelChannelViewHolder extends BinaryChannelViewHolder {
    private final RangeBar mLevelBar;
    private final String mAdjusting;

    public MultilevelChannelViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);

        mBinary = false;
        mLevelBar = itemView.findViewById(R.id.switch_level_bar);
        mLevelBar.setDrawTicks(false);
        mAdjusting = mContext.getString(R.string.adjusting);
    }

    /**
     * setupUI calls this only when the bar is enabled, so a disabled bar keeps its default colors.
     */
    private void fixColors() {
        mLevelBar.setPinColor(Branding.getInstance().getPrimaryColorLight());
        mLevelBar.setThumbColor(Branding.getInstance().getPrimaryColorLight());
        mLevelBar.setConnectingLineColor(Branding.getInstance().getPrimaryColorLight());
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final int channelId = mChannelId;

        // The state query is sent only on the first issue of the "switch" key for this request,
        // delayed by the next 125 ms step of mMultiplier.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "switchMultilevelGetState", null);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        // On records a desired level of 99 but sends 255 to the device; off records and sends 0
        // and drops the pin to 0 at once. Turning on leaves the pin until setupUI places it from a
        // report.
        mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int value;

            if (isChecked) {
                value = 99;
                mStatus.setText(mTurningOn);
            } else {
                value = 0;
                mStatus.setText(mTurningOff);
                mLevelBar.setSeekPinByValue(value);
            }

            setDesiredState(value);

            if (App.sDemoMode) {
                Demo.updateLightState(mContext, mNodeId, value);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId,
                        "switchMultilevelSet", new JSONObject(Collections.singletonMap("value", isChecked ? 255 : 0)));
            }
        });

        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) { }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // Only the right pin is used; its value string is parsed as the level the user
                // released on.
                int x = Integer.parseInt(rangeBar.getRightPinValue());
                // scale the 0-100 bar value to the 0-99 device level
                int shade = Math.round((x / 100f) * 99f);

                mStatus.setText(mAdjusting);
                mBusy.setVisibility(View.VISIBLE);
                setDesiredState(shade);

                if (App.sDemoMode) {
                    Demo.updateLightState(mContext, mNodeId, shade);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId,
                            "switchMultilevelSet", new JSONObject(Collections.singletonMap("value", shade)));
                }
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) { }
        });
    }

    @Override
    void setupUI() throws Exception {
        // The bar is usable only when the device is ready.
        mLevelBar.setEnabled(isReady());

        if (mLevelBar.isEnabled()) {
            fixColors();
        }

        // Detached while the pin is placed from the report below.
        mLevelBar.setOnRangeBarChangeListener(null);

        JSONObject report = null;
        boolean isDesired = false;

        if (mDesiredStateData.has("basicReport")) {
            report = mDesiredStateData.optJSONObject("basicReport");
            isDesired = true;
        } else if (mStateData.has("basicReport")) {
            report = mStateData.optJSONObject("basicReport");
        }

        if (report != null) {
            // A report without currentUnknown counts as unknown and puts the pin at 0.
            if (report.optBoolean("currentUnknown", true)) {
                mLevelBar.setSeekPinByValue(0);
            } else {
                // While a change is pending the pin stays where the user left it and only the
                // spinner shows.
                if (isDesired) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);

                    final float MAX_VALUE = 100f;
                    final float MAX_LEVEL = 99f;
                    // Levels above 99 are capped, then scaled to the bar: 99 gives 100, 0 gives 0,
                    // and 50 gives round(50.5) = 51, so a bar set to 50 comes back as 51 after the
                    // round trip.
                    float shade = Math.min(report.optInt("currentValue", 0), (int) MAX_LEVEL) * MAX_VALUE / MAX_LEVEL;
                    mLevelBar.setSeekPinByValue(Math.round(shade));
                }
            }
        } else {
            mLevelBar.setSeekPinByValue(0);
        }

        // Runs after the pin is placed, leaving the inherited switch and status handling to the
        // superclass.
        super.setupUI();
    }
}
