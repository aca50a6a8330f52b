/*
 * Shows the settings screen for one panel device, identified by mDeviceId, and carries out the
 * panel, sensor and Z-Wave maintenance actions it offers. onViewCreated reads the feature flags,
 * binds the preferences and restarts cursor loaders 1 and 2. onLoadFinished then fills summaries
 * and visibility from the device row, the panel row and the open zones, while configureButtons
 * enables controls only when the best comm path is connected and the device row reads online.
 * Preference clicks pass demo-mode and master-user checks before opening confirmation dialogs that
 * send requests over CommPathChooser's best path. A place picked in the autocomplete activity is
 * written to the panel row, sent to the panel and followed by a background timezone lookup.
 */
package com.telvilix.fragments.panels.helix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.BasicPlaceAutocomplete;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.ZoneEnrollActivity;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class HelixSettingsFragment extends LegacySettingsFragment {

    private static final String TAG = "HelixSettingsFragment";

    private static final int AUTOCOMPLETE_REQUEST_CODE = 100;

    /**
     * Registered when the fragment is constructed and launched from the panel_location click. Its
     * callback ignores any result other than RESULT_OK, such as a cancelled picker.
     */
    private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> {
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            // The location is the only
            // field read. A place without one returns here and changes nothing.
            Place place = BasicPlaceAutocomplete.getPlaceFromIntent(activityResult.getData());

            LatLng latLng = place.getLocation();
            if (latLng == null) return;

            // Both coordinates are cut to six decimals by flooring, not rounding. For example
            // 44.1234567 becomes 44.123456, while -92.7301567 becomes -92.730157, because floor
            // moves negative values further from zero.
            double latitude = Math.floor(latLng.latitude  * 1e6) / 1e6;
            double longitude = Math.floor(latLng.longitude * 1e6) / 1e6;

            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);

            // The row is updated before any demo or connectivity check, so the new coordinates are
            // stored even when nothing is sent to the panel.
            ContentResolver resolver = getActivity().getContentResolver();
            Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
            resolver.update(uri, values, null, null);

            // In demo mode the local update is the whole effect: no request is sent and no
            // timezone lookup runs.
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.location_updated, Snackbar.LENGTH_LONG).show();
            } else {
                // When the path is not connected, only the snackbar is shown and the timezone step
                // is skipped, although the row already holds the new position.
                if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {

                    // Update device location
                    CommPathChooser.getBestPath(mDeviceId).requestLocationUpdate(mDeviceId, latitude, longitude);

                    StyledSnackbar.make(getView(), R.string.location_updated, Snackbar.LENGTH_LONG).show();

                    // delay IoT location request
                    App.sScheduledExecutor.schedule(() -> {
                            SharedWebSocket.getInstance().requestLocation(mDeviceId);
                        }, 10_000, TimeUnit.MILLISECONDS);

                    // Update timezone and offset in database and send to panel
                    updateTimezoneAndOffset(resolver, latitude, longitude);

                } else {
                    StyledSnackbar.make(getView(), R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    });

    /**
     * Looked up in onViewCreated. Its master-user status gates the Z-Wave reset, optimize, learn,
     * panel reset and location actions, and the visibility of the HA info entry.
     */
    private HelixUser mHelixUser;

    /**
     * Hold the buttons of whichever reset dialog is showing, so configureButtons can follow
     * connectivity while it stays open. The dialog click handlers set them back to null.
     */
    private Button mButton1;
    private Button mButton2;
    private SwitchPreference mOnDisarm;
    private Preference mPanelLocation;
    private Preference mAddZone;
    private Preference mHAInfo;
    private Preference mResetZwave;
    private Preference mResetSensors;
    private Preference mResetPanel;
    private Preference mLearn;
    private Preference mOptimizeZwave;
    private Preference mS2Dsk;
    private ListPreference mTempUnits;
    /**
     * Z-Wave role flags copied from the panel row by loader 1. They decide the Learn preference's
     * visibility and which options showLearnOptions offers, so that dialog reflects the last
     * loaded row.
     */
    private boolean mIsPrime;
    private boolean mIsSUC;
    private boolean mNoNodes;
    private boolean mOtherNet;

    /**
     * Set once in onViewCreated from resources and Features, then reused by onLoadFinished,
     * initView and configureButtons.
     */
    private boolean mShowResets;
    private boolean mShowHA;
    /**
     * True only when loader 2 found at least one zone with open = 1. Sensor reset is enabled only
     * in that case.
     */
    private boolean mOpenSensors;
    private boolean mShowScenes;
    private boolean mShowUnitsChange;

    /**
     * Adds this screen's controls to the superclass enabling. The loader 0 callback passes
     * connected && online, so every control here is off whenever either check fails, and most also
     * need their own feature flag. Example: online with HA hidden leaves learn, reset Z-Wave and
     * optimize disabled, while panel reset and add zone are enabled.
     */
    @Override
    protected void configureButtons(boolean online) {
        super.configureButtons(online);

        boolean susPermissions;
        boolean showHa = Features.getInstance().showHomeAutomation(mDeviceId);

        // disable preference if no SUs will be allowed to change it or if no permissions to change it
        if(mOnDisarm != null) {
            // Example: online and security shown, but validate_on_disarm inherited and the user
            // not the account owner, gives a disabled switch.
            susPermissions = online && Features.getInstance().showSecurity(mDeviceId) && (!Persistence.isInherited("validate_on_disarm") || mAccountUser.isAccountOwner());
            mOnDisarm.setEnabled(susPermissions);
        }

        // disable if offline
        if(mResetPanel != null) {
            mResetPanel.setEnabled(online);
        }

        if(mResetSensors != null) {
            // mOpenSensors comes from loader 2, which may finish after this call. That callback
            // applies the same connectivity and online checks itself.
            mResetSensors.setEnabled(online && mOpenSensors);
        }

        if (mResetZwave != null) {
            mResetZwave.setEnabled(online && showHa);
        }

        if (mOptimizeZwave != null) {
            mOptimizeZwave.setEnabled(online && showHa);
        }

        // disable if offline or scenes not shown
        if (mPanelLocation != null){
            mPanelLocation.setEnabled(online && mShowScenes);
        }

        // disable if offline or ha not shown
        if (mLearn != null){
            mLearn.setEnabled(online && showHa);
        }

        if(mAddZone != null) {
            // disable if offline
            mAddZone.setEnabled(online);
        }
        // The buttons of an open reset dialog are switched with connectivity here as well.
        if(mButton1 != null) {
            mButton1.setEnabled(online);
        }
        if(mButton2 != null) {
            mButton2.setEnabled(online);
        }
    }

    // Number of scenes stored for this device
    private int getSceneCount() {
        Cursor cursor;
        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = HelixScenesTable.CONTENT_URI;
        String[] projection = new String[]{ "_id" };
        String selection = "device_id_fkey = ?";
        String[] selectionArgs = new String[]{ mDeviceId };
        // Only the row count is used, so the projection asks for _id alone. A null cursor counts
        // as zero scenes.
        cursor = resolver.query(uri, projection, selection, selectionArgs, null);

        int count = 0;
        if (cursor != null) {
            count=cursor.getCount();
            // close the cursor
            cursor.close();
        }
        return count;
    }

    /**
     * Restores the disarm switch and the unit list from Persistence after the superclass setup.
     * Celsius selects entry index 0 and Fahrenheit index 1, and each also gets its matching
     * summary.
     */
    @Override
    protected void initView() {
        super.initView();

        if(mOnDisarm != null) {
            mOnDisarm.setChecked(Persistence.getValidateOnDisarm());
        }

        if(mTempUnits != null) {
            // Gather the temperature units from persistence
            if(Persistence.getUseCelsius()) {
                mTempUnits.setValueIndex(0);
                mTempUnits.setSummary(R.string.celsius);

            } else {
                mTempUnits.setValueIndex(1);
                mTempUnits.setSummary(R.string.fahrenheit);

            }
            // Visible only when both the scenes flag and the units-change resource flag hold, the
            // same rule onViewCreated applies.
            if (mShowScenes && mShowUnitsChange) {
                mTempUnits.setVisible(true);
            } else {
                mTempUnits.setVisible(false);
            }
        }
    }

    /**
     * A valid outcome for the reset_panel key opens the soft reset confirmation instead of the
     * superclass handling. Every other key, and any invalid outcome, goes to the superclass
     * unchanged.
     */
    @Override
    protected void maybeUpdateSetting(Preference preference, boolean valid) {
        if(valid) {
            if(preference.getKey().equals("reset_panel")) {
                showResetPanelConfirmDialog();
            } else {
                super.maybeUpdateSetting(preference, valid);
            }
        } else {
            super.maybeUpdateSetting(preference, valid);
        }
    }

    /**
     * Loader 0 reads the device name and online flag, and loader 1 reads the panel row. Any other
     * id reads the zones of this device that have open = 1, which loader 2 uses to learn whether
     * any sensor is open.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(id == 0) {
            Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            return new CursorLoader(getActivity(), deviceUri, new String[]{"name", "online"}, null, null, null);
        } else if(id == 1) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), new String[]{
                    "zwave_installed",
                    "latitude",
                    "longitude",
                    "firmware_version",
                    "s2_dsk",
                    "zwave_other_work",
                    "zwave_no_nodes",
                    "sub_panel_type",
                    "zwave_suc",
                    "zwave_primary"}, null, null, null);

        } else {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId),
                    new String[]{"open"}, "open = 1", null, null);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey comes from ARG_PREFERENCE_ROOT. When this fragment opens itself from the ha_info
        // click, it is "ha_info", so the same XML shows only that subscreen.
        setPreferencesFromResource(R.xml.helix_preferences, rootKey);

        mRootKey = rootKey;
    }

    /**
     * Dispatches on the loader id. A null or empty cursor for loader 0 marks the device offline.
     * Loader 1 with no row leaves the preferences as onViewCreated set them. Loader 2 with no open
     * zone disables sensor reset.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        boolean online;

        if(id == 0) {
            if(cursor != null && cursor.moveToFirst()) {
                mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
                String panelNameString = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // The device name becomes the action bar title and is also kept in mPanelName.
                mActionBar.setTitle(panelNameString);

                mPanelName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            } else {
                mOnline = false;
            }

            // Both the transport connection and the stored online flag must hold before controls
            // are enabled.
            configureButtons(CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);

        } else if(id == 1) {
            if(cursor != null && cursor.moveToFirst()) {

                if (mPanelType != null) {
                    // The stored sub_panel_type string is mapped to an enum whose string resource
                    // becomes the summary. The entry is visible only when security features are
                    // shown.
                    SubPanelType subPanelType = SubPanelType.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("sub_panel_type")));

                    mPanelType.setSummary(subPanelType.getStringResourceId());
                    mPanelType.setVisible(Features.getInstance().showSecurity(mDeviceId));
                }
                // Set title to show user what to do if panel location not set
                if (mPanelLocation != null) {
                    mPanelLocation.setVisible(mShowScenes);
                    // read the stored panel position
                    double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    String latLongStr;

                    // treat 0,0, out-of-range and default coordinates as an unset location
                    if ((lat == 0 && lon == 0) || (lat < -85 || lat > 85) || (lon < -180 || lon > 180) ||
                            (lat == 44.957941 && lon == -92.730156)) {
                       
                        // Inputs such as latitude 86, or exactly 0, 0, land here, so the summary
                        // shows the hint text instead of numbers.
                        latLongStr =  getString(R.string.pref_helix_location_summary);

                        // mark the title with an icon when scenes exist but no location is set
                        if (mShowScenes && getSceneCount() > 0) { 
                            String title = getString(R.string.pref_helix_location_title);
                            // Two spaces are appended and the image span covers only the last one.
                            // The orange dot therefore replaces that space, and one space stays
                            // between it and the title.
                            Spannable titleText = new SpannableString(title + "  ");
                            titleText.setSpan(new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE),
                                    titleText.length()-1, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mPanelLocation.setTitle(titleText);
                        } else {
                            mPanelLocation.setTitle(R.string.pref_helix_location_title);
                        }
                        
                    } else {
                        // %.6f gives six decimals, so 45.5, -122.6 shows as "45.500000,
                        // -122.600000". The default locale may use commas as the decimal
                        // separator.
                        latLongStr = String.format(Locale.getDefault(),"%.6f, %.6f", lat, lon);
                        mPanelLocation.setTitle(R.string.pref_helix_location_title);
                    }

                    mPanelLocation.setSummary(latLongStr);
                }

                // Visibility is applied again from the loaded state, with the same HA and
                // master-user rule onViewCreated uses.
                if (mHAInfo != null)
                    mHAInfo.setVisible(mShowHA && mHelixUser.isMasterUser());
                if(mResetZwave != null)
                    mResetZwave.setVisible(mShowHA && mShowResets);

                if (mOptimizeZwave != null)
                    mOptimizeZwave.setVisible(mShowHA);

                // These four flags are read before mLearn is configured, because its visibility
                // depends on them. showLearnOptions reads the same fields later.
                mIsPrime = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_primary")) == 1;
                mIsSUC = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_suc")) == 1;
                mNoNodes = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_no_nodes")) == 1;
                mOtherNet = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_other_work")) == 1;

                if (mLearn != null) {
                    if (mShowHA) {
                        // This is the union of the three options showLearnOptions can show
                        // (learn_nwi, learn_nwe, learn_classic), so the preference appears exactly
                        // when the dialog would offer at least one. Example: a primary with nodes,
                        // and not on another network without SUC, matches none of them and hides
                        // it.
                        if ((mIsPrime && mNoNodes) || (mOtherNet && !mIsSUC) || !mIsPrime) {
                            mLearn.setVisible(true);
                        } else {
                            mLearn.setVisible(false);
                        }
                    } else {
                        mLearn.setVisible(false);
                    }
                }

                if(mS2Dsk != null) {
                    // s2_dsk holds a JSON array of byte values. An empty string, an empty array or
                    // unparsable JSON hides the preference.
                    String secureKey = cursor.getString(cursor.getColumnIndexOrThrow("s2_dsk"));
                    if(TextUtils.isEmpty(secureKey)) {
                        mS2Dsk.setVisible(false);
                    } else {
                        try {
                            JSONArray keyArray = new JSONArray(secureKey);
                            if(keyArray.length() > 0) {
                                int length = keyArray.length();
                                StringBuilder cleanKey = new StringBuilder();

                                // each pair of bytes becomes a five digit decimal group
                                for(int i = 0 ; i < length; i = (byte) (i + 2)) {
                                    if(cleanKey.length() > 0) {
                                        cleanKey.append("-");
                                    }

                                    // Example: entries [0x12, 0x34] give hex "1234", parsed as
                                    // 4660 and padded to "04660". & 0xFF turns a signed -1 into
                                    // FF, and a missing last entry for an odd length reads as 0
                                    // through optInt.
                                    String cutVal = String.format("%02X", keyArray.optInt(i) & 0xFF) +  String.format("%02X", keyArray.optInt(i + 1) & 0xFF);
                                    cleanKey.append(String.format(Locale.getDefault(), "%05d", Integer.parseInt(cutVal, 16)));
                                }

                                String temp = cleanKey.toString();
                                // The first group is found by splitting on '-' and always sits at
                                // offset 0. Bold and underline therefore mark only that group,
                                // e.g. "04660" in "04660-00255".
                                String[] parts = temp.split("-");
                                SpannableStringBuilder spannableKey = new SpannableStringBuilder(cleanKey);
                                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                                UnderlineSpan underlineSpan = new UnderlineSpan();
                                spannableKey.setSpan(boldSpan, cleanKey.indexOf(parts[0]), cleanKey.indexOf(parts[0]) + parts[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableKey.setSpan(underlineSpan, cleanKey.indexOf(parts[0]), cleanKey.indexOf(parts[0]) + parts[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                mS2Dsk.setSummary(spannableKey);
                                // Even with a valid key, the entry is shown only when home
                                // automation is.
                                mS2Dsk.setVisible(mShowHA);
                            } else {
                                mS2Dsk.setVisible(false);
                            }
                        } catch (JSONException e) {
                            // A parse failure is logged and the entry is hidden rather than left
                            // with an old summary.
                            e.printStackTrace();
                            mS2Dsk.setVisible(false);
                        }
                    }
                }

                // An empty firmware version hides the entry. Otherwise its summary is set, and it
                // is shown only when the scenes flag holds.
                if(mFirmware != null) {
                    String firmwareVersion = cursor.getString(cursor.getColumnIndexOrThrow("firmware_version"));
                    if(TextUtils.isEmpty(firmwareVersion)) {
                        mFirmware.setVisible(false);
                    } else {
                        mFirmware.setSummary(firmwareVersion);
                        mFirmware.setVisible(mShowScenes);
                    }
                }
            }
        } else if(id == 2) {
            // moveToFirst succeeds only when at least one open zone exists, because the loader
            // already filters on open = 1. If mResetSensors is absent, the else branch runs and
            // mOpenSensors is cleared.
            if(cursor != null && cursor.moveToFirst() && mResetSensors != null) {
                online = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
                mOpenSensors = online;
                mResetSensors.setEnabled(online && CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
            } else {
                mOpenSensors = false;
                if(mResetSensors != null) {
                    mResetSensors.setEnabled(false);
                }
            }
        }
    }

    /**
     * The disarm switch and the unit list are handled here. Every other key goes to the
     * superclass.
     */
    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
        String key = preference.getKey();

        if(key.equals("validate_on_disarm")) {
            if (mBiometricCapable) {
                useBiometrics(preference);
            } else {
                showPasswordDialog(preference, false);
            }

            // Returning false keeps the switch from taking the new value by itself. Biometric or
            // password verification is started instead.
            return false;

        }
        // toggle celsius units on panels
        else if (key.equals("temp_units")) {
            // Value "0" means Celsius and "1" Fahrenheit. Any other value falls through to the
            // superclass call at the end.
            String stringValue = (String) newValue;
            if (stringValue.equals("0")) {

                mTempUnits.setSummary(R.string.celsius);

                // The choice is saved locally first, so it holds even in demo mode or if the cloud
                // update fails.
                Persistence.saveUseCelsius(true);

                if (App.sDemoMode) {
                    return true;
                } else {
                    // Request IoT cloud update of account wide preferences table
                    mTaskExecutor.execute(() -> AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(),
                            "use_celsius", String.valueOf(true), false));
                }
                return true;
            } else if (stringValue.equals("1")) {

                mTempUnits.setSummary(R.string.fahrenheit);
                Persistence.saveUseCelsius(false);

                if (App.sDemoMode) {
                    return true;
                } else {

                    // Request IoT cloud update of account wide preferences table
                    mTaskExecutor.execute(() -> AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(),
                            "use_celsius", String.valueOf(false), false));
                }
                return true;
            }
        } else {
            return super.onPreferenceChange(preference, newValue);
        }

        return super.onPreferenceChange(preference, newValue);

    }

    /**
     * Every handled key returns true, whatever the demo or permission outcome, so the superclass
     * sees only other keys. Demo mode blocks each action here except opening the HA info screen.
     * Add zone and sensor reset are the only actions that do not need a master user.
     */
    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        String key = preference.getKey();

        if (key.equals("reset_zwave")) {
           if(App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if(!mHelixUser.isMasterUser()) {
                // Master User only to select below menu option
                StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
            } else {
                showResetOptionsDialog();
            }

            return true;

        } else if(key.equals("add_a_zone")) {
            if(App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), ZoneEnrollActivity.class);
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                startActivity(intent);
            }

            return true;

        } else if (key.equals("ha_info")) {
            // Opens a new instance of this same fragment rooted at the "ha_info" screen. It
            // replaces main_frame and is added to the back stack under that key, so Back returns
            // to the full screen.
            HelixSettingsFragment nextFragment = new HelixSettingsFragment();
            nextFragment.setDeviceId(mDeviceId);

            Bundle bundle = new Bundle();
            bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, key);
            nextFragment.setArguments(bundle);

            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_frame, nextFragment, key);
            transaction.addToBackStack(key);
            transaction.commit();

            return true;

        } else if (key.equals("optimize_zwave")) {
            // Master User only to optimize network
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if (!mHelixUser.isMasterUser()) {
                StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
            } else {
                showConfirmOptimize();
            }

            return true;

        } else if (key.equals("reset_panel")) {
            // Master User only to reset panel
            if(App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if(!mHelixUser.isMasterUser()) {
                StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
            } else {
                if (mBiometricCapable) {
                    // A panel reset first asks the user to verify identity, by biometrics when the
                    // device supports it and by password otherwise.
                    useBiometrics(mResetPanel);
                } else {
                    showPasswordDialog(mResetPanel, false);
                }
            }

            return true;

        } else if(key.equals("reset_sensors")) {
            if(App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                showSensorResetConfirm();
            }

            return true;

        // Set the device location manually with places API
        } else if (key.equals("panel_location")) {
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return true;
            } else if (!mHelixUser.isMasterUser()) {
                // Master User only to update location
                StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
                return true;
            } else {
                // Start the autocomplete intent.
                Intent intent = new BasicPlaceAutocomplete.IntentBuilder()
                        .build(getActivity());
                // The picked place comes back through the mStartForResult callback.
                mStartForResult.launch(intent);
            }
            return true;

        }
        // manually learning device to Z-Wave network
        else if (key.equals("learn_zwave_network")) {
            if (App.sDemoMode) {
                StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if (!mHelixUser.isMasterUser()) {
                // Master User only to select below menu option
                StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
            } else {
                showLearnOptions();
            }
            return true;
        } else {
           return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * The Places SDK must be initialized before the autocomplete intent is built in
     * onPreferenceTreeClick. The isInitialized check keeps each resume from initializing it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Initialize the SDK for Places API
        if(!Places.isInitialized()){
            Places.initializeWithNewPlacesApiEnabled(getActivity(), "YOUR_PLACES_API_KEY");
        }
    }

    /**
     * Runs before loaders 1 and 2 are restarted at its end, so the flags and preference fields set
     * here are ready when their callbacks run. Most action preferences start disabled until
     * configureButtons enables them.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

        mShowResets = getResources().getBoolean(R.bool.show_resets);
        mShowHA = Features.getInstance().showHomeAutomation(mDeviceId);
        boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);
        // Scenes need the resource flag plus security or home automation. Example: flag true,
        // security false, HA true gives true.
        mShowScenes = (getResources().getBoolean(R.bool.show_scenes)) && (showSecurity || mShowHA);
        mShowUnitsChange = getResources().getBoolean(R.bool.show_units_change);
        mHelixUser = HelixUser.getUser(mDeviceId);
        DeviceType deviceType = DeviceType.determineDeviceType(mDeviceId);

        mHAInfo = findPreference("ha_info");
        if (mHAInfo != null) {
            mHAInfo.setVisible(mShowHA && mHelixUser.isMasterUser());
        }

        mOnDisarm = findPreference("validate_on_disarm");
        if(mOnDisarm != null) {
            mOnDisarm.setOnPreferenceChangeListener(this);
            mOnDisarm.setEnabled(false);
            mOnDisarm.setVisible(showSecurity);
        }

        mResetPanel = findPreference("reset_panel");
        if(mResetPanel != null) {
            mResetPanel.setEnabled(false);
            // Shown only to master users when the resets resource flag allows it.
            mResetPanel.setVisible(mHelixUser.isMasterUser() && mShowResets);

            // The same preference is titled as a panel reset on CONNECT_PLUS devices and as a
            // communicator reset on every other type.
            if (deviceType == DeviceType.CONNECT_PLUS) {
                mResetPanel.setTitle(R.string.pref_helix_reset_panel_title);
                mResetPanel.setSummary(R.string.pref_helix_reset_panel_summary);
            } else {
                mResetPanel.setTitle(R.string.pref_reset_communicator_title);
                mResetPanel.setSummary(R.string.pref_reset_communicator_summary);
            }
        }

        mResetSensors = findPreference("reset_sensors");
        if(mResetSensors != null) {
            mResetSensors.setEnabled(false);
            // only show on BAT connect
            mResetSensors.setVisible(deviceType == DeviceType.BAT_CONNECT && mShowResets && showSecurity);
        }

        mResetZwave = findPreference("reset_zwave");
        if (mResetZwave != null) {
            mResetZwave.setEnabled(false);
            mResetZwave.setVisible(mShowHA);
        }

        mOptimizeZwave = findPreference("optimize_zwave");
        if(mOptimizeZwave != null) {
            mOptimizeZwave.setEnabled(false);
            mOptimizeZwave.setVisible(mShowHA);
        }

        mLearn= findPreference("learn_zwave_network");
        if(mLearn!= null) {
            mLearn.setEnabled(false);
            mLearn.setVisible(mShowHA);
        }

        mS2Dsk = findPreference("zwave_s2_dsk");
        if(mS2Dsk != null) {
            mS2Dsk.setVisible(mShowHA);
        }

        // Add zone needs the enroll_sensors resource, a CONNECT_PLUS device, shown security
        // features and an account user.
        boolean showAddZone = getResources().getBoolean(R.bool.enroll_sensors) && deviceType == DeviceType.CONNECT_PLUS;
        mAddZone = findPreference("add_a_zone");
        if(mAddZone != null) {
            mAddZone.setVisible(showAddZone && showSecurity && mAccountUser.isAccountUser());
        }

        mPanelLocation = findPreference("panel_location");
        if(mPanelLocation != null) {
            mPanelLocation.setEnabled(false);
        }
        mTempUnits = findPreference("temp_units");
        if(mTempUnits != null) {
            mTempUnits.setOnPreferenceChangeListener(this);
            mTempUnits.setVisible(mShowScenes && mShowUnitsChange);
            // Locked when use_celsius is inherited, unless the user is the account owner.
            mTempUnits.setEnabled(!Persistence.isInherited("use_celsius") || mAccountUser.isAccountOwner());
        }

        // restartLoader drops any earlier loader with the same id, so recreating the view reloads
        // the panel row and the open zones.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }

    /**
     * Only the positive button sends the optimize request. Cancel closes the dialog without a
     * request.
     */
    private void showConfirmOptimize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_helix_optimize_zwave_title);
        builder.setMessage(R.string.pref_helix_optimize_zwave_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.optimize, (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNetwork(mDeviceId));

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Second confirmation for a hard Z-Wave reset, reached from showResetOptionsDialog. The work
     * runs only if the path is connected and the device is online at the moment of the click.
     */
    private void showHardResetConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_zwave_module_confirm_title);
        builder.setMessage(R.string.dialog_reset_zwave_module_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset, (dialog, which) -> {
            mButton1 = null;

            if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline) {
                final ContentResolver resolver = getActivity().getContentResolver();
                // In the background it sends the board reset, deletes the local Z-Wave device
                // rows, then gathers scene trigger and action ids whose type starts with "zw" and
                // asks the panel to delete them.
                AsyncTask<Void, Void, Void> remove = new AsyncTask<Void, Void, Void>(mTaskExecutor) {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveBoardReset(mDeviceId, true);

                        // delete existing Zwave devices plus the triggers & actions for zwave devices
                        // Removes every Z-Wave device row of this device, whether or not the
                        // delete requests below are sent.
                        resolver.delete(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{mDeviceId});

                        // first check for any scene triggers that reference this device.
                        Cursor zTrigCursor = resolver.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{ "_id" },
                                "device_id_fkey= ? AND trigger_type LIKE 'zw%'", new String[]{ mDeviceId }, null);

                        JSONArray deleteTrigJArray;

                        if (zTrigCursor != null) {
                            deleteTrigJArray = new JSONArray();

                            // populate array of Zwave triggers
                            if (zTrigCursor.moveToFirst()) {
                                do {
                                    int rowId = zTrigCursor.getInt(zTrigCursor.getColumnIndexOrThrow("_id"));
                                    deleteTrigJArray.put(rowId);
                                } while (zTrigCursor.moveToNext());
                            }
                            zTrigCursor.close();

                            // delete as json array, only when there is something to delete
                            if (deleteTrigJArray.length() > 0) {
                                CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteTriggers(mDeviceId, 0xFF, deleteTrigJArray);
                            }
                        }

                        // now check for any scene actions that reference this device.
                        Cursor zActCursor = resolver.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"},
                                "device_id_fkey= ? AND action_type LIKE 'zw%'", new String[]{mDeviceId}, null);

                        JSONArray deleteActJArray;

                        if (zActCursor != null) {
                            deleteActJArray = new JSONArray();

                            // populate array of Zwave actions
                            if (zActCursor.moveToFirst()) {
                                do {
                                    int actRowId = zActCursor.getInt(zActCursor.getColumnIndexOrThrow("_id"));
                                    deleteActJArray.put(actRowId);
                                } while (zActCursor.moveToNext());
                            }
                            zActCursor.close();

                            // delete as json array, only when there is something to delete
                            if (deleteActJArray.length() > 0) {
                                CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteActions(mDeviceId, 0xFF, deleteActJArray);
                            }
                        }
                        return null;
                    }
                };

                // The task runs on mTaskExecutor, the executor passed to its constructor.
                remove.execute(true);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            // The dialog's buttons exist only once it is shown, so the positive button is captured
            // here. It starts disabled when not connected, and configureButtons may change it
            // later.
            mButton1 = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton1.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());

            Branding.getInstance().applyBranding(mAlert);
        });
        // The dialog is shown only while the activity is present and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    /**
     * Each of the three text options broadcasts an ACTION_ZWAVE_LEARN_* intent with the device id,
     * sends the matching learn request and dismisses the dialog. Their visibility comes from the
     * flags loaded by loader 1.
     */
    private void showLearnOptions() {

        View selectOptions = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_learn_options, null, false);

        TextView nwi = selectOptions.findViewById(R.id.learn_nwi);
        nwi.setOnClickListener(view -> {
            Intent siIntent = new Intent("ACTION_ZWAVE_LEARN_NWI");
            siIntent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(siIntent);
            CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkInclude(mDeviceId);
            mAlert.dismiss();
        });
        if (mIsPrime && mNoNodes) {
            nwi.setVisibility(View.VISIBLE);
        } else {
            nwi.setVisibility(View.GONE);
        }

        TextView nwe = selectOptions.findViewById(R.id.learn_nwe);
        nwe.setOnClickListener(view -> {
            Intent siIntent = new Intent("ACTION_ZWAVE_LEARN_NWE");
            siIntent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(siIntent);
            CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkExclude(mDeviceId);
            mAlert.dismiss();
        });

        if (mOtherNet && !mIsSUC) {
            nwe.setVisibility(View.VISIBLE);
        } else {
            nwe.setVisibility(View.GONE);
        }

        TextView classic = selectOptions.findViewById(R.id.learn_classic);
        classic.setOnClickListener(view -> {
            Intent siIntent = new Intent("ACTION_ZWAVE_LEARN_CLASSIC");
            siIntent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(siIntent);
            CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkClassic(mDeviceId);
            mAlert.dismiss();
        });

        // The classic option is hidden only for a primary controller that already has nodes.
        if (mIsPrime && !mNoNodes) {
            classic.setVisibility(View.GONE);
        } else {
            classic.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // cancelling aborts any running Z-Wave operation
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(mDeviceId));

        builder.setTitle(R.string.pref_helix_learn_zwave_network_title);
        builder.setView(selectOptions);

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Neutral sends a soft board reset at once, while positive opens showHardResetConfirmDialog.
     * Both buttons start disabled when not connected.
     */
    private void showResetOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_zwave_module_title);
        builder.setMessage(R.string.dialog_reset_zwave_module_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.dialog_reset_zwave_module_soft_reset, (dialog, which) -> {

            mButton1 = null;
            CommPathChooser.getBestPath(mDeviceId).requestZwaveBoardReset(mDeviceId, false);
        });
        builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset, (dialog, which) -> {
            mButton2 = null;
            showHardResetConfirmDialog();
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            mButton1 = mAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
            mButton1.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());
            mButton2 = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton2.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());

            Branding.getInstance().applyBranding(mAlert);
        });
        // Like the hard reset dialog, it is shown only while the activity is present and not
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    /**
     * Opened from maybeUpdateSetting after a valid reset_panel outcome. The positive button sends
     * requestSoftReset.
     */
    private void showResetPanelConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_reset_panel_confirm_title);
        builder.setMessage(R.string.dialog_reset_panel_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_reset_zwave_module_soft_reset, (dialog, which) -> {
            CommPathChooser.getBestPath(mDeviceId).requestSoftReset(mDeviceId);
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showSensorResetConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_helix_reset_sensors_title);
        builder.setMessage(R.string.sensor_reset_message);
        // Back and outside touches cannot close it, so only the two buttons end the dialog.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.reset, (dialog, which) -> {
            CommPathChooser.getBestPath(mDeviceId).requestSensorReset(mDeviceId);

            // show a snackbar that the sensor reset has started
            StyledSnackbar.make(getView(), R.string.resetting_sensors, Snackbar.LENGTH_LONG).show();
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Runs on mTaskExecutor. A null timezone from the lookup ends it without any change.
     */
    private void updateTimezoneAndOffset(ContentResolver resolver, double latitude, double longitude) {
        mTaskExecutor.execute(() -> {
            // Request timezone and offset from IoT
            TimeZone timeZone = AlulaRequest.getTimezoneForLocation(latitude, longitude);

            if (timeZone != null) {
                // Update timezone name
                AlulaRequest.updateDeviceTimezone(mDeviceId, timeZone.getID());

                // Update timezone offset (whole hours) in database
                int offset = (timeZone.getRawOffset() / 3600) / 1000;
                ContentValues values = new ContentValues();
                values.put("timezone_offset", offset);

                Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
                resolver.update(uri, values, null, null);

                // Send timezone offset to panel
                Calendar calendar = Calendar.getInstance(timeZone);
                // The DST state is taken at the current instant in that zone and sent alongside
                // the raw whole-hour offset.
                boolean dstSetting = timeZone.inDaylightTime(calendar.getTime());
                CommPathChooser.getBestPath(mDeviceId).requestTimezoneOffsetUpdate(mDeviceId, offset, dstSetting);

                // Update offset when it has time for timezone to change
                App.sScheduledExecutor.schedule(() -> {
                        SharedWebSocket.getInstance().requestTimezoneOffset(mDeviceId);
                    }, 10_000, TimeUnit.MILLISECONDS);
            }
        });
    }

}
