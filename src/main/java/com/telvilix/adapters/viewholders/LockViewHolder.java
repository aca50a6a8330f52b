/*
 * Shows a Z-Wave door lock in the device list: name, a lock/unlock switch, status text, icon and
 * battery gauge. setupUI draws from a pending desired doorLockOperationReport when there is one,
 * otherwise from the reported state, and attaches the switch listener only when nothing is
 * pending. Flipping the switch records a desired state through ZWaveResponse and sends the mode
 * change over the path CommPathChooser picks, or to Demo in demo mode. sendCommands queues the
 * mode query and, when the static data lacks them, the log-size and user-count queries, each at
 * most once per command request and spaced by the shared multiplier.
 */
package com.telvilix.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockViewHolder extends BaseDeviceViewHolder {
    private final ImageView mIcon;
    private final TextView mName;
    private final SwitchCompat mState;
    private final ProgressBar mBatteryLevel;
    private final ConstraintLayout mBatteryWrapper;
    private final TextView mStatus;
    private final ProgressBar mBusy;

    /**
     * Field initializers run after the superclass constructor returns, so the inherited mContext
     * is already set here.
     */
    private final String mLock = mContext.getString(R.string.lock);
    private final String mLocked = mContext.getString(R.string.locked);
    private final String mUnlocked = mContext.getString(R.string.unlocked);
    private final String mLocking = mContext.getString(R.string.locking);
    private final String mUnlocking = mContext.getString(R.string.unlocking);
    private final String mJammed = mContext.getString(R.string.jammed);

    public LockViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);
        mBatteryLevel = itemView.findViewById(R.id.battery_level);
        mBatteryWrapper = itemView.findViewById(R.id.battery_wrapper);
        mIcon = itemView.findViewById(R.id.lock_icon);
        mStatus = itemView.findViewById(R.id.status);
        mState = itemView.findViewById(R.id.state);
        mName = itemView.findViewById(R.id.name);
        mBusy = itemView.findViewById(R.id.busy_spinner);
    }

    @Override
    public void reset() {
        super.reset();
        // After a reset the status reads as refreshing until setupUI draws real state.
        mStatus.setText(mRefreshing);
    }

    @Override
    <T> void setDesiredState(T desiredState) {
        JSONObject report = new JSONObject();
        JSONObject desired = new JSONObject();

        try {
            report.put("commandClass", "doorLock");
            report.put("command", "doorLockOperationReport");
            desired.put("currentDoorLockMode", ((Boolean) desiredState) ? "secured" : "unsecured");
            report.put("data", desired);

            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // Copies keep the delayed tasks on the device and node current at scheduling time, even if
        // the holder is rebound before they run.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // isFirstIssue gates each query by request id and key, so rebinding within one request
        // does not resend it. Each query bumps mMultiplier first, so queries are spaced 125 ms
        // apart, for example multipliers 1, 2, 3 give 125, 250 and 375 ms.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "lockState")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockMode(deviceId, nodeId);
            }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("doorLockLogging")) {
            // Once a doorLockLoggingRecordsSupportedReport is kept in static data, this query is
            // no longer sent.
            if (!mStaticStateData.has("doorLockLoggingRecordsSupportedReport")) {
                if (sMarshaller.isFirstIssue(mCommandRequestId, "lockLog")) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockLogMaxCount(deviceId, nodeId);
                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                }
            }
        }

        if (hasCommandClass("userCode")) {
            if (!mStaticStateData.has("usersNumberReport")) {
                if (sMarshaller.isFirstIssue(mCommandRequestId, "userCodes")) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(deviceId).requestZwaveDoorLockUserMaxCount(deviceId, nodeId);
                    }, ++mMultiplier * 125L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @Override
    void setListeners() {
        mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mStatus.setText(mLocking);
            } else {
                mStatus.setText(mUnlocking);
            }

            mBusy.setVisibility(View.VISIBLE);
            // The status and spinner change before the command goes out, and the desired state
            // recorded here is what setupUI shows until a real report replaces it.
            setDesiredState(isChecked);

            if (App.sDemoMode) {
                Demo.updateLockState(mContext, mNodeId, isChecked);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockModeChange(mDeviceId, mNodeId, isChecked);
            }
        });
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // A nameless lock shows the lock label, a space and its node id.
            mDeviceName = mLock + " " + mNodeId;
        }

        mName.setText(mDeviceName);
        mState.setEnabled(isReady());
        mState.setVisibility(View.VISIBLE);
        // Detached before the setChecked calls below so that drawing state sends no command;
        // setListeners restores it at the end.
        mState.setOnCheckedChangeListener(null);

        JSONObject report = null;
        boolean isDesired = false;

        // A pending desired report takes precedence over the last reported one, and isDesired
        // drives the spinner, the transitional text and whether the icon is updated.
        if (mDesiredStateData.has("doorLockOperationReport")) {
            report = mDesiredStateData.optJSONObject("doorLockOperationReport");
            isDesired = true;
        } else if (mStateData.has("doorLockOperationReport")) {
            report = mStateData.optJSONObject("doorLockOperationReport");
        }

        if (report != null) {
            String state = report.optString("currentDoorLockMode");

            // Without a mode the switch is hidden, and the status shows refreshing or not
            // responding.
            if (TextUtils.isEmpty(state)) {
                mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
                mState.setChecked(false);
                mState.setVisibility(View.GONE);
            } else {
                mState.setEnabled(isReady());

                if (isDesired) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);
                }

                if (state.equalsIgnoreCase("secured")) {
                    mStatus.setText((isResponding()) ? ((isDesired) ? mLocking : mLocked) : mNotResponding);

                    // The icon follows only confirmed state, so during a pending change it keeps
                    // showing the previous mode.
                    if (!isDesired) {
                        mIcon.setImageResource(R.drawable.lock_locked);
                    }

                    mState.setChecked(true);
                } else if (state.equalsIgnoreCase("unsecured")) {
                    mStatus.setText((isResponding()) ? ((isDesired) ? mUnlocking : mUnlocked) : mNotResponding);

                    if (!isDesired) {
                        mIcon.setImageResource(R.drawable.lock_unlocked);
                    }

                    mState.setChecked(false);
                } else if (state.equalsIgnoreCase("jammed")) {
                    // A jammed lock changes only the status text; the switch and icon keep their
                    // previous values.
                    mStatus.setText((isResponding()) ? mJammed : mNotResponding);
                }
            }
        } else {
            mStatus.setText((isResponding()) ? mRefreshing : mNotResponding);
            // With no report at all the lock is drawn unlocked with the switch off.
            mIcon.setImageResource(R.drawable.lock_unlocked);
            mState.setChecked(false);
        }

        if (mStateData.has("batteryReport")) {
            mBatteryWrapper.setVisibility(View.VISIBLE);

            // 5 is the level drawn, in red, when the device is not responding.
            int batteryLevel = 5;
            Drawable back;

            if (isResponding()) {
                final int DEFAULT_BATTERY_LEVEL = 50;
                int chargeLevel = mStateData.optJSONObject("batteryReport").optInt("batteryLevel", DEFAULT_BATTERY_LEVEL);

                final int LOW_BATTERY_FLAG = 255;
                final int LOW_BATTERY_LEVEL = 15;

                // Parse given battery level
                if (chargeLevel == LOW_BATTERY_FLAG) {
                    chargeLevel = LOW_BATTERY_LEVEL;
                }

                batteryLevel = Math.max(0, Math.min(chargeLevel, 100));

                // Below 20 is red, 20 to 49 orange, and 50 or more green.
                if (batteryLevel < 20) {
                    back = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
                } else if (batteryLevel < 50) {
                    back = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_orange);
                } else {
                    back = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_green);
                }
            } else {
                back = ContextCompat.getDrawable(mContext, R.drawable.vertical_progress_drawable_red);
            }

            mBatteryLevel.setProgressDrawable(back);
            mBatteryLevel.setProgress(batteryLevel);
        } else {
            mBatteryWrapper.setVisibility(View.GONE);
        }

        // While a desired state is pending the switch has no listener, so flipping it sends
        // nothing until a later setupUI finds no desired report.
        if (!isDesired) {
            setListeners();
        }
    }
}
