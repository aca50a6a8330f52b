package com.telvilix.fragments.cameras.ezviz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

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
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.RadialMotionDetectAreaActivity;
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
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.RadioButtonPreference;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZStorageStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class EzVizSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Length in milliseconds of the slide animation that onCreateAnimation builds, used for both
     * entering and leaving.
     */
    private static final long DURATION = 200L;

    /**
     * Every background task and fire-and-forget request of this instance runs on this pool.
     * onDestroy shuts it down, and after that a ThreadPoolExecutor rejects new tasks.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("H:mm", Locale.getDefault());

    /**
     * All time-zone IDs the runtime knows, read once per class. onLoadFinished uses this same
     * array as both the entries and the entry values of the timezone list, so the value selected,
     * stored and sent to the camera is the ID itself.
     */
    private static final String[] mTimzoneIds = TimeZone.getAvailableIDs();

    /**
     * Key of this camera's rows. It is appended to the cameras and devices content URIs and passed
     * to every request. It stays null until setDeviceId or onCreate's restore sets it.
     */
    protected String mDeviceId;

    /**
     * Both flags come from loader 1 (the online and sleep_mode columns) and are read by
     * checkOnlineAndNotPrivate. Before the first load mOnline is false, so a change made that
     * early is rejected with the offline message.
     */
    private boolean mOnline;
    private boolean mPrivacyStatus;
    /**
     * SD-card status code shared by onLoadFinished and monitorFormat. -1 means still checking and
     * 3 means formatting, whose progress is polled. 1, 2 and 4 put an attention dot on the storage
     * titles, and monitorFormat stores 4 when the SDK reports no storage. Formatting is enabled
     * only for 0 to 2, and the format entry is visible only for 0 to 3.
     */
    private int mCardStatusValue;
    /**
     * Last loaded chime duration. Switching between chime modes resends it unchanged; only the
     * duration slider sends a new value.
     */
    private int mChimeDurationValue;
    private boolean mIsDoorbell;
    /**
     * Confirmation dialog currently shown, if any, so that onStop can dismiss it.
     */
    private AlertDialog mAlert;
    /**
     * Key of the sub-screen this instance shows, or empty for the top-level screen. onResume picks
     * the subtitle from it, and onViewCreated starts the firmware check or the SD-card poll only
     * for the matching sub-screen.
     */
    private String mRootKey;
    private String mSerialNumber;
    /**
     * Serial number, verification code and brand are joined into the string handed to the Wi-Fi
     * setup activity. The serial number also addresses every EZGlobalSDK call.
     */
    private String mVerifyCode;
    private String mBrand;
    private String mFirmwareValue;
    private String mHardwareIdValue;
    /**
     * Stored time-zone ID. When it is empty, the timezone and time-settings titles get an
     * attention dot and the timezone summary asks the user to set it.
     */
    private String mTimezoneId;
    /**
     * Upgrade description from the last successful version check. It is written on a background
     * thread and appended to the firmware update confirmation message when not empty.
     */
    private String mFwUpdateDetails;

    private ContentResolver mResolver;
    private ActionBar mActionBar;

    /**
     * A preference reference is null when the screen loaded for the current root key lacks that
     * key, which is why every use below checks for null first.
     */
    private EditTextPreference mCameraName;
    private SwitchPreference mMicrophone;
    private SwitchPreference mStatusLight;
    private SwitchPreference mIRLight;
    private BrandableSeekBarPreference mChimeDuration;
    private RadioButtonPreference mChimeMechanical;
    private RadioButtonPreference mChimeElectronic;
    private RadioButtonPreference mChimeNone;
    private PreferenceScreen mChimeMode;
    private SwitchPreference mMotionDetect;
    private SwitchPreference mPersonDetect;
    private SwitchPreference mMotionPush;
    private SwitchPreference mDoorbellPush;
    private ListPreference mNotifSound;
    private ListPreference mTimezone;
    private ListPreference mPirRange;
    private ListPreference mTimeFormat;
    private SwitchPreference mPrivacy;
    private SwitchPreference mAutoFirmware;
    private Preference mMotionDetectArea;
    private Preference mTimeSettings;
    private BrandableSeekBarPreference mMotionSensitivity;
    private Preference mCardStatus;
    private Preference mFormat;
    private Preference mFirmwareUpdate;
    private Preference mReboot;
    private Preference mStorageSettings;
    private Preference mCameraInfo;
    private Preference mSN;
    private Preference mHardwareId;
    private Preference mFirmware;

    /**
     * Row ids in the notifications table for the motion and doorbell push settings, filled by
     * getPushSetting. While one is empty, toggling that push setting creates a row instead of
     * updating an existing one.
     */
    private String mMotionPushId;
    private String mDoorbellPushId;

    /**
     * Sends chime mode 1, 2 or 3 (mechanical, electronic or none, as onPreferenceChange maps them)
     * together with the duration, and stores both in the camera row only if the camera request
     * succeeds. Every adjust, enable and set method below has the same shape. With no network it
     * shows a snackbar and sends nothing. In demo mode it reports success without sending or
     * storing anything. A failure while the fragment is visible shows a snackbar and restarts
     * loader 1, so the controls fall back to the stored row.
     */
    private void adjustDoorbellChime(final int mode, final int duration) {
        // When offline, nothing is sent and the loader is not restarted.
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    // Demo mode returns success before any request is made, so the camera row
                    // stays as it was and no error is shown.
                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.adjustDoorbellChime(mDeviceId, mode, duration);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("chime_duration", duration);
                        values.put("chime_mode", mode);
                        // The row is written only after the camera confirms, so it keeps the last
                        // values the camera accepted.
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // The task can finish after the fragment has left the screen; the visibility
                    // check keeps getView and the loader restart from running in that case.
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, Snackbar.LENGTH_LONG).show();
                        // Loader 1 rereads the camera row, and onLoadFinished puts the stored
                        // values back into the controls.
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the new sensitivity slider value and stores it as detect_sensitivity once the camera
     * accepts it.
     */
    private void adjustMotionSensitivity(final int valueNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.adjustMotionSensitivity(mDeviceId, valueNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("detect_sensitivity", valueNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the notification sound mode and stores it as alarm_sound_mode on success. The mode is
     * an index into the camera_sound_mode_entries array, which onLoadFinished uses for the
     * summary.
     */
    private void adjustNotifSound(final int modeNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.adjustNotifSound(mDeviceId, modeNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("alarm_sound_mode", modeNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }
                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the PIR range choice and stores it as pir_range on success. The stored value is
     * one-based, because onLoadFinished shows entry modeNew - 1 for it.
     */
    private void adjustPirRange(final int modeNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.adjustPirRange(mDeviceId, modeNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("pir_range", modeNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_motion_pir_range_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Asks the EZ SDK for the camera's version details by serial number, stores the current
     * version and the update flag in the camera row, and keeps the upgrade description for the
     * confirmation dialog. The result sets whether the firmware update entry is visible, which is
     * true only when the SDK reports that an upgrade is needed. Demo mode, a null answer or any
     * exception yield false, which hides the entry.
     */
    private void checkForFirmwareUpdate() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    EZDeviceVersion deviceVersion;
                    if (App.sDemoMode) {
                        return false;
                    } else {
                        try {
                            deviceVersion = EZGlobalSDK.getInstance().getDeviceVersion(mSerialNumber);
                            if (deviceVersion != null) {
                                mFwUpdateDetails = deviceVersion.getUpgradeDesc();
                                ContentValues values = new ContentValues();
                                values.put("firmware_version", deviceVersion.getCurrentVersion());
                                values.put("update_available", deviceVersion.getIsNeedUpgrade());
                                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                                // An upgrade that is already running is followed by the progress
                                // poll, which calls this method again once the upgrade stops.
                                if (deviceVersion.getIsUpgrading() == 1) {
                                    monitorFirmwareUpdate();
                                }
                                // For example, getIsNeedUpgrade() returning 1 gives true and shows
                                // the update entry, while 0 hides it.
                                return deviceVersion.getIsNeedUpgrade() == 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean downloadAvailable) {
                    // The entry is null on every screen except the one holding firmware_update,
                    // and it is left alone once the fragment is no longer shown.
                    if (mFirmwareUpdate != null && isVisible()) {
                        mFirmwareUpdate.setVisible(downloadAvailable);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Returns whether a setting may be changed now, and shows the reason when it may not. Offline
     * is tested first, so an offline camera in privacy mode reports only the offline message.
     */
    private boolean checkOnlineAndNotPrivate() {
        if (!mOnline) {
            StyledSnackbar.make(getView(), R.string.setting_not_available_offline, Snackbar.LENGTH_LONG).show();
            return false;
        } else if (mPrivacyStatus) {
            StyledSnackbar.make(getView(), R.string.setting_not_available_privacy, Snackbar.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Removes this fragment as change listener from every preference found on the current screen
     * and, when listen is true, attaches it again. Clearing first means repeated calls never leave
     * a listener attached twice. onLoadFinished calls it with false before copying stored values
     * in, and with true afterwards.
     */
    private void configureChangeListeners(boolean listen) {
        if (mCameraName != null) {
            mCameraName.setOnPreferenceChangeListener(null);
            if (listen) {
                mCameraName.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionPush != null) {
            mMotionPush.setOnPreferenceChangeListener(null);
            if (listen) {
                mMotionPush.setOnPreferenceChangeListener(this);
            }
        }

        if (mDoorbellPush != null) {
            mDoorbellPush.setOnPreferenceChangeListener(null);
            if (listen) {
                mDoorbellPush.setOnPreferenceChangeListener(this);
            }
        }

        if (mMicrophone != null) {
            mMicrophone.setOnPreferenceChangeListener(null);
            if (listen) {
                mMicrophone.setOnPreferenceChangeListener(this);
            }
        }

        if (mStatusLight != null) {
            mStatusLight.setOnPreferenceChangeListener(null);
            if (listen) {
                mStatusLight.setOnPreferenceChangeListener(this);
            }
        }

        if (mIRLight != null) {
            mIRLight.setOnPreferenceChangeListener(null);
            if (listen) {
                mIRLight.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeMechanical != null) {
            mChimeMechanical.setOnPreferenceChangeListener(null);
            if (listen) {
                mChimeMechanical.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeElectronic != null) {
            mChimeElectronic.setOnPreferenceChangeListener(null);
            if (listen) {
                mChimeElectronic.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeDuration != null) {
            mChimeDuration.setOnPreferenceChangeListener(null);
            if (listen) {
                mChimeDuration.setOnPreferenceChangeListener(this);
            }
        }

        if (mChimeNone != null) {
            mChimeNone.setOnPreferenceChangeListener(null);
            if (listen) {
                mChimeNone.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionDetect != null) {
            mMotionDetect.setOnPreferenceChangeListener(null);
            if (listen) {
                mMotionDetect.setOnPreferenceChangeListener(this);
            }
        }

        if (mNotifSound != null) {
            mNotifSound.setOnPreferenceChangeListener(null);
            if (listen) {
                mNotifSound.setOnPreferenceChangeListener(this);
            }
        }

        if (mMotionSensitivity != null) {
            mMotionSensitivity.setOnPreferenceChangeListener(null);
            if (listen) {
                mMotionSensitivity.setOnPreferenceChangeListener(this);
            }
        }

        if (mTimezone != null) {
            mTimezone.setOnPreferenceChangeListener(null);
            if (listen) {
                mTimezone.setOnPreferenceChangeListener(this);
            }
        }

        if (mTimeFormat != null) {
            mTimeFormat.setOnPreferenceChangeListener(null);
            if (listen) {
                mTimeFormat.setOnPreferenceChangeListener(this);
            }
        }

        if (mPrivacy != null) {
            mPrivacy.setOnPreferenceChangeListener(null);
            if (listen) {
                mPrivacy.setOnPreferenceChangeListener(this);
            }
        }

        if (mPirRange != null) {
            mPirRange.setOnPreferenceChangeListener(null);
            if (listen) {
                mPirRange.setOnPreferenceChangeListener(this);
            }
        }

        if (mAutoFirmware != null) {
            mAutoFirmware.setOnPreferenceChangeListener(null);
            if (listen) {
                mAutoFirmware.setOnPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Sends the IR light state and stores it as ir_light on success.
     */
    private void enableIRLight(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enableIRLight(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("ir_light", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_ir_light_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the microphone state and stores it as microphone on success.
     */
    private void enableMicroPhone(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enableMicrophone(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("microphone", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_microphone_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the motion detection state and stores it as detect_enabled on success.
     */
    private void enableMotionDetection(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enableMotionDetection(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("detect_enabled", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_motion_detect_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the person detection state and stores it as person_detect on success. onLoadFinished
     * keeps this preference hidden.
     */
    private void enablePersonDetection(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enablePersonDetection(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("person_detect", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_person_detect_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the privacy state and stores it as sleep_mode on success. Loader 1 reads that column
     * back into mPrivacyStatus, which gates every other setting.
     */
    private void enablePrivacyMode(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enablePrivacyMode(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("sleep_mode", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_privacy_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Sends the status light state and stores it as status_light on success. onViewCreated hides
     * this preference.
     */
    private void enableStatusLight(final boolean enableNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.enableStatusLight(mDeviceId, enableNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("status_light", enableNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_status_light_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Asks the EZ SDK to format the camera's storage. Success starts monitorFormat to follow the
     * progress; failure or an exception shows a snackbar and reloads the row. This method has no
     * demo-mode branch, because onPreferenceTreeClick stops the format entry in demo mode before
     * it can get here.
     */
    private void formatSDCard() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    try {
                        return EZGlobalSDK.getInstance().formatStorage(mSerialNumber, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (isVisible()) {
                        if (success) {
                            monitorFormat();
                        } else {
                            StyledSnackbar.make(getView(), R.string.format_sdcard_failed, Snackbar.LENGTH_LONG).show();
                            LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                        }
                    }
                }

            }.execute(true);
        }
    }

    /**
     * Looks up the push notification row for this device whose event_type ends with the type's
     * endpoint. It remembers that row's _id in mMotionPushId for CAMERAS or in mDoorbellPushId for
     * any other type, and returns whether push_enabled is 1. With no matching row it returns false
     * and leaves the remembered id unchanged. The query runs on the calling thread, and
     * onLoadFinished calls it on the main thread.
     */
    private boolean getPushSetting(PushNoticeType type) {
        // The leading % in the LIKE pattern makes this a suffix match on event_type: any event
        // type ending in the endpoint of the given type matches.
        String id, selection = "device_id_fkey = ? AND event_type LIKE '%" + type.getEndpoint() + "'", deviceId = mDeviceId;
        String[] selectionArgs = {deviceId}, columns = {"_id", "push_enabled"};
        Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, columns, selection, selectionArgs, null);
        boolean pushEnabled = false;
        if (cursor != null) {
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if (type == PushNoticeType.CAMERAS) {
                    mMotionPushId = id;
                } else {
                    mDoorbellPushId = id;
                }
                pushEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
            }
            cursor.close();
        }
        return pushEnabled;
    }

    /**
     * Polls firmware-upgrade progress once per run. It waits 7.5 seconds, asks for the progress,
     * and while the upgrade is still going shows the percentage in the firmware version summary
     * and schedules the next run. When the upgrade has stopped, or the request throws, it runs
     * checkForFirmwareUpdate to refresh the version and the update entry. Polling ends once the
     * fragment is no longer visible.
     */
    private void monitorFirmwareUpdate() {
        new AsyncTask<Void, Integer, Boolean>(mTaskExecutor) {

            @Override
            protected Boolean doInBackground(Void... args) {
                boolean updateInProgress;

                SystemClock.sleep(7500);
                updateInProgress = false;

                try {
                    JSONObject response = CameraRequest.checkUpdateProgress(mDeviceId);
                    // A missing status counts as 0, which means in progress. For example,
                    // {"status":0,"progress":40} sets the summary to the updating text followed by
                    // " 40%" and schedules another poll, while any non-zero status ends the loop.
                    updateInProgress = response.optInt("status", 0) == 0;
                    if (updateInProgress) {
                        publishProgress(response.optInt("progress", 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return updateInProgress;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (isVisible()) {
                    if (result) {
                        monitorFirmwareUpdate();
                    } else {
                        checkForFirmwareUpdate();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (isVisible()) {
                    int percentComplete = values[0];
                    String summary = getString(R.string.updating) + " " + percentComplete + "%";
                    if (mFirmware != null) {
                        mFirmware.setSummary(summary);
                    }
                }
            }

        }.execute(true);
    }

    /**
     * Polls the SD-card state. It hides the format entry, waits 7.5 seconds, reads the first
     * storage status from the SDK, stores it as sdcard_status, and repeats while the status is 3
     * (formatting). An empty or null list stores 4; an exception leaves both the field and the row
     * unchanged.
     */
    private void monitorFormat() {
        new AsyncTask<Void, Integer, Void>(mTaskExecutor) {

            @Override
            protected Void doInBackground(Void... args) {
                SystemClock.sleep(7500);
                try {
                    List<EZStorageStatus> list = EZGlobalSDK.getInstance().getStorageStatus(mSerialNumber);
                    // Default for an empty or null list, replaced by the first entry's status when
                    // one exists.
                    mCardStatusValue = 4;
                    if (list != null && list.size() > 0) {
                        EZStorageStatus status = list.get(0);
                        if (status != null) {
                            mCardStatusValue = status.getStatus();
                            if (mCardStatusValue == 3) {
                                // Only status 3 publishes the format rate, so progress text
                                // appears only while formatting.
                                publishProgress(status.getFormatRate());
                            }
                        }
                    }
                    // The status is stored even when it is the default 4, so the next read of
                    // loader 1 sees the fresh value too.
                    ContentValues values = new ContentValues();
                    values.put("sdcard_status", mCardStatusValue);
                    mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void success) {
                if (isVisible()) {
                    // For example, with status 3 onProgressUpdate first shows the formatting
                    // percentage; then here the entry stays visible but disabled and another poll
                    // is scheduled. Status 0 shows and enables the entry and stops polling, and
                    // status 4 hides it.
                    if (mCardStatusValue == 3) {
                        monitorFormat();
                    }
                    if (mFormat != null) {
                        mFormat.setEnabled(mCardStatusValue > -1 && mCardStatusValue < 3);
                        mFormat.setVisible(mCardStatusValue > -1 && mCardStatusValue < 4);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // The entry stays hidden during the wait; onPostExecute sets its visibility from
                // the fresh status.
                if (mFormat != null) {
                    mFormat.setVisible(false);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (isVisible()) {
                    String status;
                    int percentComplete = values[0];
                    if (mFormat != null) {
                        mFormat.setEnabled(percentComplete > -1);
                    }

                    // A rate of -1 is shown as no card installed and disables the format entry.
                    if (percentComplete == -1) {
                        status = getString(R.string.sdcard_not_installed);
                    } else {
                        status = getString(R.string.formatting) + " " + percentComplete + "%";
                    }

                    if (mCardStatus != null) {
                        mCardStatus.setSummary(status);
                    }
                }
            }

        }.execute(true);
    }

    /**
     * Restores the device id and serial number saved by onSaveInstanceState, since a recreated
     * fragment has lost the values set through the setters. The options menu holds the
     * remove-camera item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The slide direction is read from LegacyPanelFragment's shared static field, so whatever
        // last set that field decides which way this screen moves.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    /**
     * Loader 0 reads only the name column of the devices row, and every other id loads the full
     * cameras row. onLoadFinished tells the two apart by loader id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[]{"name"}, null, null, null);
        }
        return new CursorLoader(getActivity(), Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), null, null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera_settings_menu, menu);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is null for the top-level screen. Otherwise it is the sub-screen key that
        // onPreferenceTreeClick placed in the arguments, so only that part of the XML is shown.
        setPreferencesFromResource(R.xml.ezviz_camera_preferences, rootKey);
        mRootKey = rootKey;
    }

    @Override
    public void onDestroy() {
        // Tasks that are already running keep going after shutdown, and their post-execute steps
        // check visibility or the activity before touching the screen.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Picks the dialog for a dialog-type preference the way PreferenceFragmentCompat does, but
     * uses the branded dialog fragments for text and list preferences. The activity gets the first
     * chance to show the dialog. A dialog already present under the standard tag blocks a second
     * one. Any type other than edit-text, list or multi-select list throws
     * IllegalArgumentException.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!(getActivity() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) || !((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) getActivity()).onPreferenceDisplayDialog(this, preference)) {
            if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
                DialogFragment fragment;
                if (preference instanceof EditTextPreference) {
                    fragment = BrandableEditTextPreferenceDialogFragment.newInstance(preference.getKey());
                } else if (preference instanceof ListPreference) {
                    fragment = BrandableListPreferenceDialogFragment.newInstance(preference.getKey());
                } else {
                    if (!(preference instanceof MultiSelectListPreference))
                        throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: " + preference.getClass().getSimpleName() + ". Make sure to implement onPreferenceDisplayDialog() to handle displaying a custom dialog for this Preference.");

                    fragment = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
                }
                // The preference dialog fragments find their preference through the target
                // fragment, so the target must be set before show.
                fragment.setTargetFragment(this, 0);
                fragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            }
        }
    }

    /**
     * Copies loaded values into the preferences of the current screen. Loader 0 supplies the name
     * for the action bar title and the name field. Loader 1 supplies the camera row, from which
     * every setting, visibility rule and attention dot below is derived. Listeners stay off while
     * this runs and are restored at the end.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        boolean needsAttention, needsUpgrade;

        configureChangeListeners(false);

        if (loader.getId() == 0) {
            if (cursor != null && cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

                if (mCameraName != null) {
                    mCameraName.setSummary(title);
                    mCameraName.setText(title);
                }
            }
        } else if (cursor != null && cursor.moveToFirst()) {
            // These values are read before any preference check, so the gate in
            // checkOnlineAndNotPrivate, the Wi-Fi setup string and the SDK calls also work on
            // sub-screens that lack these preferences.
            mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
            mPrivacyStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_mode")) == 1;

            mBrand = cursor.getString(cursor.getColumnIndexOrThrow("brand"));
            mSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
            mVerifyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));

            needsUpgrade = cursor.getInt(cursor.getColumnIndexOrThrow("update_available")) == 1;

            mCardStatusValue = cursor.getInt(cursor.getColumnIndexOrThrow("sdcard_status"));
            // Statuses 1, 2 and 4 put an orange dot on the storage, card status and format titles.
            needsAttention = mCardStatusValue == 1 || mCardStatusValue == 2 || mCardStatusValue == 4;

            if (mMicrophone != null) {
                boolean microphone = cursor.getInt(cursor.getColumnIndexOrThrow("microphone")) == 1;
                mMicrophone.setChecked(microphone);
            }
            if (mStatusLight != null) {
                boolean light = cursor.getInt(cursor.getColumnIndexOrThrow("status_light")) == 1;
                mStatusLight.setChecked(light);
            }
            if (mNotifSound != null) {
                int mode = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_sound_mode"));
                String[] values = getResources().getStringArray(R.array.camera_sound_mode_entries);
                // The stored mode indexes the entries array directly, so it must lie within that
                // array. For example, mode 1 shows the second entry and sets the value "1".
                mNotifSound.setSummary(values[mode]);
                mNotifSound.setValue(String.valueOf(mode));
            }

            mHardwareIdValue = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
            mFirmwareValue = cursor.getString(cursor.getColumnIndexOrThrow("firmware_version"));
            // Doorbell detection by hardware id drives the chime, doorbell push, PIR range,
            // sensitivity and detection-area rules below.
            mIsDoorbell = CameraUtils.isDoorbell(mHardwareIdValue);

            if (mIRLight != null) {
                mIRLight.setVisible(CameraUtils.supportsNightVision(mHardwareIdValue));

                boolean irlight = cursor.getInt(cursor.getColumnIndexOrThrow("ir_light")) == 1;
                mIRLight.setChecked(irlight);
            }

            if (mMotionDetect != null) {
                boolean motionDetect = cursor.getInt(cursor.getColumnIndexOrThrow("detect_enabled")) == 1;
                mMotionDetect.setChecked(motionDetect);
            }
            if (mPersonDetect != null) {
                // Person detection is always hidden on this screen, whatever the row holds.
                mPersonDetect.setVisible(false);
            }

            int chimeMode = cursor.getInt(cursor.getColumnIndexOrThrow("chime_mode"));
            mChimeDurationValue = cursor.getInt(cursor.getColumnIndexOrThrow("chime_duration"));

            if (mChimeMode != null) {
                mChimeMode.setVisible(mIsDoorbell);
                if (mIsDoorbell) {
                    String[] values = getResources().getStringArray(R.array.camera_chime_entries);
                    // Mode 2 (electronic) shows a summary formatted with the duration; for
                    // example, a duration of 10 fills 10 into the electronic summary text. Any
                    // other mode indexes camera_chime_entries by its value.
                    if (chimeMode == 2) {
                        String summary = getString(R.string.pref_camera_chime_mode_electronic_summary, mChimeDurationValue);
                        mChimeMode.setSummary(summary);
                    } else {
                        mChimeMode.setSummary(values[chimeMode]);
                    }
                }
            }

            if (mChimeMechanical != null) {
                // For modes 1, 2 and 3 exactly one radio is checked; any other stored mode leaves
                // all three unchecked.
                mChimeMechanical.setChecked(chimeMode == 1);
            }
            if (mChimeElectronic != null) {
                mChimeElectronic.setChecked(chimeMode == 2);
            }
            if (mChimeDuration != null) {
                mChimeDuration.setValue(mChimeDurationValue);
            }
            if (mChimeNone != null) {
                mChimeNone.setChecked(chimeMode == 3);
            }
            if (mMotionPush != null) {
                mMotionPush.setVisible(true);
                // getPushSetting also records the notification row id that onPreferenceChange
                // updates when this switch is toggled.
                mMotionPush.setChecked(getPushSetting(PushNoticeType.CAMERAS));
            }
            if (mDoorbellPush != null) {
                mDoorbellPush.setVisible(mIsDoorbell);
                mDoorbellPush.setChecked(getPushSetting(PushNoticeType.DOORBELLS));
            }

            boolean alula = CameraUtils.isAlulaCam(mHardwareIdValue);
            // Custom firmware counts only on cameras that CameraUtils.isAlulaCam accepts, and
            // reboot is offered only in that case.
            boolean customFirmware = alula && CameraUtils.hasCustomFirmware(mFirmwareValue);

            if (mReboot != null) {
                mReboot.setVisible(alula && customFirmware);
            }

            if (mPirRange != null) {
                // PIR range is shown only for doorbells with that custom firmware that
                // CameraUtils.isNewDoorbell rejects. The stored range is one-based: 2 shows the
                // second entry (index 1), while 0 sets the value but keeps the previous summary.
                if (mIsDoorbell && alula && customFirmware && !CameraUtils.isNewDoorbell(mHardwareIdValue)) {
                    int modeNew = cursor.getInt(cursor.getColumnIndexOrThrow("pir_range"));
                    if (modeNew > 0) {
                        String[] values = getResources().getStringArray(R.array.camera_pir_range_entries);
                        mPirRange.setSummary(values[modeNew - 1]);
                    }

                    mPirRange.setValue(String.valueOf(modeNew));
                    mPirRange.setVisible(true);
                } else {
                    mPirRange.setVisible(false);
                }
            }

            if (mMotionSensitivity != null) {
                int sensitivity = cursor.getInt(cursor.getColumnIndexOrThrow("detect_sensitivity"));
                mMotionSensitivity.setValue(sensitivity);

                // Doorbells show sensitivity only with the custom firmware; every other camera
                // always shows it.
                if (mIsDoorbell) {
                    mMotionSensitivity.setVisible(alula && customFirmware);
                } else {
                    mMotionSensitivity.setVisible(true);
                }
            }

            if (mMotionDetectArea != null) {
                // The entry also needs a cached live image for this serial number in
                // CameraViewHolder.sLiveImages; without one it stays hidden.
                mMotionDetectArea.setVisible(CameraUtils.supportsDetectionArea(mHardwareIdValue) && CameraViewHolder.sLiveImages.get(mSerialNumber) != null);
            }

            if (mTimezone != null) {
                mTimezone.setEntries(mTimzoneIds);
                mTimezone.setEntryValues(mTimzoneIds);
                // Entries and values are the same IDs, so setValue below selects the entry by ID.
                mTimezone.setDefaultValue(TimeZone.getDefault().getID());

                mTimezoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
                if (TextUtils.isEmpty(mTimezoneId)) {
                    // Two spaces are appended and the image span replaces the last one, which
                    // leaves one space between the title and the orange dot. For example, a
                    // 10-character title becomes 12 characters, with the span on index 11. The
                    // same pattern marks the other titles below.
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_timezone) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTimezone.setTitle(spannableTitle);
                    mTimezone.setSummary(R.string.tap_here_to_set);
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(mTimezoneId);
                    boolean daylight = timeZone.inDaylightTime(new Date());
                    mTimezone.setTitle(R.string.pref_camera_timezone);
                    // The long display name follows daylight saving at this moment, so the same ID
                    // can show a standard name or a daylight name depending on the date.
                    mTimezone.setSummary(timeZone.getDisplayName(daylight, TimeZone.LONG));
                    mTimezone.setValue(mTimezoneId);
                }
            }
            if (mTimeFormat != null) {
                int modeNew = cursor.getInt(cursor.getColumnIndexOrThrow("time_format"));
                String[] values = getResources().getStringArray(R.array.camera_time_format_entries);
                // The stored time format indexes camera_time_format_entries directly.
                mTimeFormat.setSummary(values[modeNew]);
                mTimeFormat.setValue(String.valueOf(modeNew));
            }
            if (mTimeSettings != null) {
                if (TextUtils.isEmpty(mTimezoneId)) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_time_settings_title) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTimeSettings.setTitle(spannableTitle);
                } else {
                    mTimeSettings.setTitle(R.string.pref_camera_time_settings_title);
                }
            }
            if (mStorageSettings != null) {
                if (needsAttention) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_storage_settings_title) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mStorageSettings.setTitle(spannableTitle);
                } else {
                    mStorageSettings.setTitle(R.string.pref_camera_storage_settings_title);
                }
            }
            if (mCameraInfo != null) {
                if (needsUpgrade) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_info_title) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mCameraInfo.setTitle(spannableTitle);
                } else {
                    mCameraInfo.setTitle(R.string.pref_camera_info_title);
                }
            }
            if (mCardStatus != null) {
                // -1 shows the checking text. 3 leaves the summary to monitorFormat's progress
                // updates. Any other value indexes camera_sdcard_status.
                if (mCardStatusValue == -1) {
                    mCardStatus.setSummary(R.string.checking_sdcard);
                } else if (mCardStatusValue != 3) {
                    String[] statusNames = getResources().getStringArray(R.array.camera_sdcard_status);
                    mCardStatus.setSummary(statusNames[mCardStatusValue]);
                }

                if (needsAttention) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_card_status) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mCardStatus.setTitle(spannableTitle);
                } else {
                    mCardStatus.setTitle(R.string.pref_camera_card_status);
                }
            }
            if (mFormat != null) {
                // Enabled only for statuses 0 to 2. -1 (checking), 3 (formatting) and higher
                // values disable it.
                mFormat.setEnabled(mCardStatusValue > -1 && mCardStatusValue < 3);
                if (needsAttention) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_format_card) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mFormat.setTitle(spannableTitle);
                } else {
                    mFormat.setTitle(R.string.pref_camera_format_card);
                }
            }
            if (mPrivacy != null) {
                mPrivacy.setChecked(mPrivacyStatus);
                // The privacy switch is shown only for hardware that
                // CameraUtils.supportsPrivacyMode accepts.
                mPrivacy.setVisible(CameraUtils.supportsPrivacyMode(mHardwareIdValue));
            }
            if (mSN != null) {
                mSN.setSummary(mSerialNumber);
            }
            if (mHardwareId != null) {
                // The hardware id entry is hidden when the row has no hardware id.
                mHardwareId.setVisible(!TextUtils.isEmpty(mHardwareIdValue));
                mHardwareId.setSummary(mHardwareIdValue);
            }
            if (mFirmware != null) {
                // monitorFirmwareUpdate later replaces this summary with progress text while an
                // upgrade runs.
                mFirmware.setSummary(mFirmwareValue);
            }
            if (mFirmwareUpdate != null) {
                if (needsUpgrade) {
                    SpannableString spannableTitle = new SpannableString(getString(R.string.pref_camera_firmware_update_title) + "  ");
                    spannableTitle.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE), spannableTitle.length() - 1, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mFirmwareUpdate.setTitle(spannableTitle);
                } else {
                    mFirmwareUpdate.setTitle(R.string.pref_camera_firmware_update_title);
                }
            }

            if (mAutoFirmware != null) {
                // Always checked here; onViewCreated hides this switch and nothing shows it again.
                mAutoFirmware.setChecked(true);
            }
        }

        // Listeners go back on only after every value has been set.
        configureChangeListeners(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.remove_camera) {
            // Removal is blocked in demo mode. Otherwise it waits for confirmation in
            // showDeleteConfirmDialog.
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                showDeleteConfirmDialog();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a user change into a camera request, chosen by preference key. Every key except
     * camera_privacy must first pass checkOnlineAndNotPrivate; returning false there rejects the
     * change, so the control keeps its old value. Any key that gets past the gate returns true, so
     * the control shows the new value at once while the request runs, and a failed request later
     * reloads the stored value. Privacy is exempt from the gate, so it can still be changed while
     * privacy mode is on.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if (!key.equals("camera_privacy") && !checkOnlineAndNotPrivate()) {
            return false;
        } else if (key.equals("camera_name")) {
            renameCamera((String) newValue);
        } else if (key.equals("camera_microphone")) {
            enableMicroPhone((Boolean) newValue);
        } else if (key.equals("status_light")) {
            enableStatusLight((Boolean) newValue);
        } else if (key.equals("ir_light")) {
            enableIRLight((Boolean) newValue);
        } else if (key.equals("chime_mechanical")) {
            // Only selecting a chime radio sends anything. The other two radios are unchecked
            // here, and the current duration is resent with the new mode. Unchecking a radio is
            // accepted without any request.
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
            // A new duration is always sent with mode 2, so moving the slider also puts the camera
            // into electronic chime mode.
            adjustDoorbellChime(2, (int) newValue);
        } else if (key.equals("chime_none")) {
            if ((Boolean) newValue) {
                mChimeMechanical.setChecked(false);
                mChimeElectronic.setChecked(false);
                adjustDoorbellChime(3, mChimeDurationValue);
            }
        } else if (key.equals("motion_detect")) {
            enableMotionDetection((Boolean) newValue);
        } else if (key.equals("person_detect")) {
            enablePersonDetection((Boolean) newValue);
        } else if (key.equals("notification_sound")) {
            // List preferences deliver their value as a string, which is parsed here to the mode
            // index.
            adjustNotifSound(Integer.parseInt((String) newValue));
        } else if (key.equals("motion_detection_sensitivity")) {
            // The sensitivity slider delivers an Integer, which the cast unboxes.
            adjustMotionSensitivity((int) newValue);
        } else if (key.equals("pir_range")) {
            adjustPirRange(Integer.parseInt((String) newValue));
        } else if (key.equals("camera_privacy")) {
            enablePrivacyMode((Boolean) newValue);
        } else if (key.equals("timezone")) {
            setTimezone((String) newValue);
        } else if (key.equals("time_format")) {
            setTimeFormat(Integer.parseInt((String) newValue));
        } else if (key.equals("auto_update")) {
            // Auto update is only stored locally; no camera request is sent.
            ContentValues values = new ContentValues();
            values.put("auto_update", (boolean) newValue);
            mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
        } else if (key.equals("motion_push")) {
            boolean enableNew = (boolean) newValue;
            // Demo mode edits only the local notifications table. It updates the known row, and
            // inserts one when no row was updated, using a new random id plus the device fields
            // when no row was known. For example, the first toggle creates a new id and stores it
            // in mMotionPushId, and later toggles update that row.
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("push_enabled", enableNew);
                if (TextUtils.isEmpty(mMotionPushId)) {
                    mMotionPushId = UUID.randomUUID().toString();
                    values.put("device_id_fkey", mDeviceId);
                    values.put("device_type_id", 0);
                    values.put("event_type", PushNoticeType.CAMERAS.getEndpoint());
                }
                ContentResolver resolver = App.getInstance().getContentResolver();
                // update returns the number of rows changed. 0 means the row does not exist yet,
                // so it is inserted under the remembered id.
                if (resolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{mMotionPushId}) == 0) {
                    values.put("_id", mMotionPushId);
                    resolver.insert(NotificationsTable.CONTENT_URI, values);
                }
            } else {
                // Outside demo mode the request runs on the pool: a create when no row id is
                // known, otherwise an enable or disable of that row.
                // NotificationRetrievalWorker.enqueueWork is then called right away, without
                // waiting for the request.
                if (TextUtils.isEmpty(mMotionPushId)) {
                    mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.CAMERAS));
                } else {
                    mTaskExecutor.execute(() -> AlulaRequest.enableNotification(mMotionPushId, enableNew, PushNoticeType.CAMERAS));
                }
                NotificationRetrievalWorker.enqueueWork();
            }
        } else if (key.equals("doorbell_push")) {
            // Same flow as motion push, but for the doorbell row and the DOORBELLS endpoint.
            boolean enableNew = (boolean) newValue;
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("push_enabled", enableNew);
                if (TextUtils.isEmpty(mDoorbellPushId)) {
                    mDoorbellPushId = UUID.randomUUID().toString();
                    values.put("device_id_fkey", mDeviceId);
                    values.put("device_type_id", 0);
                    values.put("event_type", PushNoticeType.DOORBELLS.getEndpoint());
                }
                ContentResolver resolver = App.getInstance().getContentResolver();
                if (resolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{mDoorbellPushId}) == 0) {
                    values.put("_id", mDoorbellPushId);
                    resolver.insert(NotificationsTable.CONTENT_URI, values);
                }
            } else {
                if (TextUtils.isEmpty(mDoorbellPushId)) {
                    mTaskExecutor.execute(() -> AlulaRequest.createNotification(mDeviceId, 0, null, PushNoticeType.DOORBELLS));
                } else {
                    mTaskExecutor.execute(() -> AlulaRequest.enableNotification(mDoorbellPushId, enableNew, PushNoticeType.DOORBELLS));
                }
                NotificationRetrievalWorker.enqueueWork();
            }
        }
        return true;
    }

    /**
     * Handles taps on entries that open screens, activities or dialogs. Keys in the first list
     * always get through. Any other key needs checkOnlineAndNotPrivate to pass, and when it fails
     * the click is reported as handled. As a result storage_settings, chime_mode_settings,
     * push_notification_settings, motion_detection_area, reboot, format and firmware_update act
     * only while the camera is online and not private.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals("motion_detection_settings")
                || key.equals("notification_sound")
                || key.equals("time_settings")
                || key.equals("camera_info")
                || key.equals("timezone")
                || key.equals("time_format")
                || key.equals("pir_range")
                || key.equals("model_name")
                || key.equals("serial_number")
                || key.equals("wifi_network")
                || key.equals("hardware_id")
                || key.equals("firmware_version")
                || key.equals("camera_name")
                || key.equals("camera_privacy")
                || checkOnlineAndNotPrivate()) {
            // In demo mode these four entries only show a not-available message.
            if (App.sDemoMode && (key.equals("storage_settings") || key.equals("wifi_network") || key.equals("format") || key.equals("firmware_update"))) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return true;
            } else {
                if (key.equals("wifi_network")) {
                    Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                    // The setup activity gets the brand, serial number and verification code
                    // joined by carriage returns, with do_provision set to false.
                    intent.putExtra("qr_string", mBrand + "\r" + mSerialNumber + "\r" + mVerifyCode);
                    intent.putExtra("do_provision", false);
                    startActivity(intent);
                } else if (key.equals("reboot")) {
                    // Reachable only where the reboot entry is visible, which onLoadFinished
                    // limits to cameras with the custom firmware.
                    rebootCamera();
                } else if (key.equals("motion_detection_settings") || key.equals("time_settings") || key.equals("storage_settings") || key.equals("camera_info") || key.equals("chime_mode_settings") || key.equals("push_notification_settings")) {
                    // A sub-screen is a new instance of this fragment, given the same device id
                    // and serial number through the setters before it is shown.
                    EzVizSettingsFragment fragment = new EzVizSettingsFragment();
                    fragment.setDeviceId(mDeviceId);
                    fragment.setSerialNumber(mSerialNumber);

                    Bundle args = new Bundle();
                    // PreferenceFragmentCompat reads this argument key as the root key, so the new
                    // instance inflates only the tapped sub-screen.
                    args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
                    fragment.setArguments(args);

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    // Replaces the detail pane and records the change on the back stack under the
                    // key, so Back returns to the parent screen.
                    transaction.replace(R.id.content_detail, fragment, key);
                    transaction.addToBackStack(key);
                    transaction.commit();
                    return true;
                } else if (key.equals("motion_detection_area")) {
                    // The area editor opens only while the camera is online and not in privacy
                    // mode.
                    if (!checkOnlineAndNotPrivate()) {
                        return true;
                    }

                    Intent intent;
                    if (mIsDoorbell) {
                        // && binds before ||. A doorbell gets the rectangular editor if it is an
                        // isAlulaCam camera with custom firmware, or if isNewDoorbell accepts it;
                        // other doorbells get the radial editor, and every non-doorbell camera
                        // gets the rectangular one.
                        if (CameraUtils.isAlulaCam(mHardwareIdValue) && CameraUtils.hasCustomFirmware(mFirmwareValue) || CameraUtils.isNewDoorbell(mHardwareIdValue)) {
                            intent = new Intent(getActivity(), RectangularMotionDetectAreaActivity.class);
                        } else {
                            intent = new Intent(getActivity(), RadialMotionDetectAreaActivity.class);
                        }
                    } else {
                        intent = new Intent(getActivity(), RectangularMotionDetectAreaActivity.class);
                    }
                    // Device id, hardware id and serial number go with the intent, so the editor
                    // does not need this fragment's state.
                    intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                    intent.putExtra("hardwareId", mHardwareIdValue);
                    intent.putExtra("serial", mSerialNumber);
                    startActivity(intent);
                } else if (key.equals("format")) {
                    showFormatConfirmDialog();
                } else if (key.equals("firmware_update")) {
                    showFirmwareUpdateConfirmDialog();
                }
            }

            // Allowed taps return false, which leaves the remaining default click handling to the
            // framework.
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mActionBar is set in onViewCreated, which runs before onResume. A sub-screen's subtitle
        // is the title of the screen preference with its own root key.
        if (TextUtils.isEmpty(mRootKey)) {
            mActionBar.setSubtitle(R.string.action_settings);
        } else {
            Preference preference = findPreference(mRootKey);
            mActionBar.setSubtitle(preference.getTitle());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the fragment is recreated.
        outState.putString("device_id", mDeviceId);
        outState.putString("serial_number", mSerialNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Any open confirmation dialog is closed when the fragment stops, so no dialog is showing
        // when the user returns.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onStop();
    }

    /**
     * Finds every preference the current screen holds, hides the ones that only a later load or
     * check may show, then starts both loaders. The loaders start after the lookups because
     * onLoadFinished writes to these references.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mResolver = getActivity().getContentResolver();

        mCameraName = findPreference("camera_name");
        mMicrophone = findPreference("camera_microphone");
        mStatusLight = findPreference("status_light");
        // Status light, doorbell push, PIR range, privacy, auto update and firmware update all
        // start hidden. Status light and auto update are never made visible again in this class.
        if (mStatusLight != null) {
            mStatusLight.setVisible(false);
        }
        mIRLight = findPreference("ir_light");

        mChimeMode = findPreference("chime_mode_settings");
        mChimeMechanical = findPreference("chime_mechanical");
        mChimeElectronic = findPreference("chime_electronic");
        mChimeDuration = findPreference("chime_electronic_duration");
        mChimeNone = findPreference("chime_none");

        mDoorbellPush = findPreference("doorbell_push");
        if (mDoorbellPush != null) {
            mDoorbellPush.setVisible(false);
        }

        mMotionDetect = findPreference("motion_detect");
        mPersonDetect = findPreference("person_detect");
        mMotionPush = findPreference("motion_push");
        mNotifSound = findPreference("notification_sound");

        mPirRange = findPreference("pir_range");
        if (mPirRange != null) {
            mPirRange.setVisible(false);
        }

        mMotionSensitivity = findPreference("motion_detection_sensitivity");
        mMotionDetectArea = findPreference("motion_detection_area");
        mReboot = findPreference("reboot");

        mTimeSettings = findPreference("time_settings");
        mTimezone = findPreference("timezone");
        mTimeFormat = findPreference("time_format");

        mStorageSettings = findPreference("storage_settings");
        mCameraInfo = findPreference("camera_info");
        mCardStatus = findPreference("card_status");
        mFormat = findPreference("format");
        if (mFormat != null) {
            // Disabled until the card status is known.
            mFormat.setEnabled(false);
        }
        mPrivacy = findPreference("camera_privacy");
        if (mPrivacy != null) {
            mPrivacy.setVisible(false);
        }
        mSN = findPreference("serial_number");
        mHardwareId = findPreference("hardware_id");
        mFirmware = findPreference("firmware_version");
        mAutoFirmware = findPreference("auto_update");
        if (mAutoFirmware != null) {
            mAutoFirmware.setVisible(false);
        }
        mFirmwareUpdate = findPreference("firmware_update");
        if (mFirmwareUpdate != null) {
            mFirmwareUpdate.setVisible(false);
        }

        // initLoader reuses an existing loader with the same id, so a recreated view gets the last
        // cursor again without a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // Sub-screens start their own checks. camera_info checks for a firmware update.
        // storage_settings starts the format poll and stores -1, so the card status reads as
        // checking; the poll's first read comes 7.5 seconds later, after this write.
        if (!TextUtils.isEmpty(mRootKey)) {
            if (mRootKey.equals("camera_info")) {
                checkForFirmwareUpdate();
            } else if (mRootKey.equals("storage_settings")) {
                monitorFormat();
                ContentValues values = new ContentValues();
                values.put("sdcard_status", -1);
                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
            }
        }
    }

    /**
     * Sends a reboot and on success marks the camera offline in its row. Once loader 1 reads that
     * row, changes are refused with the offline message until the row says online again. Demo mode
     * reports success without a request. A snackbar announces the reboot before the task starts.
     */
    private void rebootCamera() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            AsyncTask<Void, Void, Boolean> rebootTask = new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean success;

                    if (App.sDemoMode) {
                        return true;
                    }

                    success = CameraRequest.reboot(mDeviceId);
                    if (success) {
                        ContentValues values = new ContentValues();
                        values.put("online", false);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.reboot_camera_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

                @Override
                protected void onPreExecute() {
                    StyledSnackbar.make(getView(), R.string.rebooting_camera, Snackbar.LENGTH_LONG).show();
                }

            };

            rebootTask.execute(true);
        }
    }

    /**
     * Unregisters the camera. On success it deletes the device's notification channel and its
     * devices row, then logs a camera_removed analytics event with account, device, dealer and
     * user ids. There is no demo-mode branch, because onOptionsItemSelected blocks removal in demo
     * mode.
     */
    private void removeCamera() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean success;
                    success = CameraRequest.unregister(mDeviceId);
                    if (success) {
                        NotificationUtils.deleteChannel(mDeviceId);
                        mResolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null);

                        Bundle data = new Bundle();
                        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                        if (config.getBoolean("migrate_cameras")) {
                            data.putString("accountId", "example_account");
                        } else {
                            data.putString("accountId", "example_account");
                        }
                        data.putString("deviceId", mDeviceId);

                        AccountUser accountUser = AccountUser.getSelf();
                        // AccountUser.getSelf supplies the dealer and user ids for the event.
                        data.putString("dealerId", accountUser.getDealerId());
                        data.putString("userId", accountUser.getApiUserId());
                        analytics.logEvent("camera_removed", data);
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        // On success the hosting activity is finished whenever the fragment is
                        // still attached to it.
                        if (isVisible() || getActivity() != null) {
                            getActivity().finish();
                        }
                    } else if (isVisible()) {
                        StyledSnackbar.make(getView(), R.string.delete_camera_failed, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onPreExecute() {
                    StyledSnackbar.make(getView(), R.string.deleting_camera, Snackbar.LENGTH_LONG).show();
                }

            }.execute(true);
        }
    }

    /**
     * Renames through AlulaRequest.renameDevice first. Only if that succeeds does it send the name
     * to CameraRequest on the pool without waiting, try the EZ SDK rename while ignoring its
     * errors, and write the name to both the devices and the cameras rows. It then recreates the
     * notification channel under the new name. A failure restarts loader 0, so the name field
     * shows the stored name again.
     */
    private void renameCamera(final String nameNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean renamed;

                    if (App.sDemoMode) {
                        return true;
                    }

                    renamed = AlulaRequest.renameDevice(mDeviceId, nameNew);
                    if (renamed) {
                        // This rename runs as a separate pool task, and its result is not checked.
                        mTaskExecutor.execute(() -> CameraRequest.renameCamera(mDeviceId, nameNew));
                        try {
                            EZGlobalSDK.getInstance().setDeviceName(mSerialNumber, nameNew);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ContentValues values = new ContentValues();
                        values.put("name", nameNew);
                        mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);
                        values.clear();
                        values.put("name", nameNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                        // An empty hardware id skips the channel step but still reports success.
                        if (TextUtils.isEmpty(mHardwareIdValue)) {
                            return true;
                        }

                        String groupId;
                        int importance;
                        // Doorbells use the doorbell channel group and other cameras use the video
                        // group, each with its own importance value.
                        if (CameraUtils.isDoorbell(mHardwareIdValue)) {
                            groupId = App.getInstance().getString(R.string.notif_channel_group_id_doorbell);
                            importance = 5;
                        } else {
                            groupId = App.getInstance().getString(R.string.notif_channel_group_id_video);
                            importance = 3;
                        }

                        NotificationUtils.createChannel(groupId, mDeviceId, nameNew, importance);
                    }
                    return renamed;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.rename_camera_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(0, null, EzVizSettingsFragment.this);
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
    }

    /**
     * Must be called before the view is created, because onViewCreated starts the loaders with
     * this id.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Used by SDK calls and passed on to sub-screen instances; loader 1 overwrites it with the
     * row's value once it loads.
     */
    public void setSerialNumber(String serial) {
        mSerialNumber = serial;
    }

    /**
     * Sends the time format index and stores it as time_format on success. A snackbar announces
     * the change first.
     */
    private void setTimeFormat(final int modeNew) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean savedSettings;

                    if (App.sDemoMode) {
                        return true;
                    }

                    savedSettings = CameraRequest.setTimeFormat(mDeviceId, modeNew);
                    if (savedSettings) {
                        ContentValues values = new ContentValues();
                        values.put("time_format", modeNew);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return savedSettings;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

                @Override
                protected void onPreExecute() {
                    StyledSnackbar.make(getView(), R.string.adjusting_time_settings, Snackbar.LENGTH_LONG).show();
                }

            }.execute(true);
        }
    }

    /**
     * Sends the time-zone ID to the camera. On success it stores the ID as timezone_id in the
     * camera row, sends it through AlulaRequest.updateDeviceTimezone, and stores it as timezone in
     * the devices row. Only the camera request decides the result; the outcome of the second
     * request does not change it.
     */
    private void setTimezone(final String timeZoneId) {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean success;

                    if (App.sDemoMode) {
                        return true;
                    }

                    success = CameraRequest.setTimezone(mDeviceId, timeZoneId);
                    if (success) {
                        ContentValues values = new ContentValues();
                        values.put("timezone_id", timeZoneId);
                        mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

                        AlulaRequest.updateDeviceTimezone(mDeviceId, timeZoneId);

                        values.clear();
                        values.put("timezone", timeZoneId);
                        mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);
                    }

                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

                @Override
                protected void onPreExecute() {
                    StyledSnackbar.make(getView(), R.string.adjusting_time_settings, Snackbar.LENGTH_LONG).show();
                }

            }.execute(true);
        }
    }

    /**
     * The dialog cannot be dismissed by Back or by tapping outside, so the user must choose a
     * button. Confirming runs removeCamera.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_remove_camera_title);
        builder.setMessage(R.string.dialog_remove_camera_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_remove_camera_btn, (dialog, which) -> removeCamera());

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Appends the upgrade description from the last version check. Confirming hides the update
     * entry and starts updateFirmware.
     */
    private void showFirmwareUpdateConfirmDialog() {
        String message = getString(R.string.dialog_update_firmware_confirm_message);
        if (!TextUtils.isEmpty(mFwUpdateDetails)) {
            message = message + "\n\n" + mFwUpdateDetails;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_update_firmware_confirm_title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.update_firmware, (dialog, which) -> {
            // Hidden before the request starts; a later checkForFirmwareUpdate can show it again.
            mFirmwareUpdate.setVisible(false);
            updateFirmware();
        });

        mAlert = builder.create();
        mAlert.show();
    }

    /**
     * Confirming starts formatSDCard. Branding is applied when the dialog shows.
     */
    private void showFormatConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_format_confirm_title);
        builder.setMessage(R.string.dialog_format_confirm_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.pref_camera_format_card, (dialog, which) -> formatSDCard());

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Requests the firmware update and, on success, starts the progress poll. There is no demo
     * branch, because onPreferenceTreeClick blocks the firmware_update entry in demo mode before
     * it gets here.
     */
    private void updateFirmware() {
        if (!App.isConnected()) {
            StyledSnackbar.make(getView(), R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        } else {
            AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                @Override
                protected Boolean doInBackground(Void... args) {
                    boolean success = CameraRequest.updateFirmware(mDeviceId);
                    if (success) {
                        // The poll is started from this background thread right after the request
                        // succeeds.
                        monitorFirmwareUpdate();
                    }
                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (!success && isVisible()) {
                        StyledSnackbar.make(getView(), R.string.updating_firmware_failed, Snackbar.LENGTH_LONG).show();
                        LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
                    }
                }

                @Override
                protected void onPreExecute() {
                    StyledSnackbar.make(getView(), R.string.updating_firmware, Snackbar.LENGTH_LONG).show();
                }

            };

            updateTask.execute(true);
        }
    }

    /**
     * Nothing to release: onLoadFinished copies values out of each cursor and keeps no reference
     * to it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
