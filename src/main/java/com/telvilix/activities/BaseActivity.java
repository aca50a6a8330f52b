package com.telvilix.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.users.AccountUser;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;

/**
 * Base of the screens behind the login. Without a session (and outside demo mode) onCreate opens
 * LoginActivity and finishes, so subclasses check isFinishing() after super.onCreate. On every
 * resume the user is asked to validate again once the app has been in the background longer than
 * the allowed duration.
 */
public abstract class BaseActivity extends BaseBrandedActivity {

    protected LocalBroadcastManager mBroadcastMan;
    protected boolean mBiometricCapable;

    private AlertDialog mValidateAlert;
    private BiometricPrompt mBiometricPrompt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastMan = LocalBroadcastManager.getInstance(this);

        if (!App.sDemoMode && !SharedHttpClient.getInstance().getToken().isRefreshable()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // A weak biometric counts as capable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBiometricCapable = BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up goes through onBackPressed, so subclass overrides (such as a discard prompt) apply.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        if (mValidateAlert != null) {
            mValidateAlert.dismiss();
            mValidateAlert = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        maybeValidateUser();
    }

    /**
     * Asks for biometrics or the password when validation is due. Otherwise the background time
     * is pushed ahead so that no validation is due while the app stays in the foreground.
     */
    void maybeValidateUser() {
        if (Persistence.isValidationRequired()) {
            if (mBiometricCapable) {
                useBiometrics();
            } else {
                showPasswordDialog(false);
            }
        } else {
            Persistence.saveBackgroundTime(Persistence.TWO_WEEKS);
        }
    }

    /**
     * The stored "user||password" is needed to check the password. Without it the user must log
     * in again.
     */
    void showPasswordDialog(boolean isRetry) {
        final String tokenAndUser = EncryptionManager.decrypt(Persistence.getBiometricToken());
        final String[] split = TextUtils.isEmpty(tokenAndUser)
                ? new String[0] : TextUtils.split(tokenAndUser, "\\|\\|");
        if (split.length != 2) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("reLogin", true));
            finish();
            return;
        }
        final String password = split[1];

        final View dialogView = View.inflate(this, R.layout.dialog_resume_password, null);
        final CustomEditText editUser = dialogView.findViewById(R.id.username);
        final CustomEditText editPass = dialogView.findViewById(R.id.password);

        editUser.setText(AccountUser.obscureUsername(split[0]));
        editUser.setEnabled(false);

        if (App.sDemoMode) {
            editPass.setText("demo1234");
        }

        editPass.setError(isRetry ? getString(R.string.error_incorrect_login) : null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.app_login_to_continue_title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (password.equals(editPass.getText().toString())) {
                        userValidated();
                    } else {
                        showPasswordDialog(true);
                    }
                });

        if (mBiometricCapable) {
            builder.setNeutralButton(R.string.biometric_login_title, (dialog, which) -> useBiometrics());
        }

        mValidateAlert = builder.create();
        mValidateAlert.setOnShowListener(dialog -> {
            editPass.requestFocus();
            Branding.getInstance().applyBranding(mValidateAlert);
        });
        mValidateAlert.show();
    }

    /**
     * Any error other than a system cancel, including the "use credentials" button, falls back to
     * the password dialog.
     */
    void useBiometrics() {
        if (mBiometricPrompt != null) {
            return;
        }

        mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        mBiometricPrompt = null;
                        if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                            showPasswordDialog(false);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        mBiometricPrompt = null;
                        userValidated();
                    }
                });

        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_auth_title))
                .setSubtitle(getString(R.string.biometric_auth_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .setConfirmationRequired(false)
                .build();

        mBiometricPrompt.authenticate(promptInfo);
    }

    /**
     * The user has passed validation; none is due again until the app goes to the background.
     */
    void userValidated() {
        Persistence.saveBackgroundTime(Persistence.TWO_WEEKS);
    }
}
