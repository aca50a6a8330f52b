/*
 * Binds a thermostat row from the state JSON and asks the node for its mode, air temperature and
 * operating state. sendCommands schedules each query on the shared executor one spacing interval
 * after the previous, and only when sMarshaller.isFirstIssue allows it. The operating state query
 * also needs that command class on the node. setupUI takes the mode from a pending desired report
 * before the reported one, joins it with the reported operating state, and uses
 * SensorViewHolder.getReadingText for the temperature line. reset sets the status back to the
 * refreshing text.
 */
package com.telvilix.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Row for a thermostat: name, mode and operating state, and the current temperature and humidity.
 * Changes are made on the thermostat detail screen.
 */
public class ThermostatViewHolder extends BaseDeviceViewHolder {
    private final TextView mName;
    private final TextView mStatus;
    private final TextView mTemperature;
    /**
     * Optional view; setupUI checks it for null, so a layout without a spinner still binds.
     */
    private final View mBusy;
    private final String mThermostat;

    public ThermostatViewHolder(View itemView, OnItemClickListener clickListener,
                                OnItemLongClickListener longClickListener) {
        super(itemView, clickListener, longClickListener);
        mName = itemView.findViewById(R.id.name);
        mStatus = itemView.findViewById(R.id.status);
        mTemperature = itemView.findViewById(R.id.temperature);
        mBusy = itemView.findViewById(R.id.busy_spinner);
        mThermostat = mContext.getString(R.string.thermostat);
    }

    @Override
    public void reset() {
        super.reset();
        // Runs after the base reset, so the status line does not keep text from the previous bind.
        mStatus.setText(mRefreshing);
    }

    @Override
    <T> void setDesiredState(T obj) {
        // The row sets nothing; the detail screen does.
    }

    /**
     * The keys are the ones the thermostat detail screen uses, so the row and the screen send
     * each query once between them.
     */
    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        if (sMarshaller.isFirstIssue(mCommandRequestId, "mode")) {
            // The mode and air temperature queries have no command class check, unlike the
            // operating state query below.
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveThermostatMode(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
        if (sMarshaller.isFirstIssue(mCommandRequestId, "airTemp")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveThermostatCurrentAirTemp(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
        // The command class check runs first, so sMarshaller is never asked about "operatingState"
        // for a node without that class.
        if (hasCommandClass("thermostatOperatingState") && sMarshaller.isFirstIssue(mCommandRequestId, "operatingState")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveThermostatOperatingState(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        // Nothing to operate on the row.
    }

    @Override
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mThermostat + " " + mNodeId;
        }
        mName.setText(mDeviceName);

        // A pending desired report wins over the reported one and shows the spinner.
        boolean desired = false;
        JSONObject modeReport = null;
        // If the key is present but does not hold an object, desired is still true and modeReport
        // stays null, so the spinner shows with no mode text.
        if (mDesiredStateData.has("thermostatModeReport")) {
            desired = true;
            modeReport = mDesiredStateData.optJSONObject("thermostatModeReport");
        } else if (mStateData.has("thermostatModeReport")) {
            modeReport = mStateData.optJSONObject("thermostatModeReport");
        }
        if (mBusy != null) {
            // INVISIBLE keeps the spinner's space in the layout, so the row does not shift when it
            // appears.
            mBusy.setVisibility(desired ? View.VISIBLE : View.INVISIBLE);
        }

        if (!isResponding()) {
            mStatus.setText(mNotResponding);
        } else {
            StringBuilder status = new StringBuilder();
            String mode = modeReport != null ? modeReport.optString("mode") : null;
            if (!TextUtils.isEmpty(mode)) {
                status.append(mContext.getString(ThermostatMode.getFromValue(mode).getStringResourceId()));
            }
            // The operating state always comes from reported data, never from the desired data.
            JSONObject stateReport = mStateData.optJSONObject("thermostatOperatingStateReport");
            if (stateReport != null) {
                ThermostatState state = ThermostatState.getFromValue(stateReport.optString("operatingState"));
                if (state != null) {
                    if (status.length() > 0) {
                        // With both parts known, the status reads as the mode text, " - ", then
                        // the state text; with only one part known, no separator is added.
                        status.append(" - ");
                    }
                    status.append(mContext.getString(state.getStringResourceId()));
                }
            }
            // An empty status, meaning neither a mode nor a known state, falls back to the
            // refreshing text.
            mStatus.setText(status.length() > 0 ? status.toString() : mRefreshing);
        }

        // The temperature line shows "--" when the node does not respond or when the state holds
        // neither a temperature nor a humidity reading.
        String reading = isResponding() ? SensorViewHolder.getReadingText(mContext, mStateData) : null;
        if (mTemperature != null) {
            mTemperature.setText(reading != null ? reading : "--");
        }
    }
}
