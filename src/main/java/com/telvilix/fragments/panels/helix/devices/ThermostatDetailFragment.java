/*
 * Shows and controls one Z-Wave thermostat on an Android screen: room temperature, humidity,
 * system mode, operating state, fan mode and fan state, setpoints and battery level. setupUI
 * rebuilds every view on each call. For each value it prefers mDesiredStateData, which holds
 * values still pending on the device, over mStateData, which holds reported values. sendCommands
 * polls the device through App.sScheduledExecutor and spaces the requests 125 ms apart; each
 * request is gated by BaseDeviceViewHolder.sMarshaller.isFirstIssue. User changes go through the
 * same steps: first record the wanted value with ZWaveResponse.processCompoundDesiredState, then
 * send the change through CommPathChooser, or through Demo when App.sDemoMode is set. mTarget,
 * mSetpointType, mTstatMode and mScale/mUseC are shared between rendering, the button handlers and
 * the dialogs.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to shared preferences so that switching between Celsius and Fahrenheit rebuilds the
 * screen at once. The listener is registered in onViewCreated and removed in onDestroy.
 */
public class ThermostatDetailFragment extends BaseDeviceDetailFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private TextView mActual;
    private TextView mSetpoint;
    private TextView mHumidity;
    private TextView mMode;
    private TextView mState;
    private TextView mFanMode;
    private TextView mFanState;
    private ImageView mIncrease;
    private ImageView mDecrease;
    private boolean mUseC;
    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;
    private ConstraintLayout mBatteryWrapper;
    /**
     * Scale in which setpoints are shown and sent. It always follows mUseC: CELSIUS when mUseC is
     * true, otherwise FAHRENHEIT.
     */
    private TemperatureScale mScale;
    /**
     * Setpoint value being edited, in the display scale. It is kept on 0.5-degree steps in Celsius
     * and on whole degrees in Fahrenheit. Both the buttons and the dialog write it, and
     * mPendingRunnable and setDesiredState read it.
     */
    private double mTarget;
    private ProgressBar mBusy;
    /**
     * Localized word used by setupUI to build a default title when the device has no name.
     */
    private String mThermostat;
    /**
     * Setpoint type that the next setpoint command and desired state apply to. setupUI derives it
     * from the thermostat mode, and the AUTO/AWAY dialog overwrites it with the heating or cooling
     * type it just changed.
     */
    private ThermostatSetpointType mSetpointType;
    /**
     * Last setpoint report object seen by setupUI. It is only reassigned when one of the two state
     * objects holds a report, so a previous value stays in place otherwise. showSetpointsDialog
     * reads it as well.
     */
    private JSONObject mSetpointReportData;
    /**
     * Current system mode. It starts as OFF, is set to null at the start of each setupUI pass, and
     * is then filled from the mode report if there is one. changeSetpoint uses it to choose
     * between a single-step change and the dual-setpoint dialog.
     */
    private ThermostatMode mTstatMode = ThermostatMode.OFF;
    /**
     * Choice index shared by the mode dialog and the fan-mode dialog. Each dialog resets it to -1
     * when it opens, and -1 means nothing is selected, so OK does nothing.
     */
    private int mSelectedIndex;
    private Snackbar mNotRespondingSnackbar;
    /**
     * Handle to the pending debounced setpoint command. It is null when nothing is queued.
     */
    private Future<?> mFuture;

    /**
     * Reads mNodeId, mSetpointType, mTarget and mScale when it runs, not when it is scheduled.
     * Button presses made during the delay therefore change what is finally sent.
     */
    private final Runnable mPendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (App.sDemoMode)
            {
                Demo.updateThermostatSetpoint(getActivity(), mNodeId, mSetpointType, mTarget, mScale);
            }
            else
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, mSetpointType, mTarget, mScale);
            }
        }
    };

    /**
     * In AUTO or AWAY mode the thermostat has a separate heating and cooling setpoint, so both
     * buttons open the dual-setpoint dialog instead of stepping. In other modes the buttons step
     * mTarget, show the new value, mark the change as pending and queue a debounced command.
     */
    private void changeSetpoint(boolean increase)
    {
        if ((mTstatMode == ThermostatMode.AUTO) || (mTstatMode == ThermostatMode.AWAY))
        {
            showSetpointsDialog(mTstatMode);
        }
        else
        {
            // The step is 0.5 in Celsius and 1 in Fahrenheit. For example, 21.5 °C goes up to 22.0
            // and 71 °F goes up to 72.
            double inc = mUseC ? 0.5 : 1.0;

            if (increase)
            {
                mTarget = mTarget + inc;
            }
            else
            {
                mTarget = mTarget - inc;
            }

            if (mUseC)
            {
                // Snaps to the nearest half degree, which also corrects a value that was not on a
                // step. For example, 21.3 + 0.5 = 21.8; 21.8 × 2 = 43.6 rounds to 44, and 44 / 2 =
                // 22.0.
                mTarget = Math.round(mTarget * 2.0) / 2.0;
                mSetpoint.setText(String.format("%2.1f", mTarget));
            }
            else
            {
                mTarget = Math.round(mTarget);
                mSetpoint.setText(String.valueOf((int) mTarget));
            }

            mBusy.setVisibility(View.VISIBLE);
            // Records the new setpoint as desired state so that later refreshes show it, and the
            // busy spinner, until the device reports back.
            setDesiredState(null);

            scheduleSetpointCommand();
        }
    }

    /**
     * Enables or disables both step buttons together. They are never set to different states.
     */
    @Override
    void configureButtons(boolean enabled)
    {
        mDecrease.setEnabled(enabled);
        mIncrease.setEnabled(enabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.thermostat_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_thermostat_detail, container, false);
    }

    /**
     * Removes the preference listener that onViewCreated registered, so preference changes no
     * longer reach this fragment.
     */
    @Override
    public void onDestroy()
    {
        Persistence.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both menu items return true even when the device is not connected and online, so the tap
        // is consumed and no dialog opens.
        if (id == R.id.system_mode)
        {
            if (isConnectedAndOnline(mDeviceId, isOnline()))
            {
                showThermostatModeChange();
            }

            return true;
        }
        else if (id == R.id.fan_mode)
        {
            if (isConnectedAndOnline(mDeviceId, isOnline()))
            {
                showThermostatFanModeChange();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each menu item is enabled only after the matching supported-modes report is in the static
     * data. sendCommands asks for those reports while they are missing.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.system_mode);
        menuItem.setEnabled((mStaticStateData != null) && mStaticStateData.has("thermostatModeSupportedReport"));
        menuItem = menu.findItem(R.id.fan_mode);
        menuItem.setEnabled((mStaticStateData != null) && mStaticStateData.has("thermostatFanModeSupportedReport"));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the temperature-unit preference matters here. The scale is recomputed before
        // setupUI runs, so every value is converted again into the new unit. Any exception from
        // setupUI is printed and not rethrown.
        if (key.equals("use_celsius"))
        {
            mUseC = Persistence.getUseCelsius();
            mScale = mUseC ? TemperatureScale.CELSIUS : TemperatureScale.FAHRENHEIT;

            try
            {
                setupUI();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Read before the base class runs, because setupUI uses it to build a default title such
        // as "Thermostat 5".
        mThermostat = getString(R.string.thermostat);

        mBatteryLevel = view.findViewById(R.id.battery_level);
        mBatteryLevelText = view.findViewById(R.id.batt_level);
        mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        mIncrease = view.findViewById(R.id.buttonUp);
        mDecrease = view.findViewById(R.id.buttonDown);
        mActual = view.findViewById(R.id.actual);
        mSetpoint = view.findViewById(R.id.setpoint);
        mHumidity = view.findViewById(R.id.humidity);
        mMode = view.findViewById(R.id.mode);
        mState = view.findViewById(R.id.state);
        mFanMode = view.findViewById(R.id.fanMode);
        mFanState = view.findViewById(R.id.fanState);
        mBusy = view.findViewById(R.id.busy_spinner);
        // The unit preference is read and mScale is set before super.onViewCreated, so any setup
        // the base class does from there sees the correct scale.
        mUseC = Persistence.getUseCelsius();

        if (mUseC)
        {
            mScale = TemperatureScale.CELSIUS;
        }
        else
        {
            mScale = TemperatureScale.FAHRENHEIT;
        }

        // Registered here and removed in onDestroy.
        Persistence.registerListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    void reset()
    {
        super.reset();

        // Tells the user a refresh has started.
        StyledSnackbar.make(mActual, mRefreshing, Snackbar.LENGTH_LONG).show();

        // Cancels a debounced setpoint change that has not been sent yet. A button press within
        // the last 3 seconds is then dropped and never sent. purge removes the cancelled task from
        // the executor's queue.
        if (mFuture != null)
        {
            mFuture.cancel(true);
            mFuture = null;
            App.sScheduledExecutor.purge();
        }
    }

    // Debounces repeated setpoint presses into a single command sent after a short delay.
    private void scheduleSetpointCommand()
    {
        // Cancels any earlier pending send so that only the latest press produces a command. For
        // example, presses at 0 s, 1 s and 2 s lead to one send at about 5 s, carrying the final
        // mTarget.
        if (mFuture != null)
        {
            mFuture.cancel(true);
            mFuture = null;
            App.sScheduledExecutor.purge();
        }

        // The 3-second delay is the window in which further presses are merged into one command.
        mFuture = App.sScheduledExecutor.schedule(mPendingRunnable, 3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Queues the read requests for this refresh on top of those from the base class. Each request
     * runs only if isFirstIssue returns true for the current mCommandRequestId and its tag. Every
     * request increments mMultiplier before multiplying it by 125 ms, so the requests go out 125
     * ms apart. For example, if mMultiplier is 2 on entry, the first three are scheduled at 375,
     * 500 and 625 ms.
     */
    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();

        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "mode"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatMode(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "airTemp"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatCurrentAirTemp(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        // Operating state, fan state and battery are only queried when the node lists the matching
        // command class.
        if (hasCommandClass("thermostatOperatingState") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "operatingState"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatOperatingState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "fanMode"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanMode(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("thermostatFanState") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "fanState"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("battery") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "battery"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveBatteryLevelState(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        // Supported system modes and fan modes are only asked for while the static data lacks
        // them. Once they are present, onPrepareOptionsMenu enables the matching menu items.
        if (!mStaticStateData.has("thermostatModeSupportedReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedModes"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatModeSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        if (!mStaticStateData.has("thermostatFanModeSupportedReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedFanModes"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanModeSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        // When the supported-setpoints report is known, each setpoint type marked true is read on
        // its own. Otherwise the supported list is requested first, and the readings can only
        // follow on a later pass once that report has arrived.
        if (mStaticStateData.has("thermostatSetpointSupportedReport"))
        {
            if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoints"))
            {
                JSONObject supportedSetpoints = mStaticStateData.optJSONObject("thermostatSetpointSupportedReport");

                if (supportedSetpoints != null)
                {
                    Iterator<String> keys = supportedSetpoints.keys();

                    // The loop stops early if isReady turns false, so setpoint types that were not
                    // reached are not queried in this pass.
                    while (keys.hasNext() && isReady())
                    {
                        String key = keys.next();
                        ThermostatSetpointType setpointType = ThermostatSetpointType.getFromValue(key);

                        // Keys that ThermostatSetpointType does not recognise, and keys marked
                        // false, are skipped.
                        if ((setpointType != null) && supportedSetpoints.optBoolean(key, false))
                        {
                            // setpointType is a fresh local for each key, so each scheduled lambda
                            // captures its own type.
                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, setpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        }
        else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedSetpoints"))
        {
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointSupported(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
        }

        // Multilevel sensors are discovered in stages. If both the supported-sensors and
        // supported-scales reports are known, each sensor is read in a chosen scale. If only the
        // sensors are known, their scales are asked for first. Failing that, the sensors are read
        // without a scale. If the sensors are unknown, the command class version decides between
        // asking for the sensor list and a plain reading. If the version is unknown too, the
        // version is requested when the node supports the version class.
        if (hasCommandClass("sensorMultilevel"))
        {
            if (mStaticStateData.has("sensorMultilevelSupportedSensorReport"))
            {
                JSONObject supportedSensors = mStaticStateData.optJSONObject("sensorMultilevelSupportedSensorReport");

                if (supportedSensors != null)
                {
                    if (mStaticStateData.has("sensorMultilevelSupportedScaleReport"))
                    {
                        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorReadings"))
                        {
                            Iterator<String> keys = supportedSensors.keys();

                            while (keys.hasNext())
                            {
                                String key = keys.next();

                                try
                                {
                                    if (supportedSensors.optBoolean(key, false))
                                    {
                                        // The first scale key marked true, in the JSON iteration
                                        // order, is chosen. If no key is true, scale stays null
                                        // and is passed on as null.
                                        SensorScale scale = null;
                                        SensorType sensorType = SensorType.getFromValue(key);
                                        JSONObject supportedScales = mStaticStateData.optJSONObject("sensorMultilevelSupportedScaleReport");

                                        if (supportedScales == null)
                                        {
                                            continue;
                                        }

                                        JSONObject supported = supportedScales.optJSONObject(sensorType.getJsonString());

                                        if (supported == null)
                                        {
                                            continue;
                                        }

                                        Iterator<String> scalesKeys = supported.keys();

                                        while (scalesKeys.hasNext())
                                        {
                                            String scalesKey = scalesKeys.next();

                                            if (supported.optBoolean(scalesKey, false))
                                            {
                                                scale = SensorScale.getFromValue(scalesKey);
                                                break;
                                            }
                                        }

                                        // Any temperature scale is replaced by the user's
                                        // preference. For example, a sensor that offers {celsius:
                                        // true} is read in Fahrenheit when mUseC is false.
                                        // Non-temperature scales are kept as found.
                                        if ((scale == SensorScale.CELSIUS) || (scale == SensorScale.FAHRENHEIT))
                                        {
                                            if (mUseC)
                                            {
                                                scale = SensorScale.CELSIUS;
                                            }
                                            else
                                            {
                                                scale = SensorScale.FAHRENHEIT;
                                            }
                                        }

                                        // Effectively-final copy so the lambda can capture the
                                        // chosen scale.
                                        final SensorScale scale1 = scale;
                                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelReading(mDeviceId, mNodeId, sensorType, scale1), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedScales"))
                    {
                        Iterator<String> keys = supportedSensors.keys();

                        while (keys.hasNext())
                        {
                            String key = keys.next();

                            try
                            {
                                if (supportedSensors.optBoolean(key, false))
                                {
                                    final SensorType sensorType = SensorType.getFromValue(key);
                                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelSupportedScales(mDeviceId, mNodeId, sensorType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorReadings"))
                    {
                        Iterator<String> keys = supportedSensors.keys();

                        while (keys.hasNext())
                        {
                            String key = keys.next();

                            try
                            {
                                if (supportedSensors.optBoolean(key, false))
                                {
                                    final SensorType sensorType = SensorType.getFromValue(key);
                                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelReading(mDeviceId, mNodeId, sensorType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else
            {

                if (mStaticStateData.has("versionCommandClassReport"))
                {
                    // Stays 0 when the report has no sensorMultilevel entry, which selects the
                    // plain reading below.
                    int version = 0;
                    JSONObject report = mStaticStateData.optJSONObject("versionCommandClassReport");
                    report = report.optJSONObject("sensorMultilevel");

                    if (report != null)
                    {
                        version = report.optInt("commandClassVersion");
                    }

                    // Version 5 or later gets the supported-sensors request, which leads to
                    // per-sensor reads on a later pass. Older versions, or an already-issued
                    // request, fall back to a single plain reading.
                    if ((version >= 5) && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiSensors"))
                    {
                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelSupportedSensors(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                    }
                    else if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReading"))
                    {
                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveSensorMultilevelReading(mDeviceId, mNodeId), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                    }
                }
                else
                {
                    // Without a version report, the command class version is asked for, so a later
                    // pass can take the branch above.
                    if (hasCommandClass("version"))
                    {
                        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiVersion"))
                        {
                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCommandClassVersion(mDeviceId, mNodeId, "sensorMultilevel"), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores its argument and builds the desired state from mTarget, mScale and mSetpointType.
     * mTarget is rounded again: 0.5 steps in Celsius, whole degrees in Fahrenheit, where the value
     * is stored as an int. The object passed on looks like {commandClass: thermostatSetpoint,
     * command: thermostatSetpointReport, data: {<setpoint type>: {scale, value}}}. Its data part
     * has the same layout setupUI reads under "thermostatSetpointReport", so the pending value is
     * drawn like a device report.
     */
    @Override
    <T> void setDesiredState(T desiredState)
    {
        JSONObject stateData1;
        JSONObject data1 = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("scale", mScale.getJsonString());

            if (mUseC)
            {
                mTarget = Math.round(mTarget * 2.0) / 2.0;
                jsonObject.put("value", mTarget);
            }
            else
            {
                mTarget = Math.round(mTarget);
                jsonObject.put("value", (int) mTarget);
            }

            // mTarget has already been rounded at this point even when the method returns without
            // recording anything.
            if ((mSetpointType == null) && (mTstatMode == null))
            {
                return;
            }

            // With no type chosen yet, the type is derived from the mode and kept in mSetpointType
            // for later commands. A mode without a setpoint type ends the method here.
            if (mSetpointType == null)
            {
                mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);
            }

            if (mSetpointType == null)
            {
                return;
            }

            data1.put(mSetpointType.getJsonString(), jsonObject);
            stateData1 = new JSONObject();
            stateData1.put("commandClass", "thermostatSetpoint");
            stateData1.put("command", "thermostatSetpointReport");
            stateData1.put("data", data1);
            // The device id, node id, 0 and the report-shaped object are passed to
            // ZWaveResponse.processCompoundDesiredState. The returned value is not used.
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, stateData1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records a pending fan mode, shaped like the fan-mode report that setupUI reads, with the
     * mode string under "fanMode". setupUI then shows it before the device confirms.
     */
    private void setFanModeDesiredState(String mode)
    {
        JSONObject stateData;
        JSONObject data = new JSONObject();

        try
        {
            stateData = new JSONObject();
            stateData.put("commandClass", "thermostatFanMode");
            stateData.put("command", "thermostatFanModeReport");
            data.put("fanMode", mode);
            stateData.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, stateData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * setupUI hides the step buttons and removes their click handlers on every pass. This method
     * puts them back, and only the setpoint branches that can show a value call it. The buttons
     * are enabled only when isReady returns true.
     */
    @Override
    void setListeners()
    {
        mIncrease.setOnClickListener((view) -> changeSetpoint(true));
        mDecrease.setOnClickListener((view) -> changeSetpoint(false));
        mDecrease.setVisibility(View.VISIBLE);
        mIncrease.setVisibility(View.VISIBLE);
        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());
    }

    /**
     * Records a pending system mode in the same report shape that setupUI reads, with the mode
     * string under "mode".
     */
    private void setModeDesiredState(String mode)
    {
        JSONObject stateData;
        JSONObject data = new JSONObject();

        try
        {
            stateData = new JSONObject();
            stateData.put("commandClass", "thermostatMode");
            stateData.put("command", "thermostatModeReport");
            data.put("mode", mode);
            stateData.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, stateData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the whole screen from scratch. The mode, operating state, fan mode and setpoint
     * sections each prefer desired data over reported data. The desired flag is never cleared, so
     * once any section finds pending data the spinner stays visible. The final setpoint section
     * alone sets the spinner to VISIBLE or GONE. The order of the sections matters: the mode text
     * is read by the operating-state check, and the operating state feeds the fan state.
     */
    @Override
    void setupUI() throws Exception
    {
        if (TextUtils.isEmpty(mDeviceName))
        {
            mDeviceName = mThermostat + " " + mNodeId;
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
        mMode.setText(null);
        mState.setText(null);
        mActual.setText("--");
        mSetpoint.setText("--");
        // The step buttons start hidden and without handlers. A setpoint branch that can show a
        // number calls setListeners to bring them back.
        mDecrease.setVisibility(View.GONE);
        mIncrease.setVisibility(View.GONE);
        mDecrease.setEnabled(isReady());
        mIncrease.setEnabled(isReady());
        mIncrease.setOnClickListener(null);
        mDecrease.setOnClickListener(null);

        // The not-responding snackbar is only shown when an earlier one is not already shown or
        // queued, so repeated refreshes do not stack them.
        if ((mNotRespondingSnackbar == null || !mNotRespondingSnackbar.isShownOrQueued()) && (!isResponding()))
        {
            mNotRespondingSnackbar = StyledSnackbar.make(mActual, mNotResponding, Snackbar.LENGTH_LONG);
            mNotRespondingSnackbar.show();
        }

        // Cleared so that a missing mode report leaves the setpoint logic without a mode, instead
        // of using the one from the last pass.
        mTstatMode = null;

        JSONObject data = null;
        boolean desired = false;

        if (mDesiredStateData.has("thermostatModeReport"))
        {
            desired = true;
            data = mDesiredStateData.optJSONObject("thermostatModeReport");
        }
        else if (mStateData.has("thermostatModeReport"))
        {
            data = mStateData.optJSONObject("thermostatModeReport");
        }

        if (desired)
        {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (data != null)
        {
            String value = data.optString("mode");

            if (!TextUtils.isEmpty(value))
            {
                mTstatMode = ThermostatMode.getFromValue(value);

                int stringId = mTstatMode.getStringResourceId();
                String string = getActivity().getString(stringId);
                // The localized mode name is shown only while the device responds. Otherwise the
                // not-responding text is shown.
                mMode.setText(!isResponding() ? mNotResponding : string);
            }
        }
        else
        {
            // No mode data at all: shows the refreshing text while the device responds, and the
            // not-responding text otherwise.
            mMode.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        data = null;
        ThermostatState state = null;

        if (mDesiredStateData.has("thermostatOperatingStateReport"))
        {
            desired = true;
            data = mDesiredStateData.optJSONObject("thermostatOperatingStateReport");
        }
        else if (mStateData.has("thermostatOperatingStateReport"))
        {
            data = mStateData.optJSONObject("thermostatOperatingStateReport");
        }

        if (desired)
        {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (data != null)
        {
            String value = data.optString("operatingState");
            CharSequence c = mMode.getText();
            String s = c.toString();

            // The operating state is shown only when it has a value, the mode line does not show
            // the refreshing text, and the device responds. Otherwise the line is left empty.
            if (!TextUtils.isEmpty(value) && !mRefreshing.equals(s) && isResponding())
            {
                state = ThermostatState.getFromValue(value);

                if (state != null)
                {
                    mState.setText(state.getStringResourceId());
                }
                else
                {
                    mState.setText(null);
                }
            }
            else
            {
                mState.setText(null);
            }
        }
        else
        {
            // state stays null on this path and on the empty-line paths above, and that null is
            // what reaches getFanStateForState below.
            mState.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        data = null;

        if (mDesiredStateData.has("thermostatFanModeReport"))
        {
            desired = true;
            data = mDesiredStateData.optJSONObject("thermostatFanModeReport");
        }
        else if (mStateData.has("thermostatFanModeReport"))
        {
            data = mStateData.optJSONObject("thermostatFanModeReport");
        }

        if (desired)
        {
            mBusy.setVisibility(View.VISIBLE);
        }

        if (data != null)
        {
            String value = data.optString("fanMode");

            if (!TextUtils.isEmpty(value))
            {
                // A fan-mode string the enum does not recognise leaves the line blank. An empty
                // string leaves the text as it was cleared or set earlier.
                ThermostatFanMode fanMode = ThermostatFanMode.getFromValue(value);

                if (fanMode != null)
                {
                    mFanMode.setText(fanMode.getStringResourceId());
                }
                else
                {
                    mFanMode.setText(null);
                }
            }
        }
        else
        {
            mFanMode.setText(isResponding() ? mRefreshing : mNotResponding);
        }

        if (mDesiredStateData.has("thermostatSetpointReport"))
        {
            desired = true;
            mSetpointReportData = mDesiredStateData.optJSONObject("thermostatSetpointReport");
        }
        else if (mStateData.has("thermostatSetpointReport"))
        {
            mSetpointReportData = mStateData.optJSONObject("thermostatSetpointReport");
        }

        // Last use of the sticky flag. The spinner is visible if any section in this pass found
        // pending data, and hidden otherwise.
        if (desired)
        {
            mBusy.setVisibility(View.VISIBLE);
        }
        else
        {
            mBusy.setVisibility(View.GONE);
        }

        if (mSetpointReportData != null)
        {
            // With the mode OFF or unknown, no setpoint applies, so "--" stays on screen and the
            // buttons stay hidden.
            if ((mTstatMode != null) && (mTstatMode != ThermostatMode.OFF))
            {
                // In AUTO the normal heating and cooling setpoints are shown, and in AWAY the away
                // ones. The cooling value goes on the first line and the heating value on the
                // second. Both setpoints are needed, and each value is converted into the display
                // scale when its scale differs.
                if ((mTstatMode == ThermostatMode.AUTO) || (mTstatMode == ThermostatMode.AWAY))
                {
                    JSONObject heatingReport = null;
                    JSONObject coolingReport = null;
                    TemperatureScale heatScale;
                    TemperatureScale coolingScale;
                    double cooling;
                    double heating;

                    if (mTstatMode == ThermostatMode.AUTO)
                    {
                        heatingReport = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                        coolingReport = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
                    }
                    else
                    {
                        heatingReport = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                        coolingReport = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
                    }

                    if ((heatingReport != null) && (coolingReport != null))
                    {
                        heating = heatingReport.optDouble("value", -40);
                        heatScale = TemperatureScale.getFromValue(heatingReport.optString("scale"));
                        cooling = coolingReport.optDouble("value", -40);
                        coolingScale = TemperatureScale.getFromValue(coolingReport.optString("scale"));

                        // optDouble falls back to -40, and only values above -40 count as present,
                        // so a stored -40 is treated as missing. Both scales must also be
                        // recognised.
                        if (((heating > -40) && (cooling > -40)) && ((heatScale != null) && (coolingScale != null)))
                        {
                            if (mScale == TemperatureScale.CELSIUS)
                            {
                                if (heatScale == TemperatureScale.FAHRENHEIT)
                                {
                                    // For example, a heating setpoint of 68 °F shown in Celsius
                                    // becomes (68 − 32) / 1.8 = 20.0.
                                    heating = (heating - 32) / 1.8;
                                }

                                if (coolingScale == TemperatureScale.FAHRENHEIT)
                                {
                                    cooling = (cooling - 32) / 1.8;
                                }
                            }
                            else
                            {
                                if (heatScale == TemperatureScale.CELSIUS)
                                {
                                    // For example, 25 °C shown in Fahrenheit becomes 25 × 1.8 + 32
                                    // = 77.
                                    heating = (heating * 1.8) + 32;
                                }

                                if (coolingScale == TemperatureScale.CELSIUS)
                                {
                                    cooling = (cooling * 1.8) + 32;
                                }
                            }

                            // Cooling setpoint is shown on the first line, heating on the second.
                            if (mUseC)
                            {
                                // Rounds to the nearest half degree for display. For example, 20.3
                                // × 2 = 40.6 rounds to 41, and 41 / 2 = 20.5.
                                double coolingDisplay = Math.round(cooling * 2.0) / 2.0;
                                double heatingDisplay = Math.round(heating * 2.0) / 2.0;
                                mSetpoint.setText(String.format("%2.1f", coolingDisplay));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.format("%2.1f", heatingDisplay));
                            }
                            else
                            {
                                double coolingDisplay = Math.round(cooling);
                                double heatingDisplay = Math.round(heating);
                                mSetpoint.setText(String.valueOf((int) coolingDisplay));
                                mSetpoint.append("\n");
                                mSetpoint.append(String.valueOf((int) heatingDisplay));
                            }

                            mSetpoint.setVisibility(View.VISIBLE);
                            // The buttons come back here, but in AUTO/AWAY changeSetpoint makes
                            // them open the dual-setpoint dialog instead of stepping.
                            setListeners();
                        }
                        else
                        {
                            mSetpoint.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        mSetpoint.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // Single-setpoint modes: the mode decides which setpoint entry in the report
                    // is shown and later changed.
                    mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);

                    if (mSetpointType != null)
                    {
                        JSONObject report = mSetpointReportData.optJSONObject(mSetpointType.getJsonString());

                        // Only the listed modes show a setpoint. All other modes hide the number
                        // but keep its space in the layout.
                        switch (mTstatMode)
                        {
                            case AUTO_CHANGEOVER:
                            case COOL:
                            case DRY_AIR:
                            case ENERGY_SAVE_COOL:
                            case ENERGY_SAVE_HEAT:
                            case FULL_POWER:
                            case FURNACE:
                            case HEAT:
                            case AUX_HEAT:
                            case MOIST_AIR:
                                mSetpoint.setVisibility(View.VISIBLE);

                                if (report != null)
                                {
                                    double temp = report.optDouble("value", -40);
                                    TemperatureScale sourceScale = TemperatureScale.getFromValue(report.optString("scale"));

                                    if ((temp > -40) && (sourceScale != null))
                                    {
                                        if (mUseC)
                                        {
                                            if (sourceScale == TemperatureScale.FAHRENHEIT)
                                            {
                                                temp = (temp - 32) / 1.8;
                                            }

                                            temp = Math.round(temp * 2.0) / 2.0;
                                            mSetpoint.setText(String.format("%2.1f", temp));
                                        }
                                        else
                                        {
                                            if (sourceScale == TemperatureScale.CELSIUS)
                                            {
                                                temp = (temp * 1.8) + 32;
                                            }

                                            temp = Math.round(temp);
                                            mSetpoint.setText(String.valueOf((int) temp));
                                        }

                                        // Copies the displayed, rounded value into mTarget, so the
                                        // next button press steps from what the user sees.
                                        mTarget = temp;
                                        setListeners();
                                    }
                                    else
                                    {
                                        mSetpoint.setText("--");

                                        // A missing or unusable value triggers a re-read of this
                                        // one setpoint. The "setpoint" tag means it is sent at
                                        // most once per request id, and only when isReady returns
                                        // true.
                                        if (isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                                        {
                                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                }
                                else
                                {
                                    mSetpoint.setText("--");

                                    if (isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                                    {
                                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                                    }
                                }

                                break;

                            default:
                                mSetpoint.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                    else
                    {
                        // The mode maps to no setpoint type, so the number is hidden and both
                        // buttons are disabled.
                        mSetpoint.setVisibility(View.INVISIBLE);

                        configureButtons(false);
                    }
                }
            }
            else
            {
                mSetpoint.setText("--");
            }
        }
        else
        {
            // No setpoint report at all yet: the setpoint for the current mode is asked for, once
            // per request id, when isReady returns true.
            if (mTstatMode != null)
            {
                mSetpointType = ThermostatSetpointType.getSetpointTypeForMode(mTstatMode);

                if (mSetpointType != null)
                {
                    if (isReady() && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "setpoint"))
                    {
                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpoint(mDeviceId, mNodeId, mSetpointType), ++mMultiplier * 125, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }

        // The fan state shown is derived from the operating state found above, and not from a
        // fan-state report.
        ThermostatFanState fanState = ThermostatFanState.getFanStateForState(state);
        mFanState.setText(fanState.getStringResourceId());

        // The room temperature and humidity come only from the multilevel sensor report, and only
        // while the device responds. Otherwise both are blanked.
        if (isResponding() && mStateData.has("sensorMultilevelReport"))
        {
            JSONObject report = mStateData.optJSONObject("sensorMultilevelReport");
            JSONObject data2 = report.optJSONObject("temperature");

            if (data2 != null)
            {
                double temp = data2.optDouble("sensorValue", -40);
                TemperatureScale sourceScale = TemperatureScale.getFromValue(data2.optString("scale"));

                // Uses the same -40 sentinel and scale check as the setpoints. The value is
                // converted to the user's unit and rounded to 0.5 °C or to whole °F.
                if ((temp > -40) && (sourceScale != null))
                {
                    if (mUseC)
                    {
                        if (sourceScale == TemperatureScale.FAHRENHEIT)
                        {
                            temp = (temp - 32) / 1.8;
                        }

                        temp = Math.round(temp * 2.0) / 2.0;
                        mActual.setText(String.format("%2.1f", temp));
                    }
                    else
                    {
                        if (sourceScale == TemperatureScale.CELSIUS)
                        {
                            temp = (temp * 1.8) + 32;
                        }

                        temp = Math.round(temp);
                        mActual.setText(String.valueOf((int) temp));
                    }
                }
                else
                {
                    mActual.setText("--");
                }
            }

            // report now points to the humidity object. When there is no temperature object, the
            // room temperature keeps the "--" set at the start of this method.
            report = report.optJSONObject("humidity");

            if (report != null)
            {
                double humid = report.optDouble("sensorValue", -40);

                if (humid == -40)
                {
                    mHumidity.setText(null);
                }
                else
                {
                    // Humidity is cut down to a whole percent, not rounded. For example, 45.7 is
                    // shown as "45%".
                    mHumidity.setText(String.format("%d%%", (int) humid));
                }
            }
            else
            {
                mHumidity.setText(null);
            }
        }
        else
        {
            mActual.setText("--");
            mHumidity.setText(null);
        }

        // The battery row appears only for nodes whose state holds a battery report, and is
        // removed from the layout otherwise.
        if (mStateData.has("batteryReport"))
        {
            mBatteryWrapper.setVisibility(View.VISIBLE);

            Drawable drawable;
            int level;

            if (isResponding())
            {
                JSONObject batt = mStateData.optJSONObject("batteryReport");

                // 50 is used when the report has no level. 255 is shown as 15, and anything else
                // is clamped to 0–100. For example, 255 becomes 15, which is drawn red and
                // labelled "15%".
                level = batt.optInt("batteryLevel", 50);

                if (level == 255)
                {
                    level = 15;
                }

                level = Math.max(0, Math.min(level, 100));

                // Colour bands: below 20 is red, 20 to 49 is orange, and 50 or more is green.
                if (level < 20)
                {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                }
                else if (level < 50)
                {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange);
                }
                else
                {
                    drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);
                }

                mBatteryLevelText.setVisibility(View.VISIBLE);
            }
            else
            {
                // A device that does not respond shows a fixed red bar at 5 with the percentage
                // text hidden, so no stale level is shown.
                level = 5;
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                mBatteryLevelText.setVisibility(View.INVISIBLE);
            }

            mBatteryLevel.setProgressDrawable(drawable);
            mBatteryLevel.setProgress(level);
            String label = level + "%";
            mBatteryLevelText.setText(label);
        }
        else
        {
            mBatteryWrapper.setVisibility(View.GONE);
        }
    }


    /**
     * Opens a dialog with a cooling picker and a heating picker for AUTO or AWAY mode. It starts
     * from the reported setpoints, or from 22 °C / 72 °F when a value is missing. Values are
     * converted and rounded into the display scale, then formatted the same way as the picker
     * entries, so indexOf can find them.
     */
    private void showSetpointsDialog(ThermostatMode mode)
    {
        JSONObject heating = null;
        JSONObject cooling = null;
        double heatingSetpoint = (mScale == TemperatureScale.CELSIUS) ? 22 : 72;
        double coolingSetpoint = (mScale == TemperatureScale.CELSIUS) ? 22 : 72;

        if (mSetpointReportData != null)
        {
            double setpoint;
            TemperatureScale tempScale;

            if (mode == ThermostatMode.AUTO)
            {
                heating = mSetpointReportData.optJSONObject(ThermostatSetpointType.HEATING.getJsonString());
                cooling = mSetpointReportData.optJSONObject(ThermostatSetpointType.COOLING.getJsonString());
            }
            else if (mode == ThermostatMode.AWAY)
            {
                heating = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_HEATNG.getJsonString());
                cooling = mSetpointReportData.optJSONObject(ThermostatSetpointType.AWAY_COOLING.getJsonString());
            }

            if (heating != null)
            {
                // A setpoint object without a value gives 0, which is then converted and rounded
                // like any other value.
                setpoint = heating.optDouble("value", 0);
                tempScale = TemperatureScale.getFromValue(heating.optString("scale"));

                if (mUseC)
                {
                    if (tempScale == TemperatureScale.FAHRENHEIT)
                    {
                        setpoint = (setpoint - 32) / 1.8;
                    }

                    heatingSetpoint = Math.round(setpoint * 2.0) / 2.0;
                }
                else
                {
                    if (tempScale == TemperatureScale.CELSIUS)
                    {
                        setpoint = (setpoint * 1.8) + 32;
                    }

                    heatingSetpoint = Math.round(setpoint);
                }
            }

            if (cooling != null)
            {
                setpoint = cooling.optDouble("value", 0);
                tempScale = TemperatureScale.getFromValue(cooling.optString("scale"));

                if (mUseC)
                {
                    if (tempScale == TemperatureScale.FAHRENHEIT)
                    {
                        setpoint = (setpoint - 32) / 1.8;
                    }

                    coolingSetpoint = Math.round(setpoint * 2.0) / 2.0;
                }
                else
                {
                    if (tempScale == TemperatureScale.CELSIUS)
                    {
                        setpoint = (setpoint * 1.8) + 32;
                    }

                    coolingSetpoint = Math.round(setpoint);
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialog = inflater.inflate(R.layout.dialog_setpoints_input, null, false);
        final NumberPicker coolingPicker = dialog.findViewById(R.id.cooling);
        final NumberPicker heatingPicker = dialog.findViewById(R.id.heating);
        Branding.getInstance().applyBranding(coolingPicker);
        Branding.getInstance().applyBranding(heatingPicker);

        final List<String> setpoints = new ArrayList<>();
        final String heatingSetpointCopy;
        final String coolingSetpointCopy;

        // The list runs downward, so index 0 holds the highest value. Celsius gives 35.0 down to
        // 4.0 in 0.5 steps, which is 63 entries; Fahrenheit gives 95 down to 40, which is 56
        // entries.
        if (mUseC)
        {
            for (int i = 70; i >= 8; i--)
            {
                setpoints.add(String.format("%2.1f", (i / 2.0)));
            }

            // Formatted with the same "%2.1f" pattern as the list entries, so the string
            // comparisons in indexOf and the OK handler match. String.format follows the default
            // locale and may write a comma as the decimal mark, which is why every parse replaces
            // ',' with '.'.
            heatingSetpointCopy = String.format("%2.1f", heatingSetpoint);
            coolingSetpointCopy = String.format("%2.1f", coolingSetpoint);
        }
        else
        {
            for (int i = 95; i >= 40; i--)
            {
                setpoints.add(String.valueOf(i));
            }

            heatingSetpointCopy = String.valueOf((int) heatingSetpoint);
            coolingSetpointCopy = String.valueOf((int) coolingSetpoint);
        }

        String[] displayedValues = setpoints.toArray(new String[0]);

        coolingPicker.setDisplayedValues(displayedValues);
        coolingPicker.setMaxValue(displayedValues.length - 1);
        // indexOf returns -1 when the current setpoint lies outside the list range.
        int index = setpoints.indexOf(coolingSetpointCopy);
        coolingPicker.setValue(index);
        coolingPicker.setWrapSelectorWheel(false);
        heatingPicker.setDisplayedValues(displayedValues);
        heatingPicker.setMaxValue(displayedValues.length - 1);
        index = setpoints.indexOf(heatingSetpointCopy);
        heatingPicker.setValue(index);
        heatingPicker.setWrapSelectorWheel(false);

        // Keep a minimum gap between the cooling and heating setpoints.
        coolingPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
        {
            double newCooling = Double.parseDouble(setpoints.get(newVal).replace(',', '.'));
            double heatingVal = Double.parseDouble(setpoints.get(heatingPicker.getValue()).replace(',', '.'));
            // The gap is 2 degrees in Celsius and 4 in Fahrenheit. For example, with heating at 68
            // °F, moving cooling to 70 leaves a gap of 2, which is less than 4, so heating is
            // moved to 66.
            double diff = mUseC ? 2.0 : 4.0;

            if ((newCooling - heatingVal) < diff)
            {
                int heatingIndex;
                heatingVal = newCooling - diff;

                if (mUseC)
                {
                    heatingIndex = setpoints.indexOf(String.format("%2.1f", heatingVal));
                }
                else
                {
                    heatingIndex = setpoints.indexOf(String.valueOf((int) heatingVal));
                }

                // If the pushed heating value is not in the list, heating goes to the last index,
                // which is the lowest temperature because the list runs downward.
                heatingPicker.setValue((heatingIndex < 0) ? (setpoints.size() - 1) : heatingIndex);
            }
        });

        heatingPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
        {
            double newHeating = Double.parseDouble(setpoints.get(newVal).replace(',', '.'));
            double coolingVal = Double.parseDouble(setpoints.get(coolingPicker.getValue()).replace(',', '.'));
            double diff = mUseC ? 2.0 : 4.0;

            // Mirror of the cooling rule. For example, raising heating to 23.0 °C with cooling at
            // 24.0 gives a gap of 1, so cooling is moved to 25.0.
            if ((coolingVal - newHeating) < diff)
            {
                int coolingIndex;
                coolingVal = newHeating + diff;

                if (mUseC)
                {
                    coolingIndex = setpoints.indexOf(String.format("%2.1f", coolingVal));
                }
                else
                {
                    coolingIndex = setpoints.indexOf(String.valueOf((int) coolingVal));
                }

                coolingPicker.setValue(coolingIndex);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_manage_setpoints_title);
        builder.setView(dialog);
        // The dialog can only be closed with Cancel or OK.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);

        // OK compares each picker's text with the value the dialog opened with, and sends only the
        // side that changed. Each change goes out at once, without the debounce used by the
        // buttons. When both sides changed, heating is sent first and then cooling, so mTarget and
        // mSetpointType end up holding the cooling values.
        if (mUseC)
        {
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
            {
                // Starts from the current type. This dialog is only opened for AUTO or AWAY, and
                // those two branches replace it.
                ThermostatSetpointType setpointType = mSetpointType;

                if (!displayedValues[heatingPicker.getValue()].equals(heatingSetpointCopy))
                {
                    mTarget = Double.parseDouble(displayedValues[heatingPicker.getValue()].replace(',', '.'));

                    if (mode == ThermostatMode.AUTO)
                    {
                        setpointType = ThermostatSetpointType.HEATING;
                    }
                    else if (mode == ThermostatMode.AWAY)
                    {
                        setpointType = ThermostatSetpointType.AWAY_HEATNG;
                    }

                    // Redraws the two-line display with the new heating value under the cooling
                    // value the dialog opened with, matching setupUI's order of cooling first and
                    // heating second.
                    mSetpoint.setText(String.format("%2.1f", Double.parseDouble(coolingSetpointCopy.replace(',', '.'))));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", mTarget));
                    mBusy.setVisibility(View.VISIBLE);
                    // mSetpointType is set before setDesiredState so that the pending value is
                    // recorded under the setpoint that actually changed.
                    mSetpointType = setpointType;
                    setDesiredState(null);

                    if (App.sDemoMode)
                    {
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, setpointType, mTarget, mScale);
                    }
                    else
                    {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpointType, mTarget, mScale);
                    }
                }

                if (!displayedValues[coolingPicker.getValue()].equals(coolingSetpointCopy))
                {
                    mTarget = Double.parseDouble(displayedValues[coolingPicker.getValue()].replace(',', '.'));

                    if (mode == ThermostatMode.AUTO)
                    {
                        setpointType = ThermostatSetpointType.COOLING;
                    }
                    else if (mode == ThermostatMode.AWAY)
                    {
                        setpointType = ThermostatSetpointType.AWAY_COOLING;
                    }

                    mSetpoint.setText(String.format("%2.1f", mTarget));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.format("%2.1f", Double.parseDouble(heatingSetpointCopy.replace(',', '.'))));
                    mBusy.setVisibility(View.VISIBLE);
                    mSetpointType = setpointType;
                    setDesiredState(null);

                    if (App.sDemoMode)
                    {
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, setpointType, mTarget, mScale);
                    }
                    else
                    {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpointType, mTarget, mScale);
                    }
                }
            });
        }
        else
        {
            // Fahrenheit version of the same OK handler. The entries are whole numbers, so
            // Integer.parseInt reads them directly with no decimal-mark replacement.
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
            {
                ThermostatSetpointType setpointType = mSetpointType;

                if (!displayedValues[heatingPicker.getValue()].equals(heatingSetpointCopy))
                {
                    mTarget = Integer.parseInt(displayedValues[heatingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                    {
                        setpointType = ThermostatSetpointType.HEATING;
                    }
                    else if (mode == ThermostatMode.AWAY)
                    {
                        setpointType = ThermostatSetpointType.AWAY_HEATNG;
                    }

                    mSetpoint.setText(String.valueOf(Integer.parseInt(coolingSetpointCopy)));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf((int) mTarget));
                    mBusy.setVisibility(View.VISIBLE);
                    mSetpointType = setpointType;
                    setDesiredState(null);

                    if (App.sDemoMode)
                    {
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, setpointType, mTarget, mScale);
                    }
                    else
                    {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpointType, mTarget, mScale);
                    }
                }

                if (!displayedValues[coolingPicker.getValue()].equals(coolingSetpointCopy))
                {
                    mTarget = Integer.parseInt(displayedValues[coolingPicker.getValue()]);

                    if (mode == ThermostatMode.AUTO)
                    {
                        setpointType = ThermostatSetpointType.COOLING;
                    }
                    else if (mode == ThermostatMode.AWAY)
                    {
                        setpointType = ThermostatSetpointType.AWAY_COOLING;
                    }

                    mSetpoint.setText(String.valueOf((int) mTarget));
                    mSetpoint.append("\n");
                    mSetpoint.append(String.valueOf(Integer.parseInt(heatingSetpointCopy)));
                    mBusy.setVisibility(View.VISIBLE);
                    mSetpointType = setpointType;
                    setDesiredState(null);

                    if (App.sDemoMode)
                    {
                        Demo.updateThermostatSetpoint(getActivity(), mNodeId, setpointType, mTarget, mScale);
                    }
                    else
                    {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatSetpointChange(mDeviceId, mNodeId, setpointType, mTarget, mScale);
                    }
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        // Branding is applied once the dialog is shown.
        alertDialog.setOnShowListener(dialog1 ->
        {
            AlertDialog d = (AlertDialog) dialog1;
            Branding.getInstance().applyBranding(d);
        });
        alertDialog.show();
    }

    /**
     * Lists the fan modes marked true in the supported report, in the JSON iteration order, with
     * the current mode preselected. getJSONObject throws when no fan-mode report exists. That
     * exception is caught, modes stays null, and no dialog opens. OK sends the chosen mode, and
     * does nothing when nothing is selected.
     */
    private void showThermostatFanModeChange()
    {
        List<String> fanModes = new ArrayList<>();
        String modes[] = null;
        mSelectedIndex = -1;
        JSONObject report;

        try
        {
            report = mStateData.getJSONObject("thermostatFanModeReport");
            String currentMode = report.optString("fanMode");
            JSONObject supported = mStaticStateData.optJSONObject("thermostatFanModeSupportedReport");

            if (supported != null)
            {
                Iterator<String> keys = supported.keys();

                while (keys.hasNext())
                {
                    String mode = keys.next();

                    if (supported.optBoolean(mode, false))
                    {
                        fanModes.add(mode);
                    }
                }
            }

            if (fanModes.size() > 0)
            {
                if (!TextUtils.isEmpty(currentMode))
                {
                    // -1 when the current mode is not in the supported list, which shows the list
                    // with nothing selected.
                    mSelectedIndex = fanModes.indexOf(currentMode);
                }

                modes = new String[fanModes.size()];
                fanModes.toArray(modes);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if ((modes == null) || (modes.length == 0))
        {
            return;
        }

        // The array is turned into localized labels for display only. finalFanModes keeps the raw
        // mode strings at the same indexes, so a chosen index maps back to the value that is sent.
        for (int i = 0; i < modes.length; i++)
        {
            ThermostatFanMode thermostatFanMode = ThermostatFanMode.getFromValue(modes[i]);
            modes[i] = getString(thermostatFanMode.getStringResourceId());
        }

        final List<String> finalFanModes = fanModes;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_fan_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.set_fan_mode, (dialogInterface, which) ->
        {
            if (mSelectedIndex < 0)
            {
                return;
            }

            String newMode = finalFanModes.get(mSelectedIndex);
            mBusy.setVisibility(View.VISIBLE);
            // Records the pending fan mode before sending, so a refresh during the round trip
            // shows the new mode and the spinner.
            setFanModeDesiredState(newMode);

            if (App.sDemoMode)
            {
                Demo.updateThermostatFanMode(getActivity(), mNodeId, newMode);
            }
            else
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatFanModeChange(mDeviceId, mNodeId, ThermostatFanMode.getFromValue(newMode));
            }
        });
        // Only updates the shared index. Nothing is sent until OK is pressed.
        builder.setSingleChoiceItems(modes, mSelectedIndex, (dialogInterface, i) ->
        {
            mSelectedIndex = i;
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog ->
        {
            AlertDialog d = (AlertDialog) dialog;
            Branding.getInstance().applyBranding(d);
        });
        alertDialog.show();
    }

    /**
     * Same flow as the fan-mode dialog, but for the system mode. It needs a mode report in
     * mStateData and uses the supported-modes report from the static data to build the list.
     */
    private void showThermostatModeChange()
    {
        List<String> tstatModes = new ArrayList<>();
        String modes[] = null;
        mSelectedIndex = -1;
        JSONObject report;

        try
        {
            report = mStateData.getJSONObject("thermostatModeReport");
            String currentMode = report.optString("mode");
            JSONObject supported = mStaticStateData.optJSONObject("thermostatModeSupportedReport");

            if (supported != null)
            {
                Iterator<String> keys = supported.keys();

                while (keys.hasNext())
                {
                    String mode = keys.next();

                    if (supported.optBoolean(mode, false))
                    {
                        tstatModes.add(mode);
                    }
                }
            }

            if (tstatModes.size() > 0)
            {
                if (!TextUtils.isEmpty(currentMode))
                {
                    mSelectedIndex = tstatModes.indexOf(currentMode);
                }

                modes = new String[tstatModes.size()];
                tstatModes.toArray(modes);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if ((modes == null) || (modes.length == 0))
        {
            return;
        }

        for (int i = 0; i < modes.length; i++)
        {
            ThermostatMode thermostatMode = ThermostatMode.getFromValue(modes[i]);
            // The labels replace the raw strings only in the displayed array. finalTstatModes
            // keeps the raw strings that are sent.
            modes[i] = getString(thermostatMode.getStringResourceId());
        }

        final List<String> finalTstatModes = tstatModes;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_thermostat_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.set_mode, (dialogInterface, which) ->
        {
            if (mSelectedIndex < 0)
            {
                return;
            }

            String newMode = finalTstatModes.get(mSelectedIndex);
            mBusy.setVisibility(View.VISIBLE);
            // Records the pending mode first. On the next setupUI pass the setpoint section then
            // follows the new mode, for example switching to the dual display for AUTO.
            setModeDesiredState(newMode);

            if (App.sDemoMode)
            {
                Demo.updateThermostatMode(getActivity(), mNodeId, newMode);
            }
            else
            {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveThermostatModeChange(mDeviceId, mNodeId, ThermostatMode.getFromValue(newMode));
            }
        });
        builder.setSingleChoiceItems(modes, mSelectedIndex, (dialogInterface, i) ->
        {
            mSelectedIndex = i;
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog ->
        {
            AlertDialog d = (AlertDialog) dialog;
            Branding.getInstance().applyBranding(d);
        });
        alertDialog.show();
    }
}
