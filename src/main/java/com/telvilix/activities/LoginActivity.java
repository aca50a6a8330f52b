/*
 * Runs the sign-in screen. Credentials come from the typed fields, from an encrypted
 * "username||password" token unlocked by a biometric prompt, or from the Play services credentials
 * API. Each path fills mUsername and mPassword and then starts LoginTask on a single-thread
 * executor. LoginTask fetches an auth token and the user's profile in the background and reports
 * each failure to the main thread as a numeric progress code. On success it stores a fresh
 * biometric token, and maybeSaveCreds offers the credential for saving before moving on through
 * mNextIntent. A reset-password dialog runs RecoveryTask on the same executor, and it shares
 * mUsername and mEmail with that task.
 */
package com.telvilix.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class LoginActivity
        extends BaseBrandedActivity
        implements View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "LoginActivity"; //$NON-NLS-1$

    /**
     * Shared by UpdateBrandingImage, LoginTask and RecoveryTask. Because it has a single thread,
     * the logo load, a login and a recovery request run one after another and never overlap. It is
     * shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    private Button mBiometricButton;
    private ImageView mDealerLogo;
    private CustomEditText mEmailView;
    private Button mResetButton;
    private CustomEditText mUsernameView;
    private CustomEditText mPasswordView;
    private CustomEditText mUsernameViewAlt;
    /**
     * Non-null only while a login is in flight. LoginTask.onCanceled resets it, and onPostExecute
     * also calls that method, so after each run a new attempt is allowed again.
     */
    private LoginTask mLoginTask;
    /**
     * Non-null while a recovery request is running. The dialog's positive button checks it so that
     * only one request is started at a time.
     */
    private RecoveryTask mRecoverTask;
    private AlertDialog mAlert;
    /**
     * mUsername and mPassword are written on the main thread before LoginTask starts, then read in
     * its doInBackground. They must be set before execute is called.
     */
    private String mUsername;
    private String mPassword;
    private String mEmail;
    /**
     * Built in LoginTask.doInBackground. It is saved after a successful login, or deleted from the
     * credential store when the login response is empty.
     */
    private Credential mCredential;
    private CredentialsClient mCredentialsClient;
    /**
     * True when the launching intent carries "auto_login". onCredentialRetrieved consumes it once,
     * so that a retrieved password credential signs in without a tap.
     */
    private boolean mFromSplash;
    private BiometricPrompt mBiometricPrompt;
    private boolean mBiometricCapable;
    /**
     * Set only in LoginTask.onPostExecute. maybeSaveCreds and the save-result callback then start
     * it once saving has finished or been skipped.
     */
    private Intent mNextIntent;

    private void attemptLogin() {
        // Ignores repeated taps and IME actions while a login is already running.
        if (mLoginTask != null) {
            // the attempt to log in is already running
            return;
        }

        // clear any current input field errors
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        String username = mUsernameView.getText().toString();
        // an obscured username is shown, so use the stored one
        if (username.contains("\u2022")) {
            username = Persistence.getUsername();
        }
        String password = mPasswordView.getText().toString();

        // check for a valid password
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        // check for a valid username
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            mUsernameView.requestFocus();
            return;
        }

        // Copied into fields because LoginTask reads the values from there, not from the views.
        mUsername = username;
        mPassword = password;

        // hide the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // start the request
        if (App.isConnected()) {
            mLoginTask = new LoginTask(mTaskExecutor);
            mLoginTask.execute(true);
        } else {
            // notify the user there is no internet
            StyledSnackbar.make(mUsernameView, R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
        }
    }

    private void deleteBiometricToken() {
        // The button is hidden as well because no token is left for a biometric sign-in.
        Persistence.deleteBiometricToken();
        mBiometricButton.setVisibility(View.INVISIBLE);
    }

    private void maybeSaveCreds() {
        // On a successful save, or on a failure that cannot be resolved, the activity moves on at
        // once. A RESOLUTION_REQUIRED failure instead shows the save-consent UI, and
        // mStartSaveForResult moves on after it closes.
        mCredentialsClient.save(mCredential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                startActivity(mNextIntent);
                finish();
            } else {
                Exception e = task.getException();
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException toApiException = (ResolvableApiException) e;

                    if (toApiException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        PendingIntent resolution = toApiException.getResolution();

                        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(resolution).build();
                        mStartSaveForResult.launch(intentSenderRequest);
                    }
                    // we won't be able to handle, so just ignore
                } else {
                    startActivity(mNextIntent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the forgot, sign-in and biometric buttons. Any other view id does
        // nothing.
        switch (v.getId()) {
            case R.id.forgot: {
                showRecoveryDialog();
                break;
            }

            case R.id.sign_in_button: {
                attemptLogin();
                break;
            }

            case R.id.biometric: {
                useBiometrics();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Leaves demo mode and wipes demo data, stored notifications and the last sync time (set
        // to 0), so that a real login does not start with leftover state.
        App.sDemoMode = false;
        Demo.cleanup();
        App.getInstance().getContentResolver().delete(NotificationsTable.CONTENT_URI, null, null);
        Persistence.saveLastSyncTime(0L);

        mUsernameView = findViewById(R.id.username);
        String username = Persistence.getUsername();

        // The username is shown masked. attemptLogin and the recovery dialog map the masked text
        // back to the stored username.
        mUsernameView.setText(AccountUser.obscureUsername(username));

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Signs in on the layout's custom login action, on IME_ACTION_GO, or on a hardware
            // Enter key. Returning true consumes the event.
            if (id == R.id.login || id == EditorInfo.IME_ACTION_GO || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                attemptLogin();
                return true;
            }
            return false;
        });

        mBiometricButton = findViewById(R.id.biometric);
        mBiometricButton.setOnClickListener(this);

        mDealerLogo = findViewById(R.id.dealer_logo);
        // The first task queued on the executor, so the logo lookup finishes before any login task
        // it may later run.
        new UpdateBrandingImage().execute(true);

        Button mLogInButton = findViewById(R.id.forgot);
        mLogInButton.setOnClickListener(this);

        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(this);

        mFromSplash = getIntent().getBooleanExtra("auto_login", false);

        mCredentialsClient = Credentials.getClient(this);

        // BiometricManager is queried only on API 23 and above. Below that, mBiometricCapable
        // stays false and the credentials path is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int canAuth = BiometricManager.from(this)
                                          .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

            mBiometricCapable = canAuth == BiometricManager.BIOMETRIC_SUCCESS;
        }

        String token = Persistence.getBiometricToken();
        // The biometric prompt appears immediately only when the device supports weak biometrics
        // and a token was stored by an earlier successful login. Otherwise the credentials API is
        // asked for a saved password.
        if ((mBiometricCapable) && (!TextUtils.isEmpty(token))) {
            useBiometrics();
            mBiometricButton.setVisibility(View.VISIBLE);
        } else {
            mBiometricButton.setVisibility(View.INVISIBLE);
            // delegate the autofill to Google
            useCredentials();
        }

        // The extra is removed only after useBiometrics has read it above. So only the first
        // prompt of this activity honors "reLogin", and prompts started later from the button do
        // not require confirmation.
        getIntent().removeExtra("reLogin");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);
        // Returning false hides the menu, and so the demo entry, when the show_demo_mode flag is
        // off.
        return getResources().getBoolean(R.bool.show_demo_mode);
    }

    private void onCredentialRetrieved(Credential credential) {
        // An empty account type marks a password credential, whose id and password can be used
        // directly.
        if (TextUtils.isEmpty(credential.getAccountType())) {
            mUsername = credential.getId();
            mPassword = credential.getPassword();

            mUsernameView.setText(mUsername);
            mPasswordView.setText(mPassword);

            // The flag is cleared before signing in, so a second retrieval does not log in again
            // by itself.
            if (mFromSplash) {
                mFromSplash = false;
                attemptLogin();
            }
        } else {
            // A credential with an account type has no password here. The hint picker is shown
            // instead, limited to the app's account type, and the chosen entry returns through
            // mStartReadForResult into this same method.
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(new CredentialPickerConfig.Builder()
                                                 .setShowCancelButton(true)
                                                 .build())
                    .setAccountTypes(getString(R.string.account_type))
                    .build();

            PendingIntent intentSender  = mCredentialsClient.getHintPickerIntent(hintRequest);
            IntentSenderRequest intentRequest = new IntentSenderRequest.Builder(intentSender).build();
            mStartReadForResult.launch(intentRequest);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks from being accepted, but tasks already queued still run.
        mTaskExecutor.shutdown();

        if (mAlert != null) {
            // Dismissed so that the dialog window does not outlive the activity.
            mAlert.dismiss();
            mAlert = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.demo_mode) {
            setupDemo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        if (mBiometricPrompt != null) {
            // Nulled so that useBiometrics can build a fresh prompt when the activity is shown
            // again.
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        super.onStop();
    }

    private void setupDemo() {
        StyledSnackbar.make(findViewById(R.id.root_coord), R.string.dialog_preparing_demo_title, Snackbar.LENGTH_LONG).show();

        // Stores a demo token in the same "username||password" encrypted form that LoginTask
        // saves, so the biometric path can later split it into two parts.
        Persistence.saveBiometricToken(EncryptionManager.encrypt("johndoe||demo1234")); //$NON-NLS-1$

        Demo.initPanel(getApplicationContext());

        App.sDemoMode = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showRecoveryDialog() {
        // A new view is inflated each time the dialog opens, so mUsernameViewAlt and mEmailView
        // always point at the dialog currently shown.
        View dgView = LayoutInflater.from(this).inflate(R.layout.dialog_reset_password_input, null);
        mUsernameViewAlt = dgView.findViewById(R.id.username_input_box);
        mEmailView = dgView.findViewById(R.id.email_input_box);

        String username = Persistence.getUsername();
        // The masked text is set before the watcher is added, so this setText does not change
        // mUsername.
        mUsernameViewAlt.setText(AccountUser.obscureUsername(username));
        mUsernameViewAlt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mUsername = mUsernameViewAlt.getText().toString();
                // an obscured username is shown, so use the stored one
                if (mUsername.contains("\u2022")) {
                    mUsername = Persistence.getUsername();
                }
                mResetButton.setEnabled(!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mEmail) && mEmail.contains("@") &&
                        mEmail.contains("."));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //left at intentional
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //left at intentional
            }
        });

        mEmailView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mEmail = mEmailView.getText().toString();
                mResetButton.setEnabled(!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mEmail) && mEmail.contains("@") &&
                        mEmail.contains("."));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //left at intentional
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //left at intentional
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_reset_password_title);
        builder.setView(dgView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.request_reset, (dialogInterface, i) -> {
            if (App.isConnected()) {
                // A tap while a request is still running is ignored. RecoveryTask clears
                // mRecoverTask when it finishes.
                if (mRecoverTask == null) {
                    mRecoverTask = new RecoveryTask();
                    mRecoverTask.execute(true);
                }
            } else {
                StyledSnackbar.make(mUsernameView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        });

        mAlert = builder.create();
        // The positive button only exists once the dialog is shown, so it is fetched and disabled
        // here. Refilling the email then fires the email watcher: after a failed request mEmail
        // still holds the old address and can re-enable the button, while after a success mEmail
        // is null and the field starts empty.
        mAlert.setOnShowListener(dialog -> {
            mResetButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mResetButton.setEnabled(false);

            mEmailView.setText(mEmail);

            Branding.getInstance().applyBranding(mAlert);
        });
        // Avoids showing a dialog for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        mAlert.show();
    }

    private void showUserNotSupported() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_user_type_not_supported_title);
        builder.setMessage(R.string.dlg_user_type_not_supported_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started. The result code is ignored: the next screen opens whether the save was accepted or
     * declined.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mStartSaveForResult = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        startActivity(mNextIntent);
        finish();
    });

    private final ActivityResultLauncher<IntentSenderRequest> mStartReadForResult = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        // Cancelling the picker, or a result with no data, leaves the fields as they are.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                String key = "com.google.android.gms.credentials.Credential";
                Credential credential = data.getParcelableExtra(key);
                onCredentialRetrieved(credential);
            }
        }
    });

    private void useBiometrics() {
        // Prevents a second prompt while one is still showing. The callbacks below reset the field
        // when authentication ends.
        if (mBiometricPrompt != null) {
            return;
        }

        Executor executor = ContextCompat.getMainExecutor(this);
        mBiometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors, including the negative "use credentials" button, only clear the prompt,
                // so the biometric button can open a new one.
                mBiometricPrompt = null;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                mBiometricPrompt = null;

                // The decrypted token is expected to be "username||password". An empty token means
                // there is nothing usable, so sign-in falls back to the credentials API.
                String token = EncryptionManager.decrypt(Persistence.getBiometricToken());
                if (TextUtils.isEmpty(token)) {
                    useCredentials();
                    return;
                }

                // The separator is passed as a regex. For example "ann||pw" splits into ["ann",
                // "pw"], while a value such as "a||b||c" gives three parts and falls back to the
                // credentials API.
                String[] split = TextUtils.split(token, "\\|\\|");
                if (split.length != 2) {
                    useCredentials();
                    return;
                }

                // The password field is cleared, and the empty field later tells onProgressUpdate
                // that a failed login came from the biometric token.
                mPasswordView.setText(null);
                mUsername = split[0];
                mPassword = split[1];

                if (App.isConnected()) {
                    mLoginTask = new LoginTask(mTaskExecutor);
                    mLoginTask.execute(true);
                } else {
                    // notify the user there is no internet
                    StyledSnackbar.make(mUsernameView, R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        boolean isReLogin = getIntent().getBooleanExtra("reLogin", false);

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .setConfirmationRequired(isReLogin)
                .build();

        mBiometricPrompt.authenticate(promptInfo);
    }

    private void useCredentials() {
        // Asks for saved password credentials for the app's account type. A success goes to
        // onCredentialRetrieved.
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes(getString(R.string.account_type))
                .build();

        mCredentialsClient.request(request).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onCredentialRetrieved(task.getResult().getCredential());
            } else {
                Exception e = task.getException();
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException apiException = (ResolvableApiException) e;

                    // Only RESOLUTION_REQUIRED opens the picker. Other failures leave the sign-in
                    // fields for manual entry.
                    if (apiException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        PendingIntent intentSender = apiException.getResolution();
                        IntentSenderRequest intentRequest = new IntentSenderRequest.Builder(intentSender).build();
                        mStartReadForResult.launch(intentRequest);
                    }
                }
            }
        });
    }

    private final class UpdateBrandingImage
            extends AsyncTask<Void, Void, CacheableBitmapDrawable> {
        public UpdateBrandingImage() {
            super(mTaskExecutor);
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(Void... params) {
            // Reads the logo from the in-memory bitmap cache under the "dealer_logo" key. A miss
            // returns null.
            return App.sBitmapLruCache.get("dealer_logo");
        }

        @Override
        protected void onCanceled(CacheableBitmapDrawable result) {
            // Skips view updates once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            mDealerLogo.setImageDrawable(null);

            // When no cached logo exists, the bundled horizontal logo is shown.
            if (result == null) {
                mDealerLogo.setImageResource(R.drawable.logo_horizontal);
            } else {
                mDealerLogo.setImageDrawable(result);
            }
        }

        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            // Completion and cancellation share one path, so the logo view is set either way.
            onCanceled(result);
        }
    }

    private class RecoveryTask
            extends AsyncTask<Void, Void, Boolean> {
        private Snackbar mSnackbar;

        RecoveryTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns true only when the response parses as JSON with a "result" object whose
            // "valid" field is true. An empty response, a missing object or a JSONException all
            // return false.
            String result = AlulaRequest.requestPasswordRecovery(mUsername, mEmail);
            if (TextUtils.isEmpty(result)) {
                return false;
            }

            boolean valid;
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject resultObj = jsonObject.optJSONObject("result"); //$NON-NLS-1$

                if (resultObj == null) {
                    return false;
                }

                valid = resultObj.optBoolean("valid"); //$NON-NLS-1$
            } catch (JSONException e) {
                e.printStackTrace();
                valid = false;
            }
            return valid;
        }

        @Override
        protected void onCanceled() {
            // Shared cleanup for cancellation and completion. It dismisses the progress snackbar
            // and clears mRecoverTask so that another request can start.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            mRecoverTask = null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clears the "requesting" snackbar before the outcome snackbar is assigned to the same
            // field.
            onCanceled();

            if (success) {
                mSnackbar = StyledSnackbar.make(mUsernameView, R.string.request_reset_success, Snackbar.LENGTH_LONG);
                // Clearing the email means the next recovery dialog opens with an empty email
                // field.
                mEmail = null;
            } else {
                mSnackbar = StyledSnackbar.make(mUsernameView, R.string.request_reset_fail, Snackbar.LENGTH_INDEFINITE);
                // The failure message stays until dismissed, and Retry reopens the dialog with the
                // email kept in mEmail.
                mSnackbar.setAction(R.string.retry, view -> showRecoveryDialog());
            }

            mSnackbar.show();
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mUsernameView, R.string.requesting_reset, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    private class LoginTask
            extends AsyncTask<Void, Integer, Boolean> {

        private Snackbar mSnackbar;

        //region Constructor
        public LoginTask(ThreadPoolExecutor executor) {
            super(executor);
        }
        //endregion

        //region Misc Methods
        @Override
        protected Boolean doInBackground(Void... params) {
            // Progress codes carry failures to the main thread: 1 means offline, 2 means an empty
            // login response, 3 means a user type that is not allowed, and 4 means no parent id or
            // any exception.
            if (!App.isConnected()) {
                publishProgress(1);
                return false;
            }

            // Stored credentials are cleared before the attempt, so a failed login leaves none
            // behind.
            Persistence.clearCredentials();
            // Built before the request so that code 2 can delete this exact credential from the
            // credential store.
            mCredential = new Credential.Builder(mUsername).setPassword(mPassword).build();

            String result = AlulaRequest.login(mUsername, mPassword);
            if (TextUtils.isEmpty(result)) {
                publishProgress(2);
                return false;
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                Token token = SharedHttpClient.getInstance().getToken();
                // The parsed token is applied to the shared HTTP client and cached before getSelf
                // is called.
                token.processJSONObject(jsonObject);
                token.saveToCache();

                // The username is saved now, before the profile is handled. onPreExecute of the
                // next login compares against this value.
                Persistence.saveUsername(mUsername);

                result = AlulaRequest.getSelf();
                AlulaResponse.handleSelf(result, mUsername);

                SystemClock.sleep(500);

                AccountUser accountUser = AccountUser.getSelf();

                // An account without a parent id ends with code 4, the same as an unexpected
                // error.
                if ((TextUtils.isEmpty(accountUser.getParentId()))) {
                    publishProgress(4);
                    return false;
                } else if (!accountUser.isAllowedType()) {
                    Intent intent = new Intent("ACTION_LOGIN_NEEDED");
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
                    publishProgress(3);
                    return false;
                }

                // remove users that were not this user
                getContentResolver().delete(UsersTable.CONTENT_URI, "api_id != ?", new String[] {accountUser.getApiUserId()});

                NotificationUtils.deleteChannelsAndGroups();
                NotificationUtils.createGroups();

                // The username and password are joined with "||" and encrypted. useBiometrics
                // later decrypts the value and splits it on that separator.
                String encryptedToken = mUsername + "||" + mPassword; //$NON-NLS-1$
                String passwordHash = EncryptionManager.encrypt(encryptedToken);
                Persistence.saveBiometricToken(passwordHash);
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(4);
                return false;
            }

            return true;
        }

        @Override
        protected void onCanceled() {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            mLoginTask = null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismisses the progress snackbar and clears mLoginTask first. Failures were already
            // reported through onProgressUpdate, so nothing more happens for them here.
            onCanceled();

            if (success) {
                Persistence.saveBackgroundTime(Persistence.TWO_WEEKS);

                // The EULA screen comes first until the EULA has been accepted; after that, the
                // main screen.
                if (!Persistence.getEulaAccepted()) {
                    mNextIntent = new Intent(LoginActivity.this, EulaActivity.class);
                } else {
                    mNextIntent = new Intent(LoginActivity.this, MainActivity.class);
                }

                // attempt to save the username and password with Google autofill
                maybeSaveCreds();
            }
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mUsernameView, R.string.prog_dialog_sign_in_title, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();

            // If the username differs from the stored one (ignoring case), the previous user's
            // biometric token is removed before the attempt.
            if (!mUsername.equalsIgnoreCase(Persistence.getUsername())) {
                deleteBiometricToken();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1: {
                    StyledSnackbar.make(mUsernameView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    break;
                }

                case 2: {
                    StyledSnackbar.make(mUsernameView, R.string.error_incorrect_login, Snackbar.LENGTH_LONG).show();
                    if (mCredential != null) {
                        mCredentialsClient.delete(mCredential);
                    } // end if

                    // attemptLogin never runs with an empty password, and the biometric path
                    // clears the field. So an empty field here means the stored biometric token
                    // failed and is deleted.
                    if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
                        deleteBiometricToken();
                    }
                    break;
                }

                case 3: {
                    showUserNotSupported();
                    break;
                }

                case 4: {
                    StyledSnackbar.make(mUsernameView, R.string.login_failed_unknown, Snackbar.LENGTH_LONG).show();
                    break;
                }
            }
        }
        //endregion
    }
}
