/*
 * Settings screen for one P2P camera, built from a single preference XML and reused for each
 * sub-screen by passing a root key. Two cursor loaders read the device name and the camera row.
 * onLoadFinished fills every preference from them and only then attaches this fragment as change
 * listener. User edits flow through onPreferenceChange and onPreferenceTreeClick into helpers that
 * write the local content provider, send commands to the JswP2PCamera found by serial number, or
 * run remote requests on a shared executor. The online and privacy flags from the last load gate
 * most actions, and mAlert tracks the dialog that onStop dismisses.
 */
package com.telvilix.fragments.cameras.jsw;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.p2p.extend.Ex_SWifiAp;
import com.p2pcamera.WiFiListParam;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.RectangularMotionDetectAreaActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.branding.BrandableEditTextPreferenceDialogFragment;
import com.telvilix.branding.BrandableListPreferenceDialogFragment;
import com.telvilix.branding.BrandableSeekBarPreference;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RadioButtonPreference;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.NotificationRetrievalWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own change listener for every preference wired in configureChangeListeners, and as
 * the callback for both loaders (ids 0 and 1), so one instance owns the whole read, edit and write
 * cycle for its screen.
 */
public class JSWSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "JSWSettingsFragment";

    /**
     * Same tag that PreferenceFragmentCompat uses for its preference dialogs, so the duplicate
     * check in onDisplayPreferenceDialog also finds dialogs opened through the base class.
     */
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";
    /**
     * Length in milliseconds of the slide animation returned by onCreateAnimation for every
     * fragment transition.
     */
    private static final long DURATION = 200;

    /**
     * One cached pool backs every AsyncTask and fire-and-forget request in this class. onDestroy
     * shuts it down: tasks already queued still run, but the pool accepts no new tasks afterwards.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Row key for both loaders and for every DevicesTable and CamerasTable URI built here. It must
     * be set through setDeviceId, or restored in onCreate, before onViewCreated starts the
     * loaders.
     */
    protected String mDeviceId;

    /**
     * Used to look up the JswP2PCamera instance for every direct camera command. Set by the
     * caller, then overwritten from the serial_number column on each load of the camera row.
     */
    private String mSerialNumber;
    /**
     * Read from the key_code column and put into the setup intent when the Wi-Fi entry is tapped
     * while the camera is not logged in.
     */
    private String mVerifyCode;

    /**
     * Both flags come from the camera row and start false, so checkOnlineAndNotPrivate reports the
     * camera as offline until loader 1 has delivered its first row.
     */
    private boolean mOnline;
    private boolean mPrivacyStatus;
    private String mTimezoneId;
    /**
     * Installed firmware version from the camera row; checkForFirmwareUpdate compares the server's
     * latest version string against it.
     */
    private String mFirmwareValue;
    /**
     * Release notes from the last successful firmware check, written on the executor thread and
     * appended to the update confirmation message when non-empty.
     */
    private String mFwUpdateDetails;
    /**
     * Derived from the hardware id on each load. It shows the chime screen and the doorbell push
     * switch, and picks the notification channel group and importance on rename.
     */
    private boolean mIsDoorbell;
    private String mHardwareIdValue;
    /**
     * SD card status from the row: -1 shows the checking text, 1, 2, 4 and 5 raise the orange
     * badge, only 0 lets a firmware update start, and 3 is written while a format runs.
     * monitorFormat polls this field from a background thread.
     */
    private int mCardStatusValue;

    /**
     * Last stored day and night motion sensitivities. adjustMotionSensitivity always sends both,
     * so the value that is not being changed is taken from here.
     */
    private int mMotionSensitivityDayValue;
    private int mMotionSensitivityNightValue;

    private SwitchPreference mMicrophone;
    private SwitchPreference mIRLight;

    private PreferenceScreen mChimeMode;
    private RadioButtonPreference mChimeMechanical;
    private RadioButtonPreference mChimeElectronic;
    private BrandableSeekBarPreference mChimeDuration;
    private RadioButtonPreference mChimeNone;

    private SwitchPreference mMotionPush;
    private SwitchPreference mDoorbellPush;
    private ListPreference mNotifSound;

    private ListPreference mMotionDetect;
    private BrandableSeekBarPreference mMotionSensitivityDay;
    private BrandableSeekBarPreference mMotionSensitivityNight;
    private Preference mMotionDetectAreaDay;
    private Preference mMotionDetectAreaNight;
    private Preference mMotionDetectDayNav;
    private Preference mMotionDetectNightNav;
    private Preference mMotionDetectAI;

    private SwitchPreference mShowFrames;
    private SwitchPreference mPersonDetect;
    private BrandableSeekBarPreference mPersonSensitivity;
    private SwitchPreference mPetDetect;
    private BrandableSeekBarPreference mPetSensitivity;
    private SwitchPreference mVehicleDetect;
    private BrandableSeekBarPreference mVehicleSensitivity;

    private Preference mReboot;
    private Preference mTimeSettings;
    private ListPreference mTimezone;
    private ListPreference mTimeFormat;
    private Preference mStorageSettings;
    private Preference mCameraInfo;
    private Preference mCardStatus;
    private Preference mFormat;
    private SwitchPreference mPrivacy;

    private Preference mSN;
    private Preference mHardwareId;
    private Preference mFirmware;
    private SwitchPreference mAutoFirmware;
    private Preference mFirmwareUpdate;

    private EditTextPreference mCameraName;

    /**
     * The dialog currently tracked for dismissal in onStop. Each show...Dialog method replaces it,
     * and the Wi-Fi dialogs also read its positive button from it in their show listeners.
     */
    private AlertDialog mAlert;

    private ActionBar mActionBar;

    private ContentResolver mResolver;

    /**
     * Root preference key this instance shows, or null for the top-level screen. It chooses the
     * action bar subtitle in onResume and triggers the firmware check when it is camera_info.
     */
    private String mRootKey;

    /**
     * State shared by the Wi-Fi dialogs: mSSID keys the saved password, mPassword mirrors the
     * entry box, mEncType follows the radio group in the manual SSID dialog, and mButton is the
     * current dialog's OK button that the text watchers enable or disable.
     */
    private String mSSID;
    private String mPassword;
    private int mEncType;
    private Button mButton;

    /**
     * Called on a new instance before it is added, as onPreferenceTreeClick does for each
     * sub-screen; the value survives recreation through onSaveInstanceState and onCreate.
     */
    public void setDeviceId(final String deviceId) {
        mDeviceId = deviceId;
    }

    public void setSerialNumber(final String serialNumber) {
        mSerialNumber = serialNumber;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the zone on the static formatter, which is shared by all instances of this class,
        // so every instance applies the same GMT setting.
        sFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mResolver = getActivity().getContentResolver();

        mCameraName = (EditTextPreference) findPreference("camera_name");

        mMicrophone = (SwitchPreference) findPreference("camera_microphone");
        mStatusLight = (SwitchPreference) findPreference("status_light");

        // Hidden here and never made visible again by this class; its loaded value is still
        // written to it in onLoadFinished.
        if (mStatusLight != null) {
            mStatusLight.setVisible(false);
        }

        mIRLight = (SwitchPreference) findPreference("ir_light");
        mChimeMode = (PreferenceScreen) findPreference("chime_mode_settings");
        mChimeMechanical = (RadioButtonPreference) findPreference("chime_mechanical");
        mChimeElectronic = (RadioButtonPreference) findPreference("chime_electronic");
        mChimeDuration = (BrandableSeekBarPreference) findPreference("chime_electronic_duration");
        mChimeNone = (RadioButtonPreference) findPreference("chime_none");
        mDoorbellPush = (SwitchPreference) findPreference("doorbell_push");

        // Hidden until onLoadFinished knows from the hardware id whether the camera is a doorbell.
        if (mDoorbellPush != null) {
            mDoorbellPush.setVisible(false);
        }

        mMotionDetect = (ListPreference) findPreference("motion_detect");
        mMotionPush = (SwitchPreference) findPreference("motion_push");
        mNotifSound = (ListPreference) findPreference("notification_sound");

        // Kept hidden; onLoadFinished still fills its value and summary from the alarm_sound_mode
        // column.
        if (mNotifSound != null) {
            mNotifSound.setVisible(false);
        }

        mMotionSensitivityDay = (BrandableSeekBarPreference) findPreference("motion_detection_sensitivity");
        mMotionSensitivityNight = (BrandableSeekBarPreference) findPreference("motion_detection_sensitivity_night");
        mMotionDetectAreaDay = findPreference("motion_detection_area");
        mMotionDetectAreaNight = findPreference("motion_detection_area_night");
        mMotionDetectDayNav = findPreference("motion_detection_settings_day");
        mMotionDetectNightNav = findPreference("motion_detection_settings_night");
        mMotionDetectAI = findPreference("motion_detection_settings_ai");

        mShowFrames = (SwitchPreference) findPreference("show_frames");
        mPersonDetect = (SwitchPreference) findPreference("person_detect");
        mPersonSensitivity = (BrandableSeekBarPreference) findPreference("person_detect_sensitivity");
        mPetDetect = (SwitchPreference) findPreference("pet_detect");
        mPetSensitivity = (BrandableSeekBarPreference) findPreference("pet_detect_sensitivity");
        mVehicleDetect = (SwitchPreference) findPreference("vehicle_detect");
        mVehicleSensitivity = (BrandableSeekBarPreference) findPreference("vehicle_detect_sensitivity");

        mReboot = findPreference("reboot");
        mTimeSettings = findPreference("time_settings");
        mTimezone = (ListPreference) findPreference("timezone");
        mTimeFormat = (ListPreference) findPreference("time_format");

        // Replaces the XML entries with this camera family's arrays before the loaded value is
        // applied, so the stored format maps onto these entries.
        if (mTimeFormat != null) {
            mTimeFormat.setEntries(R.array.jsw_time_format_entries);
            mTimeFormat.setEntryValues(R.array.jsw_time_format_values);
        }

        mStorageSettings = findPreference("storage_settings");
        mCameraInfo = findPreference("camera_info");
        mCardStatus = findPreference("card_status");
        mFormat = findPreference("format");

        // Disabled until a load reports a card status from 0 to 2, so the entry cannot be tapped
        // before the card state is known.
        if (mFormat != null) {
            mFormat.setEnabled(false);
        }

        mPrivacy = (SwitchPreference) findPreference("camera_privacy");
        mSN = findPreference("serial_number");
        mHardwareId = findPreference("hardware_id");
        mFirmware = findPreference("firmware_version");
        mAutoFirmware = (SwitchPreference) findPreference("auto_update");

        // Hidden here and not shown again by this class; onLoadFinished still sets it checked.
        if (mAutoFirmware != null) {
            mAutoFirmware.setVisible(false);
        }

        mFirmwareUpdate = findPreference("firmware_update");

        // Shown only after checkForFirmwareUpdate finds a version that differs from the installed
        // one, and hidden again as soon as the user confirms the update.
        if (mFirmwareUpdate != null) {
            mFirmwareUpdate.setVisible(false);
        }

        // Loader 0 reads the device name and loader 1 the full camera row; both report to
        // onLoadFinished, the only place where change listeners get attached, so edits are ignored
        // until data has arrived.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // Only the camera_info sub-screen asks the server for firmware info, so the top screen and
        // the other sub-screens never make that request.
        if (!TextUtils.isEmpty(mRootKey) && mRootKey.equals("camera_info")) {
            checkForFirmwareUpdate();
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.jsw_camera_preferences, rootKey);
        mRootKey = rootKey;
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        bundle.putString("device_id", mDeviceId);
        bundle.putString("serial_number", mSerialNumber);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (TextUtils.isEmpty(mRootKey)) {
            mActionBar.setSubtitle(R.string.action_settings);
        } else {
            final Preference preference = findPreference(mRootKey);
            mActionBar.setSubtitle(preference.getTitle());
        }
    }

    @Override
    public void onStop() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("serial_number")) {
                mSerialNumber = savedInstanceState.getString("serial_number");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.camera_settings_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.remove_camera) {
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return true;
            }

            showDeleteConfirmDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String key = preference.getKey();

        if (!key.equals("camera_privacy") && !checkOnlineAndNotPrivate()) {
            return false;
        }

        if (key.equals("camera_name")) {
            renameCamera((String) newValue);
        } else if (key.equals("camera_microphone")) {
            enableMicroPhone((Boolean) newValue);
        } else if (key.equals("status_light")) {
            enableStatusLight((Boolean) newValue);
        } else if (key.equals("ir_light")) {
            enableIRLight((Boolean) newValue);
        } else if (key.equals("chime_mechanical")) {
            if ((Boolean) newValue) {
                mChimeElectronic.setChecked(false);
                mChimeNone.setChecked(false);
                adjustDoorbellChime(1, mChimeDurationValue);
            }
        } else if (key.equals("chime_electronic")) {
            if ((Boolean) newValue) {
                mChimeMechanical.setChecked(false);
                mChimeNone.setChecked(false);
                adjustDoorbellChime(2, mChimeDurationValue);
            }
        } else if (key.equals("chime_electronic_duration")) {
            adjustDoorbellChime(2, (int) newValue);
        } else if (key.equals("chime_none")) {
            if ((Boolean) newValue) {
                mChimeMechanical.setChecked(false);
                mChimeElectronic.setChecked(false);
                adjustDoorbellChime(0, mChimeDurationValue);
            }
        } else if (key.equals("motion_detect")) {
            // The list value is a numeric string: for example "3" is parsed to 3, stored in
            // detect_enabled, mapped to a MotionMode for the camera, and then used to enable or
            // hide the dependent entries.
            final int motionDetect = Integer.parseInt((String) newValue);
            final JswP2PCamera.MotionMode motionMode = JswP2PCamera.MotionMode.getFromValue(motionDetect);
            final ContentValues values = new ContentValues();
            values.put("detect_enabled", motionDetect);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
            JswP2PCamera.getJswCamera(mSerialNumber).setMotionDetectionMode(motionMode);
            configureMotionDependents(motionMode);
        } else if (key.equals("show_frames")) {
            // Each object-detection branch sends the full option set, taking the changed value
            // from newValue and the rest from the current preferences, because the preference
            // still holds its old value until this method returns true.
            final boolean enable = (boolean) newValue;

            final ContentValues values = new ContentValues();
            // One switch writes the same value into all three frame columns; onLoadFinished checks
            // the switch when any one of them is set.
            values.put("person_frame", enable);
            values.put("pet_frame", enable);
            values.put("vehicle_frame", enable);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            // Each sensitivity goes to the camera as the slider value minus one, so a slider at 5
            // is sent as 4.
            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    enable,
                    mPersonDetect.isChecked(),
                    mPersonSensitivity.getValue() - 1,
                    mPetDetect.isChecked(),
                    mPetSensitivity.getValue() - 1,
                    mVehicleDetect.isChecked(),
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("person_detect")) {
            final boolean enable = (boolean) newValue;

            final ContentValues values = new ContentValues();
            values.put("person_detect", enable);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    enable,
                    mPersonSensitivity.getValue() - 1,
                    mPetDetect.isChecked(),
                    mPetSensitivity.getValue() - 1,
                    mVehicleDetect.isChecked(),
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("pet_detect")) {
            final boolean enable = (boolean) newValue;

            final ContentValues values = new ContentValues();
            values.put("pet_detect", enable);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    mPersonDetect.isChecked(),
                    mPersonSensitivity.getValue() - 1,
                    enable,
                    mPetSensitivity.getValue() - 1,
                    mVehicleDetect.isChecked(),
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("vehicle_detect")) {
            final boolean enable = (boolean) newValue;

            final ContentValues values = new ContentValues();
            values.put("vehicle_detect", enable);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    mPersonDetect.isChecked(),
                    mPersonSensitivity.getValue() - 1,
                    mPetDetect.isChecked(),
                    mPetSensitivity.getValue() - 1,
                    enable,
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("person_detect_sensitivity")) {
            // newValue arrives as an Integer from the seek bar; it is stored as given and sent to
            // the camera minus one, next to the unchanged options.
            final int sensitivity = ((Integer) newValue).intValue();

            final ContentValues values = new ContentValues();
            values.put("person_sensitivity", sensitivity);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    mPersonDetect.isChecked(),
                    sensitivity - 1,
                    mPetDetect.isChecked(),
                    mPetSensitivity.getValue() - 1,
                    mVehicleDetect.isChecked(),
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("pet_detect_sensitivity")) {
            final int sensitivity = ((Integer) newValue).intValue();

            final ContentValues values = new ContentValues();
            values.put("pet_sensitivity", sensitivity);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    mPersonDetect.isChecked(),
                    mPersonSensitivity.getValue() - 1,
                    mPetDetect.isChecked(),
                    sensitivity - 1,
                    mVehicleDetect.isChecked(),
                    mVehicleSensitivity.getValue() - 1);
        } else if (key.equals("vehicle_detect_sensitivity")) {
            final int sensitivity = ((Integer) newValue).intValue();

            final ContentValues values = new ContentValues();
            values.put("vehicle_sensitivity", sensitivity);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerialNumber), values, null, null);

            JswP2PCamera.getJswCamera(mSerialNumber).setObjectDetectionOptions(
                    mShowFrames.isChecked(),
                    mPersonDetect.isChecked(),
                    mPersonSensitivity.getValue() - 1,
                    mPetDetect.isChecked(),
                    mPetSensitivity.getValue() - 1,
                    mVehicleDetect.isChecked(),
                    sensitivity - 1);
        } else if (key.equals("notification_sound")) {
            // The list value is a numeric string; parsing "2" gives 2 for the request.
            adjustNotifSound(Integer.parseInt((String) newValue));
        } else if (key.equals("motion_detection_sensitivity")) {
            // The "day" or "night" tag tells adjustMotionSensitivity which of the two values
            // newValue replaces.
            adjustMotionSensitivity("day", (int) newValue);
        } else if (key.equals("motion_detection_sensitivity_night")) {
            adjustMotionSensitivity("night", (int) newValue);
        } else if (key.equals("camera_privacy")) {
            enablePrivacyMode((Boolean) newValue);
        } else if (key.equals("timezone")) {
            setTimezone((String) newValue);
        } else if (key.equals("time_format")) {
            setTimeFormat(Integer.parseInt((String) newValue));
        } else if (key.equals("auto_update")) {
            // Auto update is only recorded locally; no camera or server request is made for it.
            final ContentValues values = new ContentValues();
            values.put("auto_update", (boolean) newValue);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
        }
        else if (key.equals("motion_push")) {
            // In demo mode the notification row is written locally instead of calling the server:
            // the first toggle makes a random id and the foreign-key fields, an update by that id
            // is tried, and if it touches 0 rows the row is inserted with that id. Later toggles
            // only update push_enabled.
            final boolean pushEnabled = (Boolean) newValue;

            if (App.sDemoMode) {
                final ContentValues values = new ContentValues();
                values.put("push_enabled", pushEnabled);

                if (TextUtils.isEmpty(mMotionPushId)) {
                    mMotionPushId = UUID.randomUUID().toString();
                    values.put("device_id_fkey", mDeviceId);
                    values.put("device_type_id", 0);
                    values.put("event_type", PushNoticeType.CAMERAS.getEndpoint());
                }

                final ContentResolver resolver = App.getInstance().getContentResolver();
                final int updated = resolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?",
                        new String[] { mMotionPushId });

                if (updated == 0) {
                    values.put("_id", mMotionPushId);
                    resolver.insert(NotificationsTable.CONTENT_URI, values);
                }

                return true;
            }

            // Without a known notification id a new one is created remotely; otherwise the
            // existing one is toggled. Both requests run on the executor, so the worker queued
            // below is not ordered after them.
            if (TextUtils.isEmpty(mMotionPushId)) {
                mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.CAMERAS));
            } else {
                mTaskExecutor.execute(() -> AlulaRequest.enableNotification(mMotionPushId, pushEnabled, PushNoticeType.CAMERAS));
            }

            NotificationRetrievalWorker.enqueueWork();
        }
        else if (key.equals("doorbell_push")) {
            // Same flow as motion_push, using its own cached id and the DOORBELLS notice type.
            final boolean pushEnabled = (Boolean) newValue;

            if (App.sDemoMode) {
                final ContentValues values = new ContentValues();
                values.put("push_enabled", pushEnabled);

                if (TextUtils.isEmpty(mDoorbellPushId)) {
                    mDoorbellPushId = UUID.randomUUID().toString();
                    values.put("device_id_fkey", mDeviceId);
                    values.put("device_type_id", 0);
                    values.put("event_type", PushNoticeType.DOORBELLS.getEndpoint());
                }

                final ContentResolver resolver = App.getInstance().getContentResolver();
                final int updated = resolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?",
                        new String[] { mDoorbellPushId });

                if (updated == 0) {
                    values.put("_id", mDoorbellPushId);
                    resolver.insert(NotificationsTable.CONTENT_URI, values);
                }

                return true;
            }

            if (TextUtils.isEmpty(mDoorbellPushId)) {
                mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.DOORBELLS));
            } else {
                mTaskExecutor.execute(() -> AlulaRequest.enableNotification(mDoorbellPushId, pushEnabled, PushNoticeType.DOORBELLS));
            }

            NotificationRetrievalWorker.enqueueWork();
        }

        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {
        final String key = preference.getKey();

        // everything except these entries needs an online camera that is not in privacy mode
        if (!key.equals("motion_detection_settings") && !key.equals("notification_sound")
                && !key.equals("time_settings") && !key.equals("camera_info") && !key.equals("timezone")
                && !key.equals("time_format") && !key.equals("model_name") && !key.equals("serial_number")
                && !key.equals("hardware_id") && !key.equals("firmware_version") && !key.equals("camera_name")
                && !key.equals("camera_privacy") && !key.equals("motion_detection_settings_day")
                && !key.equals("motion_detection_settings_night") && !key.equals("motion_detection_settings_ai")
                && !key.equals("wifi_network") && !checkOnlineAndNotPrivate()) {
            return true;
        }

        // Storage, format and firmware update are refused in demo mode before any camera or server
        // call.
        if (App.sDemoMode && (key.equals("storage_settings") || key.equals("format") || key.equals("firmware_update"))) {
            StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            return true;
        }

        if (key.equals("wifi_network")) {
            final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);

            // Only a logged-in camera can report nearby networks; otherwise the setup activity is
            // started without provisioning, with a carriage-return separated string of a fixed
            // prefix, the serial number and the verify code.
            if (camera.isLoggedIn()) {
                // This listener removes itself after the first Wi-Fi list response, so each tap
                // handles exactly one list.
                camera.addCameraListener(new SimpleCameraResponseListener() {
                    @Override
                    public synchronized void onP2PDeviceIOCommand(final String uid, final int type,
                            final String message, final Object data) {
                        // Other responses pass through untouched, and the listener stays
                        // registered until a Wi-Fi list arrives.
                        if (type == Constant.RESP_WifiList) {
                            final byte[] bytes = (byte[]) data;
                            final ArrayList<Ex_SWifiAp> wifiList = new WiFiListParam(bytes).getWiFiList();
                            final ArrayList<Ex_SWifiAp> aps = new ArrayList<>();
                            // Each pattern is tested with matches(), so it must cover the whole
                            // SSID; an access point is kept only if its name is non-empty, matches
                            // none of them and does not start with HD-0.
                            final Pattern helixPattern = Pattern.compile("^Helix[a-fA-F0-9]{4}");
                            final Pattern ezPattern = Pattern.compile("^ez*_[a-fA-F0-9]{9}");
                            final Pattern aluPattern = Pattern.compile("^alu*_[a-fA-F0-9]{9}");

                            // hide the access points of devices in setup mode
                            for (final Ex_SWifiAp ap : wifiList) {
                                final String ssid = ap.getSSIDString();
                                final Matcher helixMatcher = helixPattern.matcher(ssid);
                                final Matcher ezMatcher = ezPattern.matcher(ssid);
                                final Matcher aluMatcher = aluPattern.matcher(ssid);

                                if (!TextUtils.isEmpty(ssid) && !helixMatcher.matches() && !ezMatcher.matches()
                                        && !aluMatcher.matches() && !ssid.startsWith("HD-0")) {
                                    aps.add(ap);
                                }
                            }

                            // strongest signal first
                            Collections.sort(aps, (ap1, ap2) -> Byte.compare(ap2.signal, ap1.signal));
                            // Posting to the view runs the dialog on the main thread whatever
                            // thread delivers the response; getView() must still be non-null when
                            // the reply arrives.
                            JSWSettingsFragment.this.getView()
                                    .post(() -> JSWSettingsFragment.this.showWifiListDialog(aps));
                            camera.removeCameraListener(this);
                        }
                    }
                });

                // Requests the list; the listener above handles the reply. The snackbar appears
                // right away, before any reply comes.
                camera.getWifiInfo(true);
                StyledSnackbar.make(getView(), R.string.getting_wifi_list, Snackbar.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                intent.putExtra("qr_string", "alula\r" + mSerialNumber + "\r" + mVerifyCode);
                intent.putExtra("do_provision", false);
                startActivity(intent);
            }
        } else if (key.equals("reboot")) {
            rebootCamera();
        } else {
            // A group key opens a fresh instance rooted at that key; PreferenceFragmentCompat
            // reads the PREFERENCE_ROOT argument and passes it to onCreatePreferences. The key is
            // also the fragment tag and back-stack name, so Back returns to the parent screen.
            if (key.equals("motion_detection_settings") || key.equals("time_settings")
                    || key.equals("motion_detection_settings_day") || key.equals("motion_detection_settings_night")
                    || key.equals("motion_detection_settings_ai") || key.equals("storage_settings")
                    || key.equals("camera_info") || key.equals("chime_mode_settings")
                    || key.equals("push_notification_settings")) {
                final JSWSettingsFragment fragment = new JSWSettingsFragment();
                fragment.setDeviceId(mDeviceId);
                fragment.setSerialNumber(mSerialNumber);

                final Bundle args = new Bundle();
                args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
                fragment.setArguments(args);

                final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.content_detail, fragment, key);
                transaction.addToBackStack(key);
                transaction.commit();
                return true;
            }

            // The area editor gets the device id, hardware id and serial, plus "day" or "night" to
            // say which area is edited.
            if (key.equals("motion_detection_area") || key.equals("motion_detection_area_night")) {
                if (!checkOnlineAndNotPrivate()) {
                    return true;
                }

                final Intent intent = new Intent(getActivity(), RectangularMotionDetectAreaActivity.class);
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                intent.putExtra("hardwareId", mHardwareIdValue);
                intent.putExtra("serial", mSerialNumber);

                if (key.equals("motion_detection_area")) {
                    intent.putExtra("configure", "day");
                } else {
                    intent.putExtra("configure", "night");
                }

                startActivity(intent);
            } else if (key.equals("format")) {
                showFormatConfirmDialog();
            } else if (key.equals("firmware_update")) {
                // Any card status other than 0 blocks the update with a notice, so a camera with a
                // missing, faulty or formatting card cannot start one.
                if (mCardStatusValue != 0) {
                    showSdNotice();
                    return false;
                }

                showFirmwareUpdateConfirmDialog();
            }
        }

        return false;
    }

    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        boolean handled = false;

        if (getActivity() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getActivity()).onPreferenceDisplayDialog(this, preference);
        }

        if (handled) {
            return;
        }

        // check if dialog is already showing
        if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

        final DialogFragment f;
        if (preference instanceof EditTextPreference) {
            f = BrandableEditTextPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = BrandableListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: " +
                    preference.getClass().getSimpleName() +
                    ". Make sure to implement onPreferenceDisplayDialog() to handle " +
                    "displaying a custom dialog for this Preference.");
        }

        // Preference dialog fragments find their preference through the target fragment, so the
        // target must be set before show.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Static and shared by all instances; its zone is set to GMT in onViewCreated.
     */
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("H:mm", Locale.getDefault());
    /**
     * All zone ids known to the runtime, used both as entries and as values of the timezone list,
     * so the stored value is the id string itself.
     */
    private static final String[] mTimzoneIds = TimeZone.getAvailableIDs();

    private SwitchPreference mStatusLight;
    /**
     * Duration read from the camera row; sent with each chime mode change so switching the mode
     * keeps the current duration.
     */
    private int mChimeDurationValue;
    /**
     * Notification row ids found by getPushSetting, or generated in demo mode; an empty id means
     * no row is known yet, so the next toggle creates one.
     */
    private String mMotionPushId;
    private String mDoorbellPushId;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id, @Nullable final Bundle args) {
        if (id == 0) { // camera name
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] { "name" },
                    null,
                    null,
                    null);
        } else { // camera settings
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId),
                    null,
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> loader, @Nullable final Cursor cursor) {
        configureChangeListeners(false);

        if (loader.getId() == 0) {
            if (cursor != null && cursor.moveToFirst()) {
                // The action bar title shows the name on every screen, while the name preference
                // is filled only where it exists in the current hierarchy.
                final String cameraName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(cameraName);

                if (mCameraName != null) {
                    mCameraName.setSummary(cameraName);
                    mCameraName.setText(cameraName);
                }
            }
        } else {
            if (cursor != null && cursor.moveToFirst()) {
                // Flag columns hold 0 or 1; any value other than 1 counts as false.
                mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
                mPrivacyStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_mode")) == 1;
                mSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                mVerifyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));

                final boolean updateAvailable = cursor.getInt(cursor.getColumnIndexOrThrow("update_available")) == 1;
                mCardStatusValue = cursor.getInt(cursor.getColumnIndexOrThrow("sdcard_status"));
                // The orange badge is raised for card statuses 1, 2, 4 and 5; for example 0 or 3
                // give no badge.
                final boolean sdCardNotice = (mCardStatusValue == 1 || mCardStatusValue == 2) || (mCardStatusValue == 4 || mCardStatusValue == 5);

                if (mMicrophone != null) {
                    final boolean enabledMicrophone = cursor.getInt(cursor.getColumnIndexOrThrow("microphone")) == 1;
                    mMicrophone.setChecked(enabledMicrophone);
                }

                if (mStatusLight != null) {
                    final boolean enabledStatusLight = cursor.getInt(cursor.getColumnIndexOrThrow("status_light")) == 1;
                    mStatusLight.setChecked(enabledStatusLight);
                }

                if (mIRLight != null) {
                    final boolean enabledIRLight = cursor.getInt(cursor.getColumnIndexOrThrow("ir_light")) == 1;
                    mIRLight.setChecked(enabledIRLight);
                }

                if (mNotifSound != null) {
                    final int mode = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_sound_mode"));
                    final String[] items = getResources().getStringArray(R.array.camera_sound_mode_entries);
                    // The stored mode indexes the entries array, so it must be within range of
                    // R.array.camera_sound_mode_entries or this line throws.
                    mNotifSound.setSummary(items[mode]);
                    mNotifSound.setValue(String.valueOf(mode));
                }

                mHardwareIdValue = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
                mFirmwareValue = cursor.getString(cursor.getColumnIndexOrThrow("firmware_version"));

                mIsDoorbell = CameraUtils.isDoorbell(mHardwareIdValue);

                if (mMotionDetect != null) {
                    // Hardware ids ending in AI get the AI motion list, others the default list;
                    // entries are replaced before the stored value is applied.
                    if (mHardwareIdValue.endsWith("AI")) {
                        mMotionDetect.setEntries(R.array.jsw_camera_ai_motion_detection_entries);
                        mMotionDetect.setEntryValues(R.array.jsw_camera_ai_motion_detection_values);
                    } else {
                        mMotionDetect.setEntries(R.array.jsw_camera_default_motion_detection_entries);
                        mMotionDetect.setEntryValues(R.array.jsw_camera_default_motion_detection_values);
                    }

                    final int motionMode = cursor.getInt(cursor.getColumnIndexOrThrow("detect_enabled"));
                    mMotionDetect.setValue(String.valueOf(motionMode));

                    // Refreshes the summary and the dependent entries from the stored mode, the
                    // same way a user change does.
                    configureMotionDependents(JswP2PCamera.MotionMode.getFromValue(motionMode));
                }

                if (mShowFrames != null) {
                    // Non-short-circuit OR: the switch is checked if any of the three frame
                    // columns is 1, for example person 0, pet 1, vehicle 0 gives checked.
                    final boolean enabledShowBoxes =
                              cursor.getInt(cursor.getColumnIndexOrThrow("person_frame")) == 1
                            | cursor.getInt(cursor.getColumnIndexOrThrow("pet_frame")) == 1
                            | cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_frame")) == 1;
                    mShowFrames.setChecked(enabledShowBoxes);
                }

                if (mPersonDetect != null) {
                    final boolean enabledPersonDetect = cursor.getInt(cursor.getColumnIndexOrThrow("person_detect")) == 1;
                    mPersonDetect.setChecked(enabledPersonDetect);
                }

                if (mPersonSensitivity != null) {
                    // Stored sensitivity plus one gives the slider position, for example a stored
                    // 2 shows 3.
                    final int sensitivityValue = cursor.getInt(cursor.getColumnIndexOrThrow("person_sensitivity")) + 1;
                    mPersonSensitivity.setValue(sensitivityValue);
                }

                if (mPetDetect != null) {
                    final boolean enabledPetDetect = cursor.getInt(cursor.getColumnIndexOrThrow("pet_detect")) == 1;
                    mPetDetect.setChecked(enabledPetDetect);
                }

                if (mPetSensitivity != null) {
                    final int sensitivityValue = cursor.getInt(cursor.getColumnIndexOrThrow("pet_sensitivity")) + 1;
                    mPetSensitivity.setValue(sensitivityValue);
                }

                if (mVehicleDetect != null) {
                    final boolean enabledVehicleDetect = cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_detect")) == 1;
                    mVehicleDetect.setChecked(enabledVehicleDetect);
                }

                if (mVehicleSensitivity != null) {
                    final int sensitivityValue = cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_sensitivity")) + 1;
                    mVehicleSensitivity.setValue(sensitivityValue);
                }

                final int chimeMode = cursor.getInt(cursor.getColumnIndexOrThrow("chime_mode"));
                mChimeDurationValue = cursor.getInt(cursor.getColumnIndexOrThrow("chime_duration"));

                if (mChimeMode != null) {
                    // The chime screen is shown only for doorbells. Its summary is the formatted
                    // electronic text with the duration for mode 2 and the entry text otherwise,
                    // so chimeMode also indexes the entries array.
                    mChimeMode.setVisible(mIsDoorbell);

                    if (mIsDoorbell) {
                        final String[] items = getResources().getStringArray(R.array.jsw_camera_chime_entries);
                        final String summary;

                        if (chimeMode == 2) {
                            summary = getString(R.string.pref_camera_chime_mode_electronic_summary, mChimeDurationValue);
                        } else {
                            summary = items[chimeMode];
                        }

                        mChimeMode.setSummary(summary);
                    }
                }

                if (mChimeMechanical != null) {
                    mChimeMechanical.setChecked(chimeMode == 1);
                }

                if (mChimeElectronic != null) {
                    mChimeElectronic.setChecked(chimeMode == 2);
                }

                if (mChimeDuration != null) {
                    mChimeDuration.setValue(mChimeDurationValue);
                }

                if (mChimeNone != null) {
                    mChimeNone.setChecked(chimeMode == 0);
                }

                if (mMotionPush != null) {
                    // Always visible when present; getPushSetting also caches the notification id
                    // that onPreferenceChange uses for later toggles.
                    mMotionPush.setVisible(true);
                    mMotionPush.setChecked(getPushSetting(PushNoticeType.CAMERAS));
                }

                if (mDoorbellPush != null) {
                    // Visible only for doorbells, but getPushSetting still runs and caches
                    // mDoorbellPushId for any camera.
                    mDoorbellPush.setVisible(mIsDoorbell);
                    mDoorbellPush.setChecked(getPushSetting(PushNoticeType.DOORBELLS));
                }

                if (mReboot != null) {
                    mReboot.setVisible(true);
                }

                // Cached even when the slider is absent from this screen, because
                // adjustMotionSensitivity needs both values.
                mMotionSensitivityDayValue = cursor.getInt(cursor.getColumnIndexOrThrow("detect_sensitivity"));

                if (mMotionSensitivityDay != null) {
                    mMotionSensitivityDay.setValue(mMotionSensitivityDayValue);
                }

                mMotionSensitivityNightValue = cursor.getInt(cursor.getColumnIndexOrThrow("detect_sensitivity_night"));

                if (mMotionSensitivityNight != null) {
                    mMotionSensitivityNight.setValue(mMotionSensitivityNightValue);
                }

                if (mMotionDetectAreaDay != null) {
                    // The area editors appear only when the hardware supports them and a live
                    // image for this serial is cached in CameraViewHolder.sLiveImages.
                    mMotionDetectAreaDay.setVisible(CameraUtils.supportsDetectionArea(mHardwareIdValue) &&
                            CameraViewHolder.sLiveImages.get(mSerialNumber) != null);
                }

                if (mMotionDetectAreaNight != null) {
                    mMotionDetectAreaNight.setVisible(CameraUtils.supportsDetectionArea(mHardwareIdValue) &&
                            CameraViewHolder.sLiveImages.get(mSerialNumber) != null);
                }

                if (mTimezone != null) {
                    mTimezone.setEntries(mTimzoneIds);
                    mTimezone.setEntryValues(mTimzoneIds);
                    // The device's own zone is the default, used by the list when it has no value.
                    mTimezone.setDefaultValue(TimeZone.getDefault().getID());

                    mTimezoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));

                    // An empty zone id marks the setting unset: two spaces are appended and the
                    // last one is replaced by an orange dot image, and the summary asks the user
                    // to tap. Otherwise the summary is the zone's long name, daylight or standard
                    // by today's date.
                    if (TextUtils.isEmpty(mTimezoneId)) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_timezone) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTimezone.setTitle(ss);
                        mTimezone.setSummary(R.string.tap_here_to_set);
                    } else {
                        final TimeZone timeZone = TimeZone.getTimeZone(mTimezoneId);
                        final boolean isDst = timeZone.inDaylightTime(new Date());
                        mTimezone.setTitle(R.string.pref_camera_timezone);
                        mTimezone.setSummary(timeZone.getDisplayName(isDst, TimeZone.LONG));
                        mTimezone.setValue(mTimezoneId);
                    }
                }

                if (mTimeFormat != null) {
                    // The stored format indexes the entries array set in onViewCreated.
                    final int timeFormatId = cursor.getInt(cursor.getColumnIndexOrThrow("time_format"));
                    final String[] items = getResources().getStringArray(R.array.jsw_time_format_entries);
                    mTimeFormat.setSummary(items[timeFormatId]);
                    mTimeFormat.setValue(String.valueOf(timeFormatId));
                }

                if (mTimeSettings != null) {
                    // The parent entry carries the same orange dot as the timezone entry, so an
                    // unset zone is visible from the top screen.
                    if (TextUtils.isEmpty(mTimezoneId)) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_time_settings_title) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTimeSettings.setTitle(ss);
                    } else {
                        mTimeSettings.setTitle(R.string.pref_camera_time_settings_title);
                    }
                }

                if (mStorageSettings != null) {
                    // Storage carries the badge whenever the card status raised sdCardNotice.
                    if (sdCardNotice) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_storage_settings_title) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mStorageSettings.setTitle(ss);
                    } else {
                        mStorageSettings.setTitle(R.string.pref_camera_storage_settings_title);
                    }
                }

                if (mCameraInfo != null) {
                    // The camera info entry carries the badge when the row flags an available
                    // update.
                    if (updateAvailable) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_info_title) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mCameraInfo.setTitle(ss);
                    } else {
                        mCameraInfo.setTitle(R.string.pref_camera_info_title);
                    }
                }

                if (mCardStatus != null) {
                    // -1 shows the checking text; any other value indexes
                    // R.array.camera_sdcard_status, so every status the row can hold needs an
                    // entry there.
                    if (mCardStatusValue == -1) {
                        mCardStatus.setSummary(R.string.checking_sdcard);
                    } else {
                        final String[] items = getResources().getStringArray(R.array.camera_sdcard_status);
                        mCardStatus.setSummary(items[mCardStatusValue]);
                    }

                    if (sdCardNotice) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_card_status) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mCardStatus.setTitle(ss);
                    } else {
                        mCardStatus.setTitle(R.string.pref_camera_card_status);
                    }
                }

                if (mFormat != null) {
                    // Formatting is offered only for statuses 0 to 2: for example -1 (checking), 3
                    // (formatting) and 4 disable it.
                    mFormat.setEnabled(mCardStatusValue > -1 && mCardStatusValue < 3);

                    if (sdCardNotice) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_format_card) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mFormat.setTitle(ss);
                    } else {
                        mFormat.setTitle(R.string.pref_camera_format_card);
                    }
                }

                if (mPrivacy != null) {
                    mPrivacy.setChecked(mPrivacyStatus);
                    // Privacy is shown only for hardware that supports it, but its checked state
                    // is always loaded.
                    mPrivacy.setVisible(CameraUtils.supportsPrivacyMode(mHardwareIdValue));
                }

                if (mSN != null) {
                    mSN.setSummary(mSerialNumber);
                }

                if (mHardwareId != null) {
                    // The hardware id entry hides itself when the column is empty.
                    mHardwareId.setVisible(!TextUtils.isEmpty(mHardwareIdValue));
                    mHardwareId.setSummary(mHardwareIdValue);
                }

                if (mFirmware != null) {
                    mFirmware.setSummary(mFirmwareValue);
                }

                if (mFirmwareUpdate != null) {
                    if (updateAvailable) {
                        final SpannableString ss = new SpannableString(getString(R.string.pref_camera_firmware_update_title) + "  ");
                        ss.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mFirmwareUpdate.setTitle(ss);
                    } else {
                        mFirmwareUpdate.setTitle(R.string.pref_camera_firmware_update_title);
                    }
                }

                if (mAutoFirmware != null) {
                    // Set checked on every load; the stored auto_update column is not read here.
                    mAutoFirmware.setChecked(true);
                }
            }
        }

        configureChangeListeners(true);
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
        // no-op
    }

    /**
     * Clears, then when enable is true sets this fragment as change listener on each non-null
     * preference, so repeated calls never stack listeners. Preferences not wired here, such as
     * reboot or the chime screen, only reach onPreferenceTreeClick.
     */
    private void configureChangeListeners(final boolean enable) {
        if (mCameraName != null) {
            mCameraName.setOnPreferenceChangeListener(null);

            if (enable) {
                mCameraName.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionPush != null) {
            mMotionPush.setOnPreferenceChangeListener(null);

            if (enable) {
                mMotionPush.setOnPreferenceChangeListener(this);
            }
        }

        if (mDoorbellPush != null) {
            mDoorbellPush.setOnPreferenceChangeListener(null);

            if (enable) {
                mDoorbellPush.setOnPreferenceChangeListener(this);
            }
        }

        if (mMicrophone != null) {
            mMicrophone.setOnPreferenceChangeListener(null);

            if (enable) {
                mMicrophone.setOnPreferenceChangeListener(this);
            }
        }

        if (mStatusLight != null) {
            mStatusLight.setOnPreferenceChangeListener(null);

            if (enable) {
                mStatusLight.setOnPreferenceChangeListener(this);
            }
        }

        if (mIRLight != null) {
            mIRLight.setOnPreferenceChangeListener(null);

            if (enable) {
                mIRLight.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeMechanical != null) {
            mChimeMechanical.setOnPreferenceChangeListener(null);

            if (enable) {
                mChimeMechanical.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeElectronic != null) {
            mChimeElectronic.setOnPreferenceChangeListener(null);

            if (enable) {
                mChimeElectronic.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeDuration != null) {
            mChimeDuration.setOnPreferenceChangeListener(null);

            if (enable) {
                mChimeDuration.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeNone != null) {
            mChimeNone.setOnPreferenceChangeListener(null);

            if (enable) {
                mChimeNone.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionDetect != null) {
            mMotionDetect.setOnPreferenceChangeListener(null);

            if (enable) {
                mMotionDetect.setOnPreferenceChangeListener(this);
            }
        }

        if (mNotifSound != null) {
            mNotifSound.setOnPreferenceChangeListener(null);

            if (enable) {
                mNotifSound.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionSensitivityDay != null) {
            mMotionSensitivityDay.setOnPreferenceChangeListener(null);

            if (enable) {
                mMotionSensitivityDay.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionSensitivityNight != null) {
            mMotionSensitivityNight.setOnPreferenceChangeListener(null);

            if (enable) {
                mMotionSensitivityNight.setOnPreferenceChangeListener(this);
            }
        }

        if (mShowFrames != null) {
            mShowFrames.setOnPreferenceChangeListener(null);

            if (enable) {
                mShowFrames.setOnPreferenceChangeListener(this);
            }
        }

        if (mPersonDetect != null) {
            mPersonDetect.setOnPreferenceChangeListener(null);

            if (enable) {
                mPersonDetect.setOnPreferenceChangeListener(this);
            }
        }

        if (mPersonSensitivity != null) {
            mPersonSensitivity.setOnPreferenceChangeListener(null);

            if (enable) {
                mPersonSensitivity.setOnPreferenceChangeListener(this);
            }
        }

        if (mPetDetect != null) {
            mPetDetect.setOnPreferenceChangeListener(null);

            if (enable) {
                mPetDetect.setOnPreferenceChangeListener(this);
            }
        }

        if (mPetSensitivity != null) {
            mPetSensitivity.setOnPreferenceChangeListener(null);

            if (enable) {
                mPetSensitivity.setOnPreferenceChangeListener(this);
            }
        }

        if (mVehicleDetect != null) {
            mVehicleDetect.setOnPreferenceChangeListener(null);

            if (enable) {
                mVehicleDetect.setOnPreferenceChangeListener(this);
            }
        }

        if (mVehicleSensitivity != null) {
            mVehicleSensitivity.setOnPreferenceChangeListener(null);

            if (enable) {
                mVehicleSensitivity.setOnPreferenceChangeListener(this);
            }
        }

        if (mTimezone != null) {
            mTimezone.setOnPreferenceChangeListener(null);

            if (enable) {
                mTimezone.setOnPreferenceChangeListener(this);
            }
        }

        if (mTimeFormat != null) {
            mTimeFormat.setOnPreferenceChangeListener(null);

            if (enable) {
                mTimeFormat.setOnPreferenceChangeListener(this);
            }
        }

        if (mPrivacy != null) {
            mPrivacy.setOnPreferenceChangeListener(null);

            if (enable) {
                mPrivacy.setOnPreferenceChangeListener(this);
            }
        }

        if (mAutoFirmware != null) {
            mAutoFirmware.setOnPreferenceChangeListener(null);

            if (enable) {
                mAutoFirmware.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Push settings are enabled for any mode value above 0; the day and night entries show only
     * for value 3 and the AI entry only for value 48. The push switch and navigation entries are
     * used without null checks, so they must exist whenever the motion list does.
     */
    private void configureMotionDependents(final JswP2PCamera.MotionMode mode) {
        mMotionDetect.setSummary(mode.getStringResourceId());

        final byte value = mode.getValue();
        mMotionPush.setEnabled(value > 0);
        mMotionDetectDayNav.setEnabled(value == 3);
        mMotionDetectDayNav.setVisible(value == 3);
        mMotionDetectNightNav.setEnabled(value == 3);
        mMotionDetectNightNav.setVisible(value == 3);
        mMotionDetectAI.setEnabled(value == 48);
        mMotionDetectAI.setVisible(value == 48);
    }

    /**
     * Shows a snackbar with the reason and returns false when offline or in privacy mode; offline
     * is checked first, so a camera that is both reports offline.
     */
    private boolean checkOnlineAndNotPrivate() {
        if (!mOnline) {
            StyledSnackbar.make(getView(), R.string.setting_not_available_offline, Snackbar.LENGTH_LONG).show();
            return false;
        }

        if (mPrivacyStatus) {
            StyledSnackbar.make(getView(), R.string.setting_not_available_privacy, Snackbar.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Unregisters on the executor. Only on success does it stop the heartbeat, clear the camera's
     * cloud settings, delete the notification channel and device row, and log an analytics event;
     * the UI step then drops the serial and closes the activity, or shows a failure snackbar if
     * still visible.
     */
    private void removeCamera() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        // FirebaseAnalytics is obtained on the UI thread while getActivity() is available; the
        // background step only logs through it.
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                final boolean status = CameraRequest.unregister(mDeviceId);

                if (status) {
                    final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
                    camera.setHeartbeat(false, 60);
                    camera.setCloudServiceInfo(0, 4, "", "", "", "");
                    NotificationUtils.deleteChannel(mDeviceId);
                    mResolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null);

                    final Bundle logBundle = new Bundle();
                    if (FirebaseRemoteConfig.getInstance().getBoolean("migrate_cameras")) {
                        logBundle.putString("accountId", "acme");
                    } else {
                        logBundle.putString("accountId", "acme");
                    }
                    logBundle.putString("deviceId", mDeviceId);
                    final AccountUser accountUser = AccountUser.getSelf();
                    logBundle.putString("dealerId", accountUser.getDealerId());
                    logBundle.putString("userId", accountUser.getApiUserId());
                    firebaseAnalytics.logEvent("camera_removed", logBundle);
                }

                return status;
            }

            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(getView(), R.string.deleting_camera, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    if (!isVisible() && getActivity() == null) {
                        return;
                    }

                    // Removing the serial from JSWCameraResponseListener.sSerialList happens
                    // before the activity closes.
                    JSWCameraResponseListener.sSerialList.remove(mSerialNumber);
                    getActivity().finish();
                } else if (isVisible()) {
                    StyledSnackbar.make(getView(), R.string.delete_camera_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        }.execute(true);
    }

    /**
     * The main rename request runs first; only if it succeeds are the second rename, the camera
     * nickname, both local rows and the notification channel updated. Demo mode reports success
     * without changing anything.
     */
    private void renameCamera(final String newName) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                if (App.sDemoMode) {
                    return true;
                }

                final boolean status = AlulaRequest.renameDevice(mDeviceId, newName);

                if (status) {
                    // The second rename is queued separately on the same executor and its result
                    // is not checked.
                    mTaskExecutor.execute(() -> {
                        CameraRequest.renameCamera(mDeviceId, newName);
                    });

                    JswP2PCamera.getJswCamera(mSerialNumber).setNickname1(newName);

                    final ContentValues values = new ContentValues();
                    values.put("name", newName);
                    mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);

                    values.clear();
                    values.put("name", newName);
                    mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                    // The channel is rebuilt only when the hardware id is known, because the
                    // doorbell flag that picks the group and importance comes from it.
                    if (!TextUtils.isEmpty(mHardwareIdValue)) {
                        final String channelGroupId;
                        final int importance;

                        if (mIsDoorbell) {
                            channelGroupId = App.getInstance().getString(R.string.notif_channel_group_id_doorbell);
                            importance = NotificationManager.IMPORTANCE_MAX;
                        } else {
                            channelGroupId = App.getInstance().getString(R.string.notif_channel_group_id_video);
                            importance = NotificationManager.IMPORTANCE_DEFAULT;
                        }

                        NotificationUtils.createChannel(channelGroupId, mDeviceId, newName, importance);
                    }
                }

                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                // On failure, restarting loader 0 reloads the stored name into the preference,
                // which already shows the rejected one because onPreferenceChange returned true.
                if (!status && isVisible()) {
                    StyledSnackbar.make(getView(), R.string.rename_camera_failed, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(0, null, JSWSettingsFragment.this);
                }
            }

            @Override
            protected void onPreExecute() {
                if (!App.sDemoMode) {
                    StyledSnackbar.make(getView(), R.string.renaming_camera, Snackbar.LENGTH_LONG).show();
                }
            }
        }.execute(true);
    }

    private void enableStatusLight(final boolean enable) {
        // The server call runs on the executor and the row is written only on success; on failure
        // loader 1 restarts so the switch shows the stored state again.
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                if (App.sDemoMode) {
                    return true;
                }

                final boolean status = CameraRequest.enableStatusLight(mDeviceId, enable);

                if (status) {
                    final ContentValues values = new ContentValues();
                    values.put("status_light", enable);
                    mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                }

                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (!status && isVisible()) {
                    StyledSnackbar.make(getView(), R.string.adjust_status_light_failed, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(1, null, JSWSettingsFragment.this);
                }
            }
        }.execute(true);
    }

    private void adjustDoorbellChime(final int mode, final int volume) {
        // Writes the row before telling the camera, so the stored mode and duration change even if
        // the camera does not respond; the volume argument is stored in chime_duration.
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("chime_mode", mode);
        values.put("chime_duration", volume);
        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

        final JswP2PCamera.DoorbellChime chimeMode = JswP2PCamera.DoorbellChime.getFromValue(mode);
        JswP2PCamera.getJswCamera(mSerialNumber).setDoorbellChime(chimeMode, volume);
    }

    private void adjustNotifSound(final int sound) {
        // Same pattern as the status light: server first, row written only on success, loader 1
        // restarted on failure to restore the stored choice.
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                if (App.sDemoMode) {
                    return true;
                }

                final boolean status = CameraRequest.adjustNotifSound(mDeviceId, sound);

                if (status) {
                    final ContentValues values = new ContentValues();
                    values.put("alarm_sound_mode", sound);
                    mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                }

                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (!status && isVisible()) {
                    StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(1, null, JSWSettingsFragment.this);
                }
            }
        }.execute(true);
    }

    private void adjustMotionSensitivity(final String which, final int value) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Starts as if night changed, then swaps when which is "day". For example which "night",
        // value 30, stored day 60: day 60 and night 30 become 40 and 70 after inversion.
        int night = value;
        int day = mMotionSensitivityDayValue;

        if (which.equals("day")) {
            day = value;
            night = mMotionSensitivityNightValue;
        }

        // the camera takes the sensitivity values inverted
        day = 100 - day;
        night = 100 - night;

        final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
        camera.setMotionSensitivity(day, night);
    }

    /**
     * Sent straight to the camera; nothing is written locally, so the switch shows the stored
     * state again on the next load.
     */
    private void enableIRLight(final boolean enable) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        JswP2PCamera.getJswCamera(mSerialNumber).enableIRLight(enable);
    }

    /**
     * Like the IR light, a direct camera command with no local write.
     */
    private void enableMicroPhone(final boolean enable) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        JswP2PCamera.getJswCamera(mSerialNumber).enableMicrophone(enable);
    }

    /**
     * Direct camera command; the privacy flag in the row changes only when the next load reports
     * it.
     */
    private void enablePrivacyMode(final boolean enable) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        JswP2PCamera.getJswCamera(mSerialNumber).setPrivacyMode(enable);
    }

    /**
     * Local rows are written before the demo check, so demo mode keeps the choice. Outside demo
     * mode the zone goes to the server, to the camera as a TimeZone and to the remote device
     * record; TimeZone.getTimeZone falls back to GMT for an unknown id, and that id is what the
     * server gets.
     */
    private void setTimezone(final String timezone) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(getView(), R.string.adjusting_time_settings, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                final ContentValues values = new ContentValues();
                values.put("timezone_id", timezone);
                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                values.clear();
                values.put("timezone", timezone);
                mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);

                if (App.sDemoMode) {
                    return true;
                }

                final TimeZone timeZone = TimeZone.getTimeZone(timezone);
                CameraRequest.setTimezone(mDeviceId, timeZone.getID());

                final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
                camera.setTimezone(timeZone);

                AlulaRequest.updateDeviceTimezone(mDeviceId, timezone);

                return true;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (!status && isVisible()) {
                    StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(1, null, JSWSettingsFragment.this);
                }
            }
        }.execute(true);
    }

    /**
     * Writes the row, then outside demo mode sends the timestamp settings to the camera with the
     * chosen format as the last argument.
     */
    private void setTimeFormat(final int timeFormat) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(getView(), R.string.adjusting_time_settings, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                final ContentValues values = new ContentValues();
                values.put("time_format", timeFormat);
                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                if (App.sDemoMode) {
                    return true;
                }

                final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
                camera.setTimestamp(true, 3, 1, 14, timeFormat);

                return true;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (!status && isVisible()) {
                    StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(1, null, JSWSettingsFragment.this);
                }
            }
        }.execute(true);
    }

    /**
     * Status 3 is set in both the field and the row before the command is sent, so the format
     * entry disables on reload and monitorFormat has a state to wait on.
     */
    private void formatSDCard() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        // 3 marks the card as being formatted
        mCardStatusValue = 3;

        final ContentValues values = new ContentValues();
        values.put("sdcard_status", 3);
        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

        final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
        camera.formatSdCard();

        monitorFormat();
    }

    /**
     * Builds the download address by putting mDeviceId into the template's placeholder and hands
     * it to the camera through setFirmwareUpgradeUrl.
     */
    private void updateFirmware() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        String url = "https://camera-integrations.example/v1/manufacturers/jsw/devices/[DEVICEID]/firmware/latest";
        url = url.replace("[DEVICEID]", mDeviceId);
        JswP2PCamera.getJswCamera(mSerialNumber).setFirmwareUpgradeUrl(url);
    }

    /**
     * After sending reboot, the camera is marked offline and the activity closes two seconds later
     * through setCameraOffline.
     */
    private void rebootCamera() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        StyledSnackbar.make(getView(), R.string.rebooting_camera, Snackbar.LENGTH_LONG).show();

        final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
        camera.reboot();

        setCameraOffline();
    }

    /**
     * Waits 3 s, then while mCardStatusValue stays 3 restarts loader 1 every 3 s. Each reload
     * rewrites mCardStatusValue from the row, which ends the loop once the camera reports another
     * status; when not visible the reload is skipped but polling goes on.
     */
    private void monitorFormat() {
        new AsyncTask<Void, Integer, Void>(mTaskExecutor) {
            @Override
            protected Void doInBackground(final Void... params) {
                SystemClock.sleep(3000);

                while (mCardStatusValue == 3) {
                    publishProgress(0);
                    SystemClock.sleep(3000);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(final Integer... progress) {
                if (!isVisible()) {
                    return;
                }

                LoaderManager.getInstance(JSWSettingsFragment.this).restartLoader(1, null, JSWSettingsFragment.this);
            }
        }.execute(true);
    }

    /**
     * Marks the camera offline in both tables at once, then after 2000 ms disconnects it and
     * finishes the activity; getView() must be non-null when this is called.
     */
    private void setCameraOffline() {
        final ContentValues values = new ContentValues();
        values.put("online", false);
        mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);

        values.clear();
        values.put("online", false);
        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

        getView().postDelayed(() -> {
            JswP2PCamera.getJswCamera(mSerialNumber).disconnect();
            getActivity().finish();
        }, 2000);
    }

    private void showDeleteConfirmDialog() {
        // Not cancelable, so only the two buttons close it; the positive button starts
        // removeCamera.
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        b.setCancelable(false);
        b.setTitle(R.string.dialog_remove_camera_title);
        b.setMessage(R.string.dialog_remove_camera_msg);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.dialog_remove_camera_btn, (dialog, whichButton) -> removeCamera());

        mAlert = b.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showFormatConfirmDialog() {
        // The positive button starts the format, which runs only after this explicit confirmation.
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        b.setTitle(R.string.dialog_format_confirm_title);
        b.setMessage(R.string.dialog_format_confirm_message);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.pref_camera_format_card, (dialog, whichButton) -> formatSDCard());

        mAlert = b.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showFirmwareUpdateConfirmDialog() {
        // Release notes, when known, follow the fixed message after a blank line. Confirming hides
        // the update entry before the request is sent, so it cannot be tapped twice.
        String message = getString(R.string.dialog_update_firmware_confirm_message);

        if (!TextUtils.isEmpty(mFwUpdateDetails)) {
            message += "\n\n" + mFwUpdateDetails;
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        b.setTitle(R.string.dialog_update_firmware_confirm_title);
        b.setMessage(message);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.update_firmware, (dialog, whichButton) -> {
            mFirmwareUpdate.setVisible(false);
            updateFirmware();
        });

        mAlert = b.create();
        mAlert.show();
    }

    /**
     * Lists the trimmed SSIDs of the filtered access points; an access point whose trimmed name is
     * empty gets no row.
     */
    private void showWifiListDialog(final ArrayList<Ex_SWifiAp> aps) {
        final String[] keys = new String[]{"ssid"};
        final int[] ids = new int[]{android.R.id.text1};
        String ssid;
        final ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (final Ex_SWifiAp ap : aps) {
            ssid = new String(ap.ssid).trim();

            if (TextUtils.isEmpty(ssid)) {
                continue;
            }

            final HashMap<String, String> map = new HashMap<>();
            map.put(keys[0], ssid);
            list.add(map);
        }

        final SimpleAdapter adapter = new SimpleAdapter(getContext(), list, android.R.layout.simple_list_item_1, keys, ids);

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        b.setTitle(R.string.dialog_select_wifi_title);
        // which is the tapped row index, used to pick the access point from aps, the list sorted
        // by signal strength.
        b.setAdapter(adapter, (dialog, which) -> {
            final Ex_SWifiAp ap = aps.get(which);
            mSSID = ap.getSSIDString();

            // 1 is an open network without a password
            if (ap.enctype == 1) {
                JswP2PCamera.getJswCamera(mSerialNumber).setWifiInfo(ap, "");
            } else {
                showPasswordDialog(ap, aps);
            }
        });

        // The neutral button opens manual entry for a network that was not listed, passing the
        // list so Cancel can return to it.
        b.setNeutralButton(R.string.dialog_wifi_not_shown, (dialog, whichButton) -> showSSIDDialog(aps));
        b.setNegativeButton(android.R.string.cancel, null);

        mAlert = b.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Cancel returns to the network list; OK saves the password under mSSID, sends it to the
     * camera and marks the camera offline, since it will rejoin on the new network.
     */
    protected void showPasswordDialog(final Ex_SWifiAp ap, final ArrayList<Ex_SWifiAp> aps) {
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")
        final View constructorView = inflater.inflate(R.layout.dialog_wifi_password, null);

        final CustomEditText passwordBox = constructorView.findViewById(R.id.password);
        passwordBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // not used
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // not used
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mPassword = passwordBox.getText().toString();
                // OK is enabled only for at least 6 characters: for example "abcde" keeps it
                // disabled, "abcdef" enables it.
                mButton.setEnabled(!TextUtils.isEmpty(mPassword) && mPassword.length() >= 6);
            }
        });

        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(constructorView);
        b.setCancelable(false);
        b.setTitle(R.string.dialog_enter_wifi_password);
        b.setNegativeButton(android.R.string.cancel, (dialog, which) -> showWifiListDialog(aps));
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mPassword = passwordBox.getText().toString();
            Persistence.saveCameraWifiPassword(mSSID, mPassword);
            JswP2PCamera.getJswCamera(mSerialNumber).setWifiInfo(ap, mPassword);
            setCameraOffline();
        });

        mAlert = b.create();
        mAlert.setOnShowListener(dialog -> {
            passwordBox.requestFocus();
            // mButton must be assigned before the saved password is set, because setText triggers
            // the watcher that dereferences it; a saved 8-character password then leaves OK
            // enabled.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(false);

            final String savedPassword = Persistence.getCameraWifiPassword(mSSID);
            if (!TextUtils.isEmpty(savedPassword)) {
                passwordBox.setText(savedPassword);
            }

            Branding.getInstance().applyBranding(mAlert);
        });

        mAlert.show();
    }

    /**
     * Manual entry: OK needs a non-empty SSID and a password of at least 6 characters, checked by
     * one watcher shared by both boxes.
     */
    private void showSSIDDialog(final ArrayList<Ex_SWifiAp> aps) {
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        @SuppressLint("InflateParams")
        final View constructorView = inflater.inflate(R.layout.dialog_camera_wifi_ssid_pw_enc, null);

        final CustomEditText ssidBox = constructorView.findViewById(R.id.ssid);
        final CustomEditText passwordBox = constructorView.findViewById(R.id.password);
        final RadioGroup group = constructorView.findViewById(R.id.enc_group);

        // The checked radio button sets mEncType, 3 for WPA-PSK and 5 otherwise.
        group.setOnCheckedChangeListener((group1, checkedId) -> {
            if (checkedId == R.id.wpa_psk) {
                mEncType = 3;
            } else {
                mEncType = 5;
            }
        });

        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // not used
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // not used
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mSSID = ssidBox.getText().toString();
                mPassword = passwordBox.getText().toString();
                mButton.setEnabled(!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(mPassword) && mPassword.length() >= 6);
            }
        };

        ssidBox.addTextChangedListener(watcher);
        // When the password box gains focus, a password saved for the typed SSID is filled in,
        // which also runs the watcher.
        passwordBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (!TextUtils.isEmpty(mSSID)) {
                    final String savedPassword = Persistence.getCameraWifiPassword(mSSID);
                    if (!TextUtils.isEmpty(savedPassword)) {
                        passwordBox.setText(savedPassword);
                    }
                }
            }
        });
        passwordBox.addTextChangedListener(watcher);

        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(constructorView);
        b.setCancelable(false);
        b.setTitle(R.string.dialog_enter_wifi_ssid);
        b.setNegativeButton(android.R.string.cancel, (dialog, which) -> showWifiListDialog(aps));
        // The password is saved under the typed SSID before the settings go to the camera, so the
        // password dialogs can refill it later.
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mSSID = ssidBox.getText().toString();
            mPassword = passwordBox.getText().toString();
            Persistence.saveCameraWifiPassword(mSSID, mPassword);
            JswP2PCamera.getJswCamera(mSerialNumber).setWifiInfo(mSSID, 5, mPassword);
            setCameraOffline();
        });

        mAlert = b.create();
        // Focus starts on the SSID box and OK starts disabled until the watcher sees valid input.
        mAlert.setOnShowListener(dialog -> {
            ssidBox.requestFocus();
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(false);
            Branding.getInstance().applyBranding(mAlert);
        });

        mAlert.show();
    }

    private void showSdNotice() {
        // Explains why the firmware update was refused; it has only an OK button.
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setCancelable(false);
        b.setTitle(R.string.firmware_sdcard_error_title);
        b.setMessage(R.string.firmware_sdcard_error_msg);
        b.setPositiveButton(android.R.string.ok, null);

        mAlert = b.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Asks the server for the latest version on the executor. Demo mode or an empty version
     * returns false, which hides the update entry; otherwise the row's update_available flag is
     * written and the entry's visibility follows it.
     */
    private void checkForFirmwareUpdate() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(final Void... params) {
                if (App.sDemoMode) {
                    return false;
                }

                final CameraRequest.LatestJswFirmwareInfo info = CameraRequest.checkJSWFirmware(mDeviceId);

                if (TextUtils.isEmpty(info.getVersion())) {
                    return false;
                }

                mFwUpdateDetails = info.getReleaseNotes();

                final ContentValues values = new ContentValues();
                // Any difference counts, by plain string inequality: latest 1.4.2 against
                // installed 1.4.0 gives true.
                final boolean updateAvailable = !info.getVersion().equals(mFirmwareValue);
                values.put("update_available", updateAvailable);
                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                return updateAvailable;
            }

            @Override
            protected void onPostExecute(final Boolean updateAvailable) {
                // Skipped when the entry is absent from this screen or the fragment is no longer
                // visible.
                if (mFirmwareUpdate != null && isVisible()) {
                    mFirmwareUpdate.setVisible(updateAvailable);
                }
            }
        }.execute(true);
    }

    /**
     * Reads the first notification row for this device whose event type matches, caches its id in
     * mMotionPushId or mDoorbellPushId, and returns its push_enabled flag; with no row it returns
     * false and leaves the cached id unchanged.
     */
    private boolean getPushSetting(final PushNoticeType noticeType) {
        boolean enabled = false;
        final Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI,
                new String[] {
                        "_id",
                        "push_enabled",
                },
                "device_id_fkey = ? AND event_type LIKE '%" + noticeType.getEndpoint() + "'",
                new String[] {
                        mDeviceId
                },
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String pushId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                if (noticeType == PushNoticeType.CAMERAS) {
                    mMotionPushId = pushId;
                } else {
                    mDoorbellPushId = pushId;
                }

                enabled = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
            }

            // Closed on every path once the cursor was returned, whether or not a row was found.
            cursor.close();
        }

        return enabled;
    }
}
