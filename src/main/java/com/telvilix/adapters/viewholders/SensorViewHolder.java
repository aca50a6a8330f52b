/*
 * Binds a Z-Wave sensor row and asks the node for fresh readings. sendCommands runs the base
 * queries, then schedules multilevel and binary reading requests on the shared executor, each one
 * spacing interval after the previous. A request goes out only if the node has that command class
 * and sMarshaller.isFirstIssue allows it for the current request id. setupUI shows the name and a
 * reading built by getReadingText from the state JSON; the channel and thermostat rows reuse this
 * method.
 */
package com.telvilix.adapters.viewholders;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Persistence;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Row for a Z-Wave sensor: its name and its latest temperature and humidity readings. Rows take
 * long clicks only.
 */
public class SensorViewHolder extends BaseDeviceViewHolder {
    private final TextView mName;
    private final TextView mStatus;
    /**
     * Label read once from resources, which setupUI puts before the node id when the device has no
     * name.
     */
    private final String mSensor;

    public SensorViewHolder(View itemView, OnItemLongClickListener longClickListener) {
        super(itemView, null, longClickListener);
        mName = itemView.findViewById(R.id.name);
        mStatus = itemView.findViewById(R.id.status);
        mSensor = mContext.getString(R.string.sensor);
    }

    /**
     * Text of the temperature and humidity in a sensorMultilevelReport, the temperature in the
     * user's unit, for example "21.5°C 40%". Null when the state holds neither.
     */
    static String getReadingText(Context context, JSONObject stateData) {
        // optJSONObject returns null when the key is absent or is not an object, so a state
        // without a report yields null instead of throwing.
        JSONObject report = stateData.optJSONObject("sensorMultilevelReport");
        if (report == null) {
            return null;
        }

        StringBuilder text = new StringBuilder();
        JSONObject temperature = report.optJSONObject("temperature");
        if (temperature != null) {
            // -40 marks a missing value, as on the thermostat screen.
            double temp = temperature.optDouble("sensorValue", -40);
            TemperatureScale scale = TemperatureScale.getFromValue(temperature.optString("scale"));
            // A reading of exactly -40 counts as missing, just like an absent one, and an unknown
            // scale hides the temperature.
            if ((temp > -40) && (scale != null)) {
                if (Persistence.getUseCelsius()) {
                    if (scale == TemperatureScale.FAHRENHEIT) {
                        // Example: 70°F becomes (70 - 32) / 1.8 = 21.11, and the next line rounds
                        // to the nearest half degree: 42.22 rounds to 42, halved to 21.0.
                        temp = (temp - 32) / 1.8;
                    }
                    temp = Math.round(temp * 2.0) / 2.0;
                    // %2.1f always prints one decimal, so 21.0 shows as "21.0"; String.format uses
                    // the device's default locale here.
                    text.append(context.getString(R.string.degrees_c, String.format("%2.1f", temp)));
                } else {
                    if (scale == TemperatureScale.CELSIUS) {
                        // Example: 21.5°C becomes 21.5 * 1.8 + 32 = 70.7, which the next line
                        // rounds to a whole degree, 71.
                        temp = (temp * 1.8) + 32;
                    }
                    text.append(context.getString(R.string.degrees_f, String.valueOf(Math.round(temp))));
                }
            }
        }

        JSONObject humidity = report.optJSONObject("humidity");
        if (humidity != null) {
            double humid = humidity.optDouble("sensorValue", -40);
            // Humidity uses the same -40 default, and any other value, even a negative one, is
            // shown.
            if (humid != -40) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                // The cast truncates, so a reading of 40.9 shows as "40%".
                text.append(String.format("%d%%", (int) humid));
            }
        }

        // Callers show their refreshing text when this returns null.
        return text.length() > 0 ? text.toString() : null;
    }

    @Override
    <T> void setDesiredState(T obj) {
        // A sensor has no state to set.
    }

    @Override
    void sendCommands() throws Exception {
        // After the base queries, each ++mMultiplier schedules the next request one
        // COMMAND_SPACING_INTERVAL later than the one before it.
        super.sendCommands();
        // Copied into locals so the scheduled requests use the values from scheduling time, even
        // if the fields change before the requests run.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        if (hasCommandClass("sensorMultilevel") && sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReading")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId)
                    .requestZwaveSensorMultilevelReading(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("sensorBinary") && sMarshaller.isFirstIssue(mCommandRequestId, "sensorBinaryReading")) {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId)
                    .requestZwaveSensorBinaryReading(deviceId, nodeId),
                    ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setListeners() {
        // Nothing to operate on a sensor row.
    }

    @Override
    void setupUI() throws Exception {
        // With no stored name, the row shows the sensor label followed by the node id.
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mSensor + " " + mNodeId;
        }
        mName.setText(mDeviceName);

        // A node that does not respond shows the not-responding text, and any stored state data is
        // ignored.
        if (!isResponding()) {
            mStatus.setText(mNotResponding);
            return;
        }
        String reading = getReadingText(mContext, mStateData);
        mStatus.setText(reading != null ? reading : mRefreshing);
    }
}
