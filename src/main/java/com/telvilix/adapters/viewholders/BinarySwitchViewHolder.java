/*
 * Shows and toggles a Z-Wave on/off node, with a light icon and a not-responding status. setupUI
 * prefers the pending basicReport over the reported one, sets the switch with its listener
 * detached, and reattaches it only when nothing is pending. A toggle stores a pending report for
 * channel 0, sends the change over the best path (or updates the demo light), then requeryChannels
 * refreshes the node's channel rows after 3 seconds. sendCommands schedules a binary state query
 * at most once per request id.
 */
package com.telvilix.adapters.viewholders;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View Holder for on/off switches. The switch is checked while the basic report's value is above
 * 0; a pending desired report wins over the reported one and shows the spinner.
 */
public class BinarySwitchViewHolder extends BaseDeviceViewHolder {
    /**
     * True for plain on/off switches. Subclasses that read their state another way clear it in
     * their constructor, so the binary state query is not sent for them.
     */
    boolean mBinary = true;

    final ImageView mIcon;
    final TextView mName;
    final SwitchCompat mState;
    final TextView mStatus;
    final View mBusy;

    final String mTurningOn;
    final String mTurningOff;
    private final String mLight;
    private final String mOn;
    private final String mOff;

    public BinarySwitchViewHolder(View itemView, OnItemClickListener clickListener,
                                  OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);

        mIcon = itemView.findViewById(R.id.light_icon);
        mName = itemView.findViewById(R.id.name);
        mState = itemView.findViewById(R.id.state);
        mStatus = itemView.findViewById(R.id.status);
        mBusy = itemView.findViewById(R.id.busy_spinner);

        mTurningOn = mContext.getString(R.string.turning_on);
        mTurningOff = mContext.getString(R.string.turning_off);
        mLight = mContext.getString(R.string.light);
        mOn = mContext.getString(R.string.on);
        mOff = mContext.getString(R.string.off);
    }

    /**
     * After a change on a node with channels, the channels' first-issue flags are cleared and the
     * channel rows are re-read a little later, so each channel row queries its state again.
     */
    void requeryChannels() {
        // Nodes without multichannel support have no channel rows to refresh.
        if (!mSupportsMultiChannel.get()) {
            return;
        }

        // Copied to locals so the delayed task works on this binding's node even if the holder is
        // rebound within the 3 seconds.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;
        final String requestId = mCommandRequestId;
        App.sScheduledExecutor.schedule(() -> {
            Cursor cursor = mContext.getContentResolver().query(ZWaveMultiChannelInfoTable.CONTENT_URI,
                    new String[]{"_id"},
                    "device_id_fkey = ? AND node_id_fkey = ?",
                    new String[]{deviceId, String.valueOf(nodeId)},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each channel's request id is this row's id plus _Channel_ and the channel
                    // _id, e.g. req and 2 give req_Channel_2; resetting it lets that channel's
                    // switch query count as a first issue again.
                    sMarshaller.resetDeviceCommandStates(requestId + "_Channel_" + cursor.getInt(0));
                }
                cursor.close();
            }
            // Observers of the channel table are notified even when no channel row was found.
            mContext.getContentResolver().notifyChange(ZWaveMultiChannelInfoTable.CONTENT_URI, null);
        }, 3000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void reset() {
        super.reset();
        mStatus.setText(mRefreshing);
    }

    /**
     * Expects an Integer level (0 off, above 0 on), stored as a pending basic report.
     */
    @Override
    <T> void setDesiredState(T desiredState) {
        // Same shape as a reported basic report, so setupUI reads pending and reported state
        // alike.
        JSONObject report = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            report.put("commandClass", "basic");
            report.put("command", "basicReport");
            data.put("currentUnknown", false);
            data.put("currentValue", desiredState);
            report.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // Skipped for subclasses that cleared mBinary and after the first issue of the switch
        // command for this request id.
        if (mBinary && sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            // ++mMultiplier gives each scheduled command a later slot, spacing queries from one
            // bind apart.
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId)
                    .requestZwaveSwitchBinaryState(deviceId, nodeId),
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
                // 0xFF & 0x63 = 99 and 0 & 0x63 = 0, so the demo gets 99 or 0.
                Demo.updateLightState(mContext, mNodeId, desiredState & 0x63);
            } else {
                CommPathChooser.getBestPath(mDeviceId)
                        .requestZwaveSwitchBinaryStateChange(mDeviceId, mNodeId, isChecked);
            }

            // Runs in demo mode too; it returns at once for nodes without channels.
            requeryChannels();
        });
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            // Unnamed nodes show the light label and node id, e.g. node 5 gives the light text
            // followed by 5.
            mDeviceName = mLight + " " + mNodeId;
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

        // currentUnknown defaults to true, so a report lacking it is handled as no report.
        if (report != null && !report.optBoolean("currentUnknown", true)) {
            boolean on = report.optInt("currentValue", 0) > 0;
            // Not responding wins over both pending and confirmed text, though the switch still
            // shows the report's level.
            if (!isResponding()) {
                mStatus.setText(mNotResponding);
            } else if (isDesired) {
                mStatus.setText(on ? mTurningOn : mTurningOff);
            } else {
                mStatus.setText(on ? mOn : mOff);
            }
            // The icon follows confirmed state only.
            if (!isDesired && mIcon != null) {
                mIcon.setImageResource(on ? R.drawable.light_on : R.drawable.light_off);
            }
            mState.setChecked(on);
        } else {
            // Without a usable report the switch and icon show off, and the text depends on
            // whether the node responds.
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            // mIcon is null when the inflated layout has no light_icon view.
            if (mIcon != null) {
                mIcon.setImageResource(R.drawable.light_off);
            }
            mState.setChecked(false);
        }

        // While a change is pending the listener stays detached, so taps move the switch without
        // sending anything until setupUI runs with no pending report.
        if (!isDesired) {
            setListeners();
        }
    }
}
