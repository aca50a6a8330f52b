/*
 * Shows a Z-Wave multilevel switch row with a toggle and a slider, building on the binary switch
 * holder's status text, busy indicator, desired-state and requery helpers. Toggle flips and slider
 * releases record a desired level, then send it either to the demo model or over the best
 * communication path for the device. setupUI moves the slider pin from a pending desired state if
 * there is one, otherwise from the last reported state, and then hands off to the parent's setup.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;

import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * View Holder for devices that support multiple levels.
 */
public class MultilevelSwitchViewHolder extends BinarySwitchViewHolder {
    private final String mDimmer;
    private final String mAdjusting;

    private final RangeBar mLevelBar;

    public MultilevelSwitchViewHolder(View itemView, OnItemClickListener clickListener,
                                      OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);

        mBinary = false;
        mDimmer = mContext.getString(R.string.dimmer);

        // Setup the slider
        mLevelBar = itemView.findViewById(R.id.switch_level_bar);
        mLevelBar.setDrawTicks(false);

        mAdjusting = mContext.getString(R.string.adjusting);
    }

    /**
     * Paints the pin, thumb and connecting line in the brand's light primary color; setupUI calls
     * it only while the slider is enabled.
     */
    private void fixColors() {
        mLevelBar.setPinColor(Branding.getInstance().getPrimaryColorLight());
        mLevelBar.setThumbColor(Branding.getInstance().getPrimaryColorLight());
        mLevelBar.setConnectingLineColor(Branding.getInstance().getPrimaryColorLight());
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // Copied into locals so the delayed task queries the device this holder showed when the
        // task was scheduled, even if the fields change before it runs.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // A state query is scheduled only on the first issue of this request id for "switch", and
        // each one waits 125 ms longer than the last; the third such query waits 375 ms.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            // Query the state shortly after to update the UI
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId)
                        .requestZwaveSwitchMultilevelState(deviceId, nodeId);
            }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        // Turn on/off binary device
        mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The local desired state uses 99 for on, but the command sends 255 for on; off is 0
            // in both.
            int desiredState = 0;
            if (isChecked) {
                mStatus.setText(mTurningOn);
                desiredState = 99;
            }
            else {
                mStatus.setText(mTurningOff);
                // Turning off drops the pin to 0 at once, without waiting for a report.
                mLevelBar.setSeekPinByValue(0f);
            }

            setDesiredState(desiredState);

            if (App.sDemoMode) {
                Demo.updateLightState(mContext, mNodeId, desiredState);
            }
            else {
                // Real mode
                CommPathChooser.getBestPath(mDeviceId)
                        .requestZwaveSwitchMultilevelStateChange(
                                mDeviceId,
                                mNodeId,
                                isChecked ? 255 : 0);
            }

            requeryChannels();
        });

        // Monitor the slider
        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {}

            @Override
            public void onRangeChangeListener(RangeBar rangeBar,
                                              int leftPinIndex,
                                              int rightPinIndex,
                                              String leftPinValue,
                                              String rightPinValue) {
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // The right pin holds the single slider value, 0 to 100. Scaling maps 100 to 99
                // and 50 to 49.5, which rounds to 50.
                int value = Integer.parseInt(rangeBar.getRightPinValue());

                // Scale the slider's 0-100 range into Z-Wave's 0-99 range
                value = Math.round(value / 100f * 99f);

                mStatus.setText(mAdjusting);
                mBusy.setVisibility(View.VISIBLE);

                // Setting the desired state before sending lets setupUI show the busy indicator
                // until a report arrives.
                setDesiredState(value);

                if (App.sDemoMode) {
                    Demo.updateLightState(mContext, mNodeId, value);
                }
                else {
                    // Real mode
                    CommPathChooser.getBestPath(mDeviceId)
                            .requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, value);
                }

                requeryChannels();
            }
        });
    }

    @Override
    void setupUI() throws Exception{
        if (TextUtils.isEmpty(mDeviceName)) {
            // An unnamed device falls back to the dimmer label followed by its node id.
            mDeviceName = mDimmer + " " + mNodeId;
        }

        mLevelBar.setEnabled(isReady());

        if (mLevelBar.isEnabled()) {
            // Given the slider state above depends on the device state, ensure the colors are fixed when enabled
            fixColors();
        }

        // The listener is cleared before the pin is moved in code below.
        mLevelBar.setOnRangeBarChangeListener(null);

        JSONObject basicReport = null;
        boolean hasDesiredState = false;
        // A pending desired report wins over the last reported state, so the row reflects the
        // request in flight.
        if (mDesiredStateData.has("basicReport")) {
            hasDesiredState = true;
            basicReport = mDesiredStateData.optJSONObject("basicReport");
        }
        else if (mStateData.has("basicReport")) {
            basicReport = mStateData.optJSONObject("basicReport");
        }
        if (basicReport != null) {
            // currentUnknown defaults to true, so a report without that key shows the pin at 0.
            if (basicReport.optBoolean("currentUnknown", true)) {
                mLevelBar.setSeekPinByValue(0f);
            }
            else {
                // While a change is pending, the pin is left where it is and only the busy
                // indicator changes.
                if (hasDesiredState) {
                    // Currently requesting new value (on to off, or vice versa)
                    mBusy.setVisibility(View.VISIBLE);
                }
                else {
                    mBusy.setVisibility(View.INVISIBLE);
                    // Normalize into 0-100 range as Z-Wave can be 0-99, but the slider is 0-100
                    float finalValue = Math.min(basicReport.optInt("currentValue", 0), 99);
                    finalValue = Math.round((100f * finalValue)/99f);
                    mLevelBar.setSeekPinByValue(finalValue);
                }
            }
        }
        else {
            mLevelBar.setSeekPinByValue(0f);
        }

        // The parent's setup runs last, after the slider is positioned.
        super.setupUI();
    }
}
