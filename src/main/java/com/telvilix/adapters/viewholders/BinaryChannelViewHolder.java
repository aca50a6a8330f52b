/*
 * Shows and toggles one channel of a multichannel Z-Wave node. setupUI picks the pending
 * basicReport over the reported one, sets the switch with its listener detached, and reattaches
 * the listener only when nothing is pending. A toggle stores a pending report through
 * setDesiredState, then sends switchBinarySet over the best path, or updates the demo light in
 * demo mode. sendCommands also schedules a switchBinaryGetState query, at most once per request
 * id.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On/off channel of a multichannel node. The switch is checked while the channel's basic report
 * value is above 0; a pending desired report wins and shows the spinner.
 */
public class BinaryChannelViewHolder extends BaseChannelViewHolder {
    /**
     * True for plain on/off channels. Subclasses that read their state another way clear it, so
     * the binary state query is not sent for them.
     */
    boolean mBinary = true;

    final TextView mName;
    final SwitchCompat mState;
    final TextView mStatus;
    final View mBusy;

    final String mTurningOn;
    final String mTurningOff;
    private final String mOn;
    private final String mOff;

    public BinaryChannelViewHolder(View itemView, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);

        mName = itemView.findViewById(R.id.name);
        mState = itemView.findViewById(R.id.state);
        mStatus = itemView.findViewById(R.id.status);
        mBusy = itemView.findViewById(R.id.busy_spinner);

        mTurningOn = mContext.getString(R.string.turning_on);
        mTurningOff = mContext.getString(R.string.turning_off);
        mOn = mContext.getString(R.string.on);
        mOff = mContext.getString(R.string.off);
    }

    @Override
    public void reset() {
        super.reset();
        // A reset row shows the refreshing text until setupUI binds a report.
        mStatus.setText(mRefreshing);
    }

    /**
     * Expects an Integer level (0 off, above 0 on), stored as a pending basic report of this
     * channel.
     */
    @Override
    <T> void setDesiredState(T desiredState) {
        // Builds the same shape as a reported basic report, so setupUI reads a pending one with
        // the same code.
        JSONObject report = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            report.put("commandClass", "basic");
            report.put("command", "basicReport");
            data.put("currentUnknown", false);
            data.put("currentValue", desiredState);
            report.put("data", data);
            // Stored against this node and channel.
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, mChannelId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // Copied to locals so the delayed task uses this binding's ids even if the holder is
        // rebound first.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final int channelId = mChannelId;

        // The query goes out only for binary channels and only on the first issue of the switch
        // command for this request id.
        if (mBinary && sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            // ++mMultiplier gives each scheduled command a later slot, COMMAND_SPACING_INTERVAL ms
            // apart, so queries from one bind are spaced out.
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId)
                    .requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "switchBinaryGetState", null),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mStatus.setText(isChecked ? mTurningOn : mTurningOff);
            mBusy.setVisibility(View.VISIBLE);

            // 0xFF means on. The demo stores the Z-Wave top level 99 instead.
            int desiredState = isChecked ? 0xFF : 0;
            setDesiredState(desiredState);

            if (App.sDemoMode) {
                // 0xFF & 0x63 is 0x63 (99) and 0 & 0x63 is 0, so the demo gets 99 for on and 0 for
                // off.
                Demo.updateLightState(mContext, mNodeId, desiredState & 0x63);
            } else {
                // The level goes out as the text on or off rather than a number.
                CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelCommand(mDeviceId, mNodeId, mChannelId,
                        "switchBinarySet", new JSONObject(Collections.singletonMap("value", isChecked ? "on" : "off")));
            }
        });
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // Without a name the row shows the channel text and id, e.g. channel 2 gives mChannel
            // followed by 2.
            mDeviceName = mChannel + " " + mChannelId;
        }
        mName.setText(mDeviceName);

        mState.setEnabled(isReady());
        // Detached so the setChecked calls below never send a command.
        mState.setOnCheckedChangeListener(null);

        JSONObject report = null;
        boolean isDesired = false;
        if (mDesiredStateData.has("basicReport")) {
            report = mDesiredStateData.optJSONObject("basicReport");
            isDesired = true;
        } else if (mStateData.has("basicReport")) {
            report = mStateData.optJSONObject("basicReport");
        }

        mBusy.setVisibility(isDesired ? View.VISIBLE : View.INVISIBLE);

        // currentUnknown defaults to true, so a report without that key shows as refreshing with
        // the switch off.
        if (report != null && !report.optBoolean("currentUnknown", true)) {
            // For example 0xFF (255) and 99 both show as on, 0 as off.
            boolean on = report.optInt("currentValue", 0) > 0;
            if (isDesired) {
                mStatus.setText(on ? mTurningOn : mTurningOff);
            } else {
                mStatus.setText(on ? mOn : mOff);
            }
            mState.setChecked(on);
        } else {
            mStatus.setText(mRefreshing);
            mState.setChecked(false);
        }

        // While a change is pending the listener stays detached, so further taps move the switch
        // but send nothing until setupUI runs with no pending report.
        if (!isDesired) {
            setListeners();
        }
    }
}
