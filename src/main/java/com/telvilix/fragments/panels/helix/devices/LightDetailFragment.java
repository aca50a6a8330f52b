/*
 * Shows and controls one Z-Wave light: an on/off or multilevel switch, a dim level, and optional
 * RGB colour and warm/cold white temperature. processCursor decides whether the node is
 * multilevel, and setupUI then draws the state. It prefers a pending desired state in
 * mDesiredStateData over the reported one in mStateData, and reads colour support from
 * mStaticStateData. Each user action records a desired state through
 * ZWaveResponse.processCompoundDesiredState and sends a request on the path from
 * CommPathChooser.getBestPath, or calls Demo in demo mode. Colour and temperature sends are
 * debounced through the shared mFuture on App.sScheduledExecutor, and each send schedules a colour
 * re-read.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.appyvet.materialrangebar.RangeBar;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.ColorComponent;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightDetailFragment extends BaseDeviceDetailFragment {
    private static final String TAG = "LightDetailFragment";
    private Button mColor;
    /**
     * The one pending delayed colour or temperature send. Both pickers share it, so scheduling a
     * new send first cancels whatever is queued.
     */
    private Future<?> mFuture;
    private RangeBar mLevelBar;
    private String mLight;
    private String mDimmer;
    private String mOn;
    private String mOff;
    private String mTurningOff;
    private String mTurningOn;
    private Button mTemperature;
    private ProgressBar mBusy;

    private boolean mIsMultiLevel;

    private boolean mSupportsWarm;
    private boolean mSupportsCool;
    /**
     * Colour shown in the picker and read by sendColorChange when the delayed task runs. setupUI
     * rebuilds it as an opaque ARGB int from the reported red/green/blue values.
     */
    private int mSelectedColor = Color.WHITE;
    /**
     * Warm share as a percentage: sendTemperatureChange maps it to the coldWhite and warmWhite
     * levels, and setupUI derives it back from them.
     */
    private int mSelectedTemp;
    private boolean mSupportsRGB;
    /**
     * True once a listener inside the open picker has already scheduled a send. The positive
     * button then leaves that pending send alone.
     */
    private boolean mSent;

    /**
     * Fixed Runnable instances, so the same task object can be scheduled again each time the user
     * changes a value.
     */
    private final Runnable mTemperatureRunner = this::sendTemperatureChange;
    private final Runnable mColorRunner = this::sendColorChange;

    @Override
    void configureButtons(boolean configured) {
        mState.setEnabled(configured);
        mLevelBar.setEnabled(configured);
        mColor.setEnabled(configured);
    }

    /**
     * Asks the device for the current level of each colour component whose entry in the supported
     * report is true and maps to a ColorComponent. Keys that map to null are skipped. Each request
     * is scheduled 125 ms after the previous one because mMultiplier is incremented first. For
     * example, with the multiplier at 2, three components go out at 375, 500 and 625 ms.
     */
    private void getColorInfo() {
        JSONObject supported = mStaticStateData.optJSONObject("switchColorSupportedReport");
        if(supported != null) {
            Iterator<String> it = supported.keys();
            while(it.hasNext()) {
                String key = it.next();
                // The try is inside the loop, so an exception on one key is printed and the
                // remaining keys are still processed.
                try {
                    if(supported.optBoolean(key, false)) {
                        ColorComponent component = ColorComponent.getFromValue(key);
                        if(component != null) {
                            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).
                                    requestZwaveSwitchColor(mDeviceId, mNodeId, component), 125L * ++mMultiplier
                                    , TimeUnit.MILLISECONDS);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Strings and views are assigned before super.onViewCreated, so any overridden method it
        // reaches, such as setupUI, finds them non-null.
        mLight = getString(R.string.light);
        mDimmer = getString(R.string.dimmer);
        mOn = getString(R.string.on);
        mOff = getString(R.string.off);
        mTurningOff = getString(R.string.turning_off);
        mTurningOn = getString(R.string.turning_on);
        mColor = view.findViewById(R.id.color);
        mIcon = view.findViewById(R.id.light_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        mLevelBar = view.findViewById(R.id.switch_level_bar);
        mTemperature = view.findViewById(R.id.temperature);
        mBusy = view.findViewById(R.id.busy_spinner);

        super.onViewCreated(view, savedInstanceState);
    }

    private void openColorPicker() {
        // Cleared on each opening, so a send scheduled from an earlier dialog doesn't stop the
        // positive button from scheduling one here.
        mSent = false;
        ColorPickerDialogBuilder.with(getActivity())
                .setTitle(R.string.color_picker_title)
                .initialColor(mSelectedColor)
                .density(12)
                .showLightnessSlider(true)
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .setOnColorChangedListener(selectedColor -> {
                    mSelectedColor = selectedColor;

                    // Each wheel change cancels the queued send and schedules a new one 2500 ms
                    // later. Only the last colour is sent once the user pauses. purge drops the
                    // cancelled task from the executor queue.
                    if (mFuture != null) {
                        mFuture.cancel(true);
                        mFuture = null;
                        App.sScheduledExecutor.purge();
                    }

                    mFuture = App.sScheduledExecutor.schedule(mColorRunner,
                            2500L, TimeUnit.MILLISECONDS);

                    mSent = true;
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // Cancel also drops a send already scheduled by dragging, so nothing reaches
                    // the device.
                    if (mFuture != null) {
                        mFuture.cancel(true);
                        mFuture = null;
                        App.sScheduledExecutor.purge();
                    }
                })
                .setPositiveButton(R.string.set_color, (dialog, selectedColor, allColors) -> {
                    // Schedules a send only when the wheel was never moved. Otherwise the pending
                    // send already carries mSelectedColor.
                    if (!mSent) {
                        mSelectedColor = selectedColor;

                        if (mFuture != null) {
                            mFuture.cancel(true);
                            mFuture = null;
                            App.sScheduledExecutor.purge();
                        }

                        mFuture = App.sScheduledExecutor.schedule(mColorRunner,
                                2500L, TimeUnit.MILLISECONDS);
                    }
                })
                .build().show();
    }

    private void openTemperaturePicker() {
        mSent = false;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.white_temp_slider, null);
        SeekBar tempBar = view.findViewById(R.id.temperature);
        tempBar.setProgress(mSelectedTemp);
        tempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves update the value, so the setProgress call above doesn't
                // overwrite mSelectedTemp.
                if(fromUser) {
                    mSelectedTemp = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The send is scheduled when the finger lifts rather than on every progress step,
                // and any earlier pending send is cancelled first.
                if(mFuture != null) {
                    mFuture.cancel(true);
                    mFuture = null;
                    App.sScheduledExecutor.purge();
                }

                mFuture = App.sScheduledExecutor.schedule(mTemperatureRunner,
                        2500L, TimeUnit.MILLISECONDS);

                mSent = true;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.white_temperature_picker_title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (mFuture != null) {
                        mFuture.cancel(true);
                        mFuture = null;
                        App.sScheduledExecutor.purge();
                    }
                })
                .setPositiveButton(R.string.set_temp, (dialog, which) -> {
                    // Lets the user confirm the unchanged temperature: a send is scheduled only if
                    // no drag already queued one.
                    if (!mSent) {
                        if (mFuture != null) {
                            mFuture.cancel(true);
                            mFuture = null;
                            App.sScheduledExecutor.purge();
                        }

                        mFuture = App.sScheduledExecutor.schedule(mTemperatureRunner,
                                2500L, TimeUnit.MILLISECONDS);
                    }
                });
        AlertDialog dialog = builder.create();
        // Branding is applied from the show listener, once the dialog has been shown.
        dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    @Override
    void processCursor(Cursor cursor) throws Exception {
        // The type is empty only when both columns hold empty strings. A null column is
        // concatenated as the text "null".
        String type =
                cursor.getString(cursor.getColumnIndexOrThrow("generic_type")) +
                        cursor.getString(cursor.getColumnIndexOrThrow("specific_type"));
        if (TextUtils.isEmpty(type))
            return;
        // The match is case-insensitive, for example a type containing "switchMultilevel" sets
        // true. It is set before super.processCursor, so anything that reads mIsMultiLevel from
        // there sees the new value.
        mIsMultiLevel = type.toLowerCase().contains("switchmulti");
        super.processCursor(cursor);
    }

    @Override
    public void reset() {
        super.reset();
        mStatus.setText(mRefreshing);
    }

    /**
     * Builds two objects from mSelectedColor. One is the request: a colorComponent array of
     * single-key objects plus an instant duration. The other is a switchColorReport desired state
     * with the same values in one flat data map. Supported white channels are sent as 0, so only
     * the RGB mix stays lit. Alpha is ignored.
     */
    private void sendColorChange() {
        JSONObject json = new JSONObject();
        JSONArray colors = new JSONArray();
        JSONObject outer = new JSONObject();
        try {
            outer.put("commandClass", "switchColor");
            outer.put("command", "switchColorReport");
            JSONObject data = new JSONObject();
            if(mSupportsCool) {
                JSONObject coool = new JSONObject();
                coool.put("coldWhite", 0);
                data.put("coldWhite", 0);
                colors.put(coool);
            }
            if(mSupportsWarm) {
                JSONObject warm = new JSONObject();
                warm.put("warmWhite", 0);
                data.put("warmWhite", 0);
                colors.put(warm);
            }
            JSONObject red = new JSONObject();
            JSONObject green = new JSONObject();
            JSONObject blue = new JSONObject();
            // Splits the ARGB int into bytes. For example, 0xFFFF8000 gives red 255, green 128 and
            // blue 0.
            int value = (mSelectedColor & 0x00ff0000) >>> 16;
            red.put("red", value);
            data.put("red", value);
            value = (mSelectedColor & 0x0000ff00) >>> 8;
            green.put("green", value);
            data.put("green", value);
            value = (mSelectedColor & 0x000000ff);
            blue.put("blue", value);
            data.put("blue", value);
            colors.put(red);
            colors.put(green);
            colors.put(blue);
            json.put("colorComponent", colors);
            JSONObject time = new JSONObject();
            time.put("instantly", true);
            json.put("duration", time);
            // The request goes out before the desired state is stored. A JSON exception before
            // this line means nothing is sent.
            CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColorChange(mDeviceId, mNodeId, json);
            outer.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, outer);
            // Re-reads the components 3 s later so the reported state replaces the desired one.
            App.sScheduledExecutor.schedule(this::getColorInfo
                    , 3000L, TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // Each query is issued at most once per mCommandRequestId, as the marshaller's
        // isFirstIssue keys show. The switch query matches the node type.
        if(BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "switch")) {
            if(mIsMultiLevel) {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).
                        requestZwaveSwitchMultilevelState(mDeviceId, mNodeId), 125L * ++mMultiplier
                        , TimeUnit.MILLISECONDS);
            } else {
                App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).
                        requestZwaveSwitchBinaryState(mDeviceId, mNodeId), 125L * ++mMultiplier
                        , TimeUnit.MILLISECONDS);
            }
        }
        if(hasCommandClass("switchColor")) {
            // Until the supported-colours report is stored, only that report is requested. Once it
            // exists, the individual component levels are fetched instead.
            if (!mStaticStateData.has("switchColorSupportedReport")) {
                if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "supportedColors")) {
                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).
                            requestZwaveSwitchColorSupported(mDeviceId, mNodeId), 125L * ++mMultiplier
                            , TimeUnit.MILLISECONDS);
                }
            } else {
                if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "switchColorGet")) {
                    getColorInfo();
                }
            }
        }
    }

    /**
     * Converts mSelectedTemp into complementary cold and warm levels and sends both, whichever of
     * the two the device supports. For example, 30 gives coldWhite 255*70/100 = 178 and warmWhite
     * 255*30/100 = 76, with integer division. RGB components are not included. The desired state,
     * request and 3 s re-read follow the same pattern as sendColorChange.
     */
    private void sendTemperatureChange() {
        JSONObject json = new JSONObject();
        JSONArray colors = new JSONArray();
        JSONObject outer = new JSONObject();
        try {
            outer.put("commandClass", "switchColor");
            outer.put("command", "switchColorReport");
            JSONObject data = new JSONObject();
            JSONObject coool = new JSONObject();
            JSONObject warm = new JSONObject();
            int cool = 255 * (100 - mSelectedTemp) / 100;
            coool.put("coldWhite", cool);
            data.put("coldWhite", cool);
            int wwhite = 255 * mSelectedTemp / 100;
            warm.put("warmWhite", wwhite);
            data.put("warmWhite", wwhite);
            colors.put(coool);
            colors.put(warm);
            json.put("colorComponent", colors);
            JSONObject time = new JSONObject();
            time.put("instantly", true);
            json.put("duration", time);
            CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchColorChange(mDeviceId, mNodeId, json);
            outer.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, outer);
            App.sScheduledExecutor.schedule(this::getColorInfo
                    , 3000L, TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    <T> void setDesiredState(T currentValue) {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            json.put("commandClass", "basic");
            json.put("command", "basicReport");
            data.put("currentUnknown", false);
            data.put("currentValue", currentValue);
            json.put("data", data);
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners() {
        mState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 0xFF means on. For a multilevel node in demo mode, 0xFF & 0x63 gives 99 and 0 stays
            // 0. A binary node in demo mode gets 1 or 0 instead.
            int toggleTo = 0xFF;

            if (isChecked) {
                mStatus.setText(mTurningOn);
            } else {
                toggleTo = 0;
                mStatus.setText(mTurningOff);
            }

            mBusy.setVisibility(View.VISIBLE);
            setDesiredState(toggleTo);

            if (mIsMultiLevel) {
                if (App.sDemoMode) {
                    Demo.updateLightState(getActivity(), mNodeId, toggleTo & 0x63);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, toggleTo);
                }
            } else {
                if (App.sDemoMode) {
                    Demo.updateLightState(getActivity(), mNodeId, isChecked ? 1 : 0);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchBinaryStateChange(mDeviceId, mNodeId, isChecked);
                }
            }
        });
        mLevelBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                // The right pin value is taken as an integer string from 0 to 100 and scaled to
                // the Z-Wave 0–99 range. For example, 50 becomes 0.5 * 99 = 49.5, which rounds to
                // 50, and 100 becomes 99.
                float right = Integer.parseInt(rangeBar.getRightPinValue());
                right /= 100;
                right *= 99;
                int dimValue = Math.round(right);

                mBusy.setVisibility(View.VISIBLE);
                setDesiredState(dimValue);

                if (App.sDemoMode) {
                    Demo.updateLightState(getActivity(), mNodeId, dimValue);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveSwitchMultilevelStateChange(mDeviceId, mNodeId, dimValue);
                }
            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

            }
        });

        // The pickers can only be opened when setupUI has found the matching support flags. They
        // are computed before setupUI calls this method.
        if (mSupportsCool || mSupportsWarm) {
            mTemperature.setOnClickListener(view -> openTemperaturePicker());
        } else {
            mTemperature.setOnClickListener(null);
        }

        if (mSupportsRGB) {
            mColor.setOnClickListener(view -> openColorPicker());
        } else {
            mColor.setOnClickListener(null);
        }
    }

    @Override
    void setupUI() throws Exception {
        // Falls back to a generic "Light" or "Dimmer" label followed by the node id.
        if (TextUtils.isEmpty(mDeviceName)) {
            if (mIsMultiLevel)
                mDeviceName = mDimmer + " " + mNodeId;
            else
                mDeviceName = mLight + " " + mNodeId;
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(mDeviceName);
        mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
        mState.setEnabled(isReady());
        // Listeners are removed before the widgets are set, so the setChecked and
        // setSeekPinByValue calls below don't send commands. They are re-attached at the end only
        // when no desired state is pending.
        mState.setOnCheckedChangeListener(null);
        mLevelBar.setEnabled(isReady());
        mLevelBar.setOnRangeBarChangeListener(null);
        mColor.setEnabled(isReady());
        mColor.setOnClickListener(null);

        if (mIsMultiLevel) {
            mLevelBar.setVisibility(View.VISIBLE);
        } else {
            mLevelBar.setVisibility(View.GONE);
        }

        JSONObject basic = null;
        boolean waiting = false;
        // A pending desired state takes priority over the reported state and marks the screen as
        // waiting.
        if (mDesiredStateData.has("basicReport")) {
            basic = mDesiredStateData.optJSONObject("basicReport");
            waiting = true;
        } else if (mStateData.has("basicReport")) {
            basic = mStateData.optJSONObject("basicReport");
        }
        if (basic != null) {
            // A missing currentUnknown defaults to true, so a report without it shows as off with
            // a zero level.
            if (basic.optBoolean("currentUnknown", true)) {
                mState.setChecked(false);
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.light_off);
                mLevelBar.setSeekPinByValue(0);
            } else {
                mState.setEnabled(isReady());

                if (waiting) {
                    mBusy.setVisibility(View.VISIBLE);
                } else {
                    mBusy.setVisibility(View.INVISIBLE);
                }

                // Any level above 0 counts as on. While waiting, the icon keeps its previous image
                // and only the status text says "turning on" or "turning off".
                int level = basic.optInt("currentValue", 0);
                if (level > 0) {
                    mStatus.setText(isResponding() ? (waiting ? mTurningOn : mOn) : mNotResponding);
                    if(!waiting) {
                        mIcon.setImageResource(R.drawable.light_on);
                    }
                    mState.setChecked(true);
                } else {
                    mStatus.setText(isResponding() ? (waiting ? mTurningOff : mOff) : mNotResponding);
                    if(!waiting) {
                        mIcon.setImageResource(R.drawable.light_off);
                    }
                    mState.setChecked(false);
                }

                if (mIsMultiLevel) {
                    if(!waiting) {
                        // Maps the Z-Wave 0–99 level to the bar's 0–100 scale. Values above 99,
                        // such as 255 from the toggle, are clamped first. For example, 50 becomes
                        // 5000 / 99 = 50.5, which rounds to 51, and 99 becomes 100.
                        level = Math.min(level, 99);
                        level *= 100;
                        float val = level / 99f;
                        level = Math.round(val);
                        mLevelBar.setSeekPinByValue(level);
                    }
                }
            }
        } else {
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.light_off);
            mState.setChecked(false);
            mLevelBar.setSeekPinByValue(0);
        }

        JSONObject support = mStaticStateData.optJSONObject("switchColorSupportedReport");
        if (support == null) {
            mSupportsCool = false;
            mSupportsWarm = false;
            mSupportsRGB = false;
        } else {
            mSupportsCool = support.optBoolean("coldWhite");
            mSupportsWarm = support.optBoolean("warmWhite");
            // RGB needs all three of red, green and blue. A missing key reads as false.
            mSupportsRGB = support.optBoolean("red") &&
                    support.optBoolean("green") && support.optBoolean("blue");
        }
        JSONObject color = mDesiredStateData.optJSONObject("switchColorReport");
        if (color == null) {
            color = mStateData.optJSONObject("switchColorReport");
        }
        if (color != null) {
            if (!mSupportsCool && !mSupportsWarm) {
                mTemperature.setVisibility(View.GONE);
            } else {
                // Warm is warmWhite as a percentage, and cold is inverted so that more cold white
                // lowers the value. When both are supported they are averaged. For example,
                // warmWhite 76 gives 29 and coldWhite 178 gives 30, so the average is 29.
                int warm = mSupportsWarm ? (color.optInt("warmWhite") * 100) / 255 : 0;
                int cold = mSupportsCool ? ((255 - color.optInt("coldWhite")) * 100) / 255 : 0;
                if (mSupportsCool && mSupportsWarm) {
                    mSelectedTemp = (cold + warm) / 2;
                } else if (mSupportsWarm) {
                    mSelectedTemp = warm;
                } else if (mSupportsCool) {
                    mSelectedTemp = cold;
                }
                mTemperature.setVisibility(View.VISIBLE);
            }

            if (mSupportsRGB) {
                // Color.BLACK supplies an opaque alpha byte. For example, red 255, green 128 and
                // blue 0 gives 0xFFFF8000.
                mSelectedColor = Color.BLACK + (color.optInt("red") << 16) +
                        (color.optInt("green") << 8) + color.optInt("blue");
                mColor.setVisibility(View.VISIBLE);
            } else {
                mColor.setVisibility(View.GONE);
            }
        } else {
            mTemperature.setVisibility(View.GONE);
            mColor.setVisibility(View.GONE);
        }

        // setListeners is left until last because it reads the support flags just computed.
        if(!waiting) {
            setListeners();
        }
    }
}
