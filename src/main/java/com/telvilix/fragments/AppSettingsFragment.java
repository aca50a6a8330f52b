/*
 * Lets the user change app-level settings, and gives two keys, re-validation on resume and a
 * background duration, extra handling before they are written. A change to the resume switch is
 * rejected by onPreferenceChange, confirmed by biometrics or a stored-password dialog, and then
 * toggled by hand in maybeUpdateSetting; a duration change is accepted at once. Account owners are
 * asked whether a change applies to all users, then an AsyncTask records it locally and through
 * AlulaRequest, reverting the widget if that fails while visible. While started, a local broadcast
 * re-reads both values, and the theme colour picker rebuilds the fragment to apply new branding.
 */
package com.telvilix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseBrandedActivity;
import com.telvilix.branding.BrandableEditTextPreferenceDialogFragment;
import com.telvilix.branding.BrandableListPreferenceDialogFragment;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.fragments.panels.helix.HelixSettingsFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.FormattedSeekBarPreference;
import com.telvilix.widgets.StyledSnackbar;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class AppSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private static final String TAG = AppSettingsFragment.class.getSimpleName();

    /**
     * Length passed to MoveAnimation for both enter and exit transitions.
     */
    protected static final long DURATION = 200;

    /**
     * Tag under which preference dialogs are shown in the parent fragment manager;
     * onDisplayPreferenceDialog checks it so a second dialog is not stacked on the first.
     */
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    /**
     * Only stored here; reloadColors copies it into the replacement fragment.
     */
    protected String mDeviceId;

    protected ActionBar mActionBar;
    protected AccountUser mAccountUser;
    /**
     * The one dialog this fragment is showing; each show method overwrites it and onPause
     * dismisses it so no dialog stays attached to a paused fragment.
     */
    protected AlertDialog mAlert;
    /**
     * Set in onCreatePreferences; when non-empty, onResume uses that preference's title as the
     * action bar subtitle.
     */
    protected String mRootKey;
    /**
     * Runs the update AsyncTasks and is shut down in onDestroy, after which it accepts no new
     * tasks.
     */
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    protected LocalBroadcastManager mBroadcastMan;
    /**
     * Set in onStart; it picks biometrics over the password dialog and adds the biometric button
     * to that dialog.
     */
    protected boolean mBiometricCapable;
    private SwitchPreference mOnResume;
    private FormattedSeekBarPreference mDuration;
    /**
     * Kept so onPause can cancel an authentication still in progress.
     */
    private BiometricPrompt mBiometricPrompt;

    /**
     * Re-reads both values from Persistence. It runs from onStart and on each preferences-updated
     * broadcast, so values saved elsewhere show up here. The null checks cover a screen that lacks
     * either key.
     */
    protected void initView() {
        if (mOnResume != null)
            mOnResume.setChecked(Persistence.getValidateOnResume());
        if (mDuration != null)
            mDuration.setValue(Persistence.getBackgroundDuration());
    }

    /**
     * Runs after an authentication attempt and expects a SwitchPreference. When skipValidate is
     * true it flips the switch by hand, because onPreferenceChange returned false and the switch
     * did not flip itself, and then saves; otherwise it only shows a no-permission snackbar.
     * Turning the switch on as account owner first asks about all users, while turning it off
     * always saves for this user only. Example: an owner verifies on a switch that is off, checked
     * becomes true, and the all-users dialog opens.
     */
    protected void maybeUpdateSetting(Preference preference, boolean skipValidate) {
        if (skipValidate) {
            SwitchPreference pref = (SwitchPreference) preference;
            boolean checked = !pref.isChecked();
            pref.setChecked(checked);
            if (checked && mAccountUser.isAccountOwner()) {
                showConfirmAllUsersValidate(pref);
            } else {
                updateValidate(pref, checked, false);
            }
        } else {
            StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change,
                Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Registered from onStart to onStop; it ignores broadcasts once the activity is gone or
     * finishing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            String action = intent.getAction();

            if (activity == null || activity.isFinishing() || TextUtils.isEmpty(action))
                return;

            if (action.equals("ACTION_PREFERENCES_UPDATED")) {
                initView();
            }
        }
    };

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The direction is a static in LegacyPanelFragment, so this screen slides the way the last
        // panel navigation set it.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey selects a nested screen of app_preferences; with null the whole screen is shown.
        setPreferencesFromResource(R.xml.app_preferences, rootKey);
        mRootKey = rootKey;
    }

    @Override
    public void onDestroy() {
        // Stops new tasks; a task already submitted can still finish, and its onPostExecute checks
        // isVisible before touching the view.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Shows branded dialogs for edit text and list preferences.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The hosting activity gets the first chance. The branded fallback runs only if the
        // activity did not handle it and no dialog with the same tag is already showing, for
        // example after a quick double tap.
        boolean handled = false;
        if (getActivity() instanceof OnPreferenceDisplayDialogCallback) {
            OnPreferenceDisplayDialogCallback callback =
                (OnPreferenceDisplayDialogCallback) getActivity();
            handled = callback.onPreferenceDisplayDialog(this, preference);
        }

        if (!handled && getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) == null) {
            DialogFragment f;
            if (preference instanceof EditTextPreference) {
                f = BrandableEditTextPreferenceDialogFragment.newInstance(preference.getKey());
            } else if (preference instanceof ListPreference) {
                f = BrandableListPreferenceDialogFragment.newInstance(preference.getKey());
            } else if (preference instanceof MultiSelectListPreference) {
                f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else {
                // Only EditText, List and MultiSelectList preferences have a fallback here; any
                // other dialog preference throws unless the activity callback handles it.
                throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: "
                    + preference.getClass().getSimpleName()
                    + ". Make sure to implement onPreferenceDisplayDialog() to handle "
                    + "displaying a custom dialog for this Preference.");
            }
            // The androidx preference dialog fragments find their preference through the target
            // fragment, so it is set before show.
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending prompt and dismisses any dialog, then clears both fields so nothing
        // stays attached once the fragment pauses.
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        boolean handled = false;

        // Returning false keeps the switch unchanged until verification succeeds;
        // maybeUpdateSetting flips it afterwards, so a failed or cancelled check leaves the old
        // value in place.
        if (key.equals("validate_on_resume")) {
            if (mBiometricCapable) {
                useBiometrics(preference);
            } else {
                showPasswordDialog(preference, false);
            }
            handled = false;
        } else if (key.equals("background_duration")) {
            // Returning true lets the seek bar keep the new value. pref.getValue() is passed as
            // the value from before this change so a failed save can restore it: moving from 60 to
            // 120 passes 60 and 120, and a failure puts back 60.
            final FormattedSeekBarPreference pref = (FormattedSeekBarPreference) preference;
            // Assumes the seek bar reports its new value as an Integer.
            int duration = (int) newValue;
            if (mAccountUser.isAccountOwner()) {
                showConfirmAllUsersBackground(pref, pref.getValue(), duration);
            } else {
                updateBackground(pref, pref.getValue(), duration, false);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // app_theme opens the colour picker and consumes the click; other keys get the default
        // handling, such as opening a nested screen.
        if (preference.getKey().equals("app_theme")) {
            openColorPicker();
            return true;
        } else {
            return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mActionBar comes from onViewCreated, which runs before onResume.
        if (TextUtils.isEmpty(mRootKey)) {
            mActionBar.setSubtitle(R.string.action_settings);
        } else {
            Preference root = findPreference(mRootKey);
            mActionBar.setSubtitle(root.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes both widgets before the receiver is registered, picking up changes made while
        // the fragment was stopped.
        initView();

        // Below API 23 mBiometricCapable stays false, so only the password dialog is offered.
        // A weak biometric counts as capable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(getActivity());
            mBiometricCapable = biometricManager
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        }

        // The same action string the receiver tests for; this registration is paired with the
        // unregister in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PREFERENCES_UPDATED");

        // mBroadcastMan is created in onViewCreated, which runs before onStart.
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAccountUser = AccountUser.getSelf();

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        mOnResume = (SwitchPreference) findPreference("validate_on_resume");
        if (mOnResume != null) {
            mOnResume.setOnPreferenceChangeListener(this);
            // The switch is editable when its value is not inherited or the user is the account
            // owner, so an inherited value is locked for everyone else.
            mOnResume.setEnabled(!Persistence.isInherited("validate_on_resume")
                || mAccountUser.isAccountOwner());
        }

        mDuration = (FormattedSeekBarPreference) findPreference("background_duration");
        if (mDuration != null) {
            // The seek bar's maximum and default follow the device screen-off timeout, turned from
            // milliseconds into seconds: 30000 becomes 30. If the setting is missing, 300 is used
            // as it stands.
            int duration = 300;
            try {
                duration = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
                duration /= 1000;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            mDuration.setMax(duration);
            mDuration.setDefaultValue(duration);
            mDuration.setOnPreferenceChangeListener(this);
            mDuration.setEnabled(!Persistence.isInherited("background_duration")
                || mAccountUser.isAccountOwner());
        }

        Preference colorPicker = findPreference("app_theme");
        if (colorPicker != null) {
            // Shown only when the remote config flag show_theme_color_picker is true.
            colorPicker.setVisible(FirebaseRemoteConfig.getInstance()
                .getBoolean("show_theme_color_picker"));
        }

        mBroadcastMan = LocalBroadcastManager.getInstance(getActivity());
    }

    private void openColorPicker() {
        // The default-colour button is offered only when a custom primary colour has been saved,
        // since it deletes that colour.
        boolean showNeutralButton = !TextUtils.isEmpty(Persistence.getUserPrimaryColor());
        // Starts from the current branding colour; choosing a colour saves it and rebuilds the
        // screen through reloadColors.
        final ColorPickerDialogBuilder builder =
                ColorPickerDialogBuilder.with(getActivity())
                        .setTitle(R.string.color_picker_title)
                        .initialColor(Branding.getInstance().getPrimaryColor())
                        .density(12)
                        .showLightnessSlider(true)
                        .showAlphaSlider(false)
                        .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.set_color,
                                (dialog, selectedColor, allColors) -> {
                                    Persistence.saveUserPrimaryColor(selectedColor);
                                    reloadColors();
                                });

        if (showNeutralButton) {
            // the library keeps its AlertDialog.Builder private, so reach it by reflection
            try {
                // If the field cannot be reached, the exception is logged and the dialog is shown
                // without the neutral button.
                Field field = ColorPickerDialogBuilder.class.getDeclaredField("builder");
                field.setAccessible(true);
                AlertDialog.Builder ab =
                        ((AlertDialog.Builder) field.get(builder));
                ab.setNeutralButton(R.string.default_color,
                        (dlg, w) -> {
                            Persistence.deleteUserPrimaryColor();
                            reloadColors();
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog dialog = builder.build();
        // Branding is applied on show, once the dialog's buttons exist.
        dialog.setOnShowListener(di -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    private void reloadColors() {
        // The order matters. The branding singleton reloads the saved colour, the activity
        // reapplies it, and then this screen is replaced by a new instance of the same class so
        // its views inflate with the new colours. Subclass instances get the device id back.
        // commitAllowingStateLoss lets the swap go through even after state has been saved.
        Branding.getInstance().load(); // reload the saved branding data
        ((BaseBrandedActivity)getActivity()).applyColors(); // tell the activity to update the theme
        AppSettingsFragment frag;
        if (this instanceof HelixSettingsFragment) {
            frag = new HelixSettingsFragment();
            frag.setDeviceId(mDeviceId);
        } else if (this instanceof LegacySettingsFragment) {
            frag = new LegacySettingsFragment();
            frag.setDeviceId(mDeviceId);
        } else {
            frag = new AppSettingsFragment();
        }
        getParentFragmentManager().beginTransaction()
            .replace(R.id.main_frame, frag, "settings")
            .commitAllowingStateLoss();
    }

    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    /**
     * Both buttons save the new duration and differ only in the allUsers flag; the dialog is not
     * cancelable, so back or an outside tap cannot skip the choice.
     */
    private void showConfirmAllUsersBackground(final FormattedSeekBarPreference preference, final int oldDuration, final int duration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_all_users_title);
        builder.setMessage(R.string.confirm_all_users_msg);
        builder.setPositiveButton(R.string.all_users,
            (dialog1, id) -> updateBackground(preference, oldDuration, duration, true));
        builder.setNegativeButton(R.string.just_me,
            (dialog12, id) -> updateBackground(preference, oldDuration, duration, false));

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Shown only when the switch is being turned on, so both buttons save checked as true and
     * differ only in allUsers.
     */
    private void showConfirmAllUsersValidate(final SwitchPreference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_all_users_title);
        builder.setMessage(R.string.confirm_all_users_msg);
        builder.setPositiveButton(R.string.all_users,
            (dialog, id) -> updateValidate(preference, true, true));
        builder.setNegativeButton(R.string.just_me,
            (dialog, id) -> updateValidate(preference, true, false));

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * The decrypted biometric token holds a username and password joined by "||"; the bars are
     * escaped because TextUtils.split takes a regex. "name||pw" gives ["name", "pw"]. An empty
     * token, or any other number of parts, returns without a dialog and leaves the switch
     * unchanged.
     */
    protected void showPasswordDialog(final Preference preference, boolean isRetry) {
        String tokenAndUser = EncryptionManager.decrypt(Persistence.getBiometricToken());
        String username;
        final String password;
        final CustomEditText editUser;
        final CustomEditText editPass;

        if (TextUtils.isEmpty(tokenAndUser)) {
            return;
        }

        String[] split = TextUtils.split(tokenAndUser, "\\|\\|");
        if (split.length == 2) {
            username = split[0];
            password = split[1];
        } else {
            return;
        }

        // inflate the username and password fields
        View dialogView = View.inflate(getActivity(), R.layout.dialog_resume_password, null);
        // The username is shown obscured and cannot be edited; only the password is typed.
        editUser = dialogView.findViewById(R.id.username);
        editPass = dialogView.findViewById(R.id.password);

        editUser.setText(AccountUser.obscureUsername(username));
        editUser.setEnabled(false);

        if (App.sDemoMode) {
            editPass.setText("demo1234");
        }

        // A retry opens with the incorrect-login error already on the password field.
        if (isRetry) {
            editPass.setError(getString(R.string.error_incorrect_login));
        } else {
            editPass.setError(null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(dialogView)
            .setCancelable(false)
            .setTitle(R.string.app_login_to_continue_title)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // The typed password is compared with the decrypted one. A match flips the switch
                // through maybeUpdateSetting, and a mismatch reopens this dialog as a retry.
                if (password.equals(editPass.getText().toString())) {
                    maybeUpdateSetting(preference, true);
                } else {
                    showPasswordDialog(preference, true);
                }
            });

        // Lets the user go back to biometrics from the password dialog.
        if (mBiometricCapable) {
            builder.setNeutralButton(R.string.biometric_login_title,
                (dialog, which) -> useBiometrics(preference));
        }

        mAlert = builder.create();
        // Focus and branding wait until the dialog is on screen.
        mAlert.setOnShowListener(dialog -> {
            editPass.requestFocus();
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    private void updateBackground(final FormattedSeekBarPreference pref, final int oldDuration, final int duration, boolean allUsers) {
        // doInBackground returns 1 on success and -1 on an empty response or any exception. In
        // demo mode it returns success before anything is written. Otherwise the duration is saved
        // to Persistence before the API call.
        new AsyncTask<Void, Void, Integer>(mTaskExecutor) {

            @Override
            protected Integer doInBackground(Void... voids) {
                final int SUCCESSFUL = 1;

                if (App.sDemoMode)
                    return SUCCESSFUL;

                try {
                    String response;

                    // write the updated value to local persistence
                    Persistence.saveBackgroundDuration(duration);

                    // write the updated value to API
                    response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), pref.getKey(),
                        String.valueOf(duration), allUsers);

                    if (!TextUtils.isEmpty(response)) {
                        // The response is parsed only to confirm it is JSON; a parse error falls
                        // into the catch and yields -1.
                        JSONObject jObj = new JSONObject(response);
                        return SUCCESSFUL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Any result other than 1 restores oldDuration, undoing the value the seek bar
                // accepted, but only while the fragment is visible.
                if (result != 1 && isVisible()) {
                    pref.setValue(oldDuration);
                    if (result == 0) {
                        StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change,
                            Snackbar.LENGTH_LONG).show();
                    } else {
                        StyledSnackbar.make(getView(), R.string.adjust_settings_failed,
                            Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }.execute(true);
    }

    protected void updateValidate(final SwitchPreference pref, final boolean checked, boolean allUsers) {
        // Unlike updateBackground, the local value is saved before the demo-mode check, so demo
        // mode still changes Persistence. A key other than validate_on_resume or
        // validate_on_disarm skips the local save but is still sent to the API with the allUsers
        // flag.
        new AsyncTask<Void, Void, Integer>(mTaskExecutor) {

            @Override
            protected Integer doInBackground(Void... voids) {
                final int SUCCESSFUL = 1;

                try {
                    String response;

                    if (pref.getKey().equals("validate_on_resume")) {
                        // write the updated value to local persistence
                        Persistence.saveValidateOnResume(checked);
                    } else if (pref.getKey().equals("validate_on_disarm")) {
                        Persistence.saveValidateOnDisarm(checked);
                    }

                    if (App.sDemoMode)
                        return SUCCESSFUL;

                    // write the updated value to API
                    response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), pref.getKey(), String.valueOf(checked), allUsers);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jObj = new JSONObject(response);
                        return SUCCESSFUL;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 1 && isVisible()) {
                    // A failed save flips the switch back, undoing the flip made in
                    // maybeUpdateSetting.
                    boolean checked = !pref.isChecked();
                    pref.setChecked(checked);
                    if (result == 0) {
                        StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change,
                            Snackbar.LENGTH_LONG).show();
                    } else {
                        StyledSnackbar.make(getView(), R.string.adjust_settings_failed,
                            Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }.execute(true);
    }

    protected void useBiometrics(Preference preference) {
        // Callbacks run on the main executor. An error other than ERROR_CANCELED, including a
        // press on the use-credentials negative button, falls back to the password dialog. A
        // single unrecognised attempt reaches maybeUpdateSetting with false and shows the
        // no-permission snackbar, and success flips the switch as a correct password would.
        Executor executor = ContextCompat.getMainExecutor(getActivity());
        mBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                    showPasswordDialog(preference, false);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                maybeUpdateSetting(preference, false);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                maybeUpdateSetting(preference, true);
            }
        });

        // No confirmation is required, so a passive biometric succeeds without an extra tap.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_auth_title))
            .setSubtitle(getString(R.string.biometric_auth_prompt))
            .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
            .setConfirmationRequired(false)
            .build();

        mBiometricPrompt.authenticate(promptInfo);
    }
}
