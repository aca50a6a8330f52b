/*
 * Collects a new user's name, email, username and password, checks them, and creates the user
 * either locally in demo mode or through a remote request run on a single-thread executor. The
 * text watchers copy trimmed field text into the m* string fields, and maybeEnableAdd enables the
 * add button only when all five values are non-empty and mIsUserNameValid is set. That flag is set
 * only after an availability check, which uses the local users table in demo mode and
 * CheckAvailableTask online, and any username edit clears it again. On submit, addUser runs the
 * validators, picks mUType from the account-user checkbox and hands off to AddUserTask, whose
 * background makeApiCall stores the server's reply as a row in the local users table.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.AccountUserAccessWorker;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NewUserFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "NewUserFragment";
    /**
     * Holds 67 characters (26 lower case, 26 upper case, 10 digits and five symbols), which
     * matches the factor of 67 that generateRandomUsername applies to Math.random().
     */
    private static final String USERNAME_CHARSET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_#@";
    /**
     * Requires at least two characters: the first from the listed class and the rest any
     * non-whitespace. For example "a" fails, "ab" passes and "a b" fails on the space.
     */
    private static final Pattern sRegex = Pattern.compile("^[a-zA-Z\\d.\\-_#@][^\\s]+$");
    /**
     * Both background tasks are given this executor, so they run one at a time; onDestroyView
     * shuts it down.
     */
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    CheckBox mAccountUserAuth;
    Button mAddUser;
    /**
     * Starts as a random UUID, which demo mode stores as the row's api_id; makeApiCall replaces it
     * with the id the server returns.
     */
    String mAssignedId = UUID.randomUUID().toString();
    RadioGroup mAssignDevices;
    RadioButton mAutoAssign;
    String mEmail;
    CustomEditText mEmailBox;
    TextInputLayout mEmailWrapper;
    String mFirstName;
    TextInputLayout mFirstNameWrapper;
    InputMethodManager mImm;
    /**
     * True only after an availability check succeeded for the current username; the username
     * watcher resets it on every edit.
     */
    boolean mIsUserNameValid;
    String mLastName;
    TextInputLayout mLastNameWrapper;
    private RadioButton mManualAssign;
    String mPassword;
    CustomEditText mPasswordBox;
    TextInputLayout mPasswordWrapper;
    ContentResolver mResolver;
    /**
     * Sent as uType; addUser sets it to 96 when the account-user checkbox is ticked and to 64
     * otherwise.
     */
    int mUType = 64;
    String mUsername;
    CustomEditText mUsernameBox;
    TextInputLayout mUsernameWrapper;

    /**
     * Runs on AddUserTask's background thread, posts the form values and, when the reply has a
     * "data" object, inserts a matching row into the local users table. It returns false for an
     * empty reply, for a reply without "data", or for any exception such as unparseable JSON,
     * which is only printed.
     */
    boolean makeApiCall() {
        JSONObject params = new JSONObject();
        try {
            params.put("username", this.mUsername);
            params.put("password", this.mPassword);
            params.put("email", this.mEmail);
            params.put("nameFirst", this.mFirstName);
            params.put("nameLast", this.mLastName);
            params.put("uType", this.mUType);
            String response = AlulaRequest.addNewUser(params);
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data != null) {
                // Store the new user locally under the id assigned by the server
                this.mAssignedId = data.optString("id");
                JSONObject userAttributes = data.optJSONObject("attributes");
                String parentId = userAttributes.optString("parentId");
                ContentValues values = new ContentValues();
                values.put("api_id", this.mAssignedId);
                values.put("user", this.mUsername);
                values.put("email", this.mEmail);
                values.put("first_name", this.mFirstName);
                values.put("last_name", this.mLastName);
                // Falls back to 64 when the reply's attributes carry no uType.
                values.put("user_type", Integer.valueOf(userAttributes.optInt("uType", 64)));
                values.put("user_type_alt", userAttributes.optString("userType"));
                values.put("parent_id", parentId);
                this.mResolver.insert(UsersTable.CONTENT_URI, values);
                // Queues the access worker for the new id only when the account-user box and
                // auto-assign are both checked, and never when this instance is a
                // HybridUserFragment.
                if (!(this instanceof HybridUserFragment) && this.mAccountUserAuth.isChecked() && this.mAutoAssign.isChecked()) {
                    AccountUserAccessWorker.enqueueWork(this.mAssignedId);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends one random character per pass until 16 are collected. Math.random() is below 1, so
     * the index runs from 0 to 66 and covers every charset position.
     */
    String generateRandomUsername() {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < 16) {
            builder.append(USERNAME_CHARSET.charAt((int) (Math.random() * 67.0d)));
        }
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.validate_username) {
            checkIfUserNameExists();
        } else if (i == R.id.suggest) {
            this.mPasswordBox.setText(PasswordGenerator.generate());
        } else if (i == R.id.contact_cancel) {
            getActivity().finish();
        } else if (i == R.id.add_user) {
            // The keyboard is hidden using the first-name field's window token before validation
            // and submission begin.
            this.mImm.hideSoftInputFromWindow(this.mFirstNameWrapper.getWindowToken(), 0);
            addUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interactive_user, container, false);
    }

    @Override
    public void onDestroyView() {
        // ThreadPoolExecutor.shutdown refuses new tasks but lets tasks already submitted run to
        // completion.
        this.mTaskExecutor.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.mResolver = getActivity().getContentResolver();
        this.mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.mFirstNameWrapper = view.findViewById(R.id.first_name_wrapper);
        this.mLastNameWrapper = view.findViewById(R.id.last_name_wrapper);
        ((CustomEditText) view.findViewById(R.id.first_name)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher except the username one stores the trimmed text and re-evaluates
                // the add button.
                mFirstName = s.toString().trim();
                maybeEnableAdd();
            }
        });
        ((CustomEditText) view.findViewById(R.id.last_name)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLastName = s.toString().trim();
                maybeEnableAdd();
            }
        });
        view.findViewById(R.id.contact_cancel).setOnClickListener(this);
        this.mAddUser = view.findViewById(R.id.add_user);
        this.mAddUser.setOnClickListener(this);
        this.mEmailWrapper = view.findViewById(R.id.email_wrapper);
        this.mUsernameWrapper = view.findViewById(R.id.username_wrapper);
        this.mPasswordWrapper = view.findViewById(R.id.password_wrapper);
        this.mEmailBox = view.findViewById(R.id.email);
        this.mEmailBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEmail = s.toString().trim();
                maybeEnableAdd();
            }
        });
        Button validate = view.findViewById(R.id.validate_username);
        // Stays disabled until the username watcher sees non-empty trimmed text, so an empty name
        // can't be sent for checking.
        validate.setEnabled(false);
        validate.setOnClickListener(this);
        this.mUsernameBox = view.findViewById(R.id.username);
        this.mUsernameBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mUsername = s.toString().trim();
                validate.setEnabled(!TextUtils.isEmpty(mUsername));
                mUsernameWrapper.setError(null);
                // Any edit discards an earlier availability result and disables add, so the user
                // must check the new name again before submitting.
                mIsUserNameValid = false;
                mAddUser.setEnabled(false);
            }
        });
        this.mPasswordBox = view.findViewById(R.id.password);
        this.mPasswordBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPassword = s.toString().trim();
                maybeEnableAdd();
            }
        });
        view.findViewById(R.id.suggest).setOnClickListener(this);
        this.mAccountUserAuth = view.findViewById(R.id.account_user_auth);
        this.mAssignDevices = view.findViewById(R.id.assign_devices);
        this.mAutoAssign = this.mAssignDevices.findViewById(R.id.auto_assign);
        this.mManualAssign = this.mAssignDevices.findViewById(R.id.manual_assign);
        this.mAccountUserAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The device-assignment choices are usable only while the account-user box is
                // checked; their state before the first toggle comes from the layout.
                mAutoAssign.setEnabled(isChecked);
                mManualAssign.setEnabled(isChecked);
            }
        });
    }

    /**
     * Looks up the signed-in account's email in the local users table by its api id; returns null
     * when the cursor is null or no row matches.
     */
    String getMyEmail() {
        String email = null;
        Cursor cursor = this.mResolver.query(UsersTable.CONTENT_URI, new String[]{"email"}, "api_id = ?", new String[]{AccountUser.getSelf().getApiUserId()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
            }
            cursor.close();
        }
        return email;
    }

    void addUser() {
        // The validators run in this order and stop at the first failure, so only that field shows
        // an error and takes focus.
        if (validateUsername() && validateEmail() && validatePassword() && validateFirstName() && validateLastName()) {
            if (this.mAccountUserAuth.isChecked()) {
                this.mUType = 96;
            } else {
                this.mUType = 64;
            }
            // Demo mode writes the row straight to the local table with the pre-generated id and a
            // fixed parent_id, then closes the screen without any network call.
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("api_id", this.mAssignedId);
                values.put("user", this.mUsername);
                values.put("email", this.mEmail);
                values.put("first_name", this.mFirstName);
                values.put("last_name", this.mLastName);
                values.put("user_type", this.mUType);
                if (this.mAccountUserAuth.isChecked()) {
                    values.put("user_type_alt", "user");
                } else {
                    values.put("user_type_alt", "subUser");
                }
                values.put("parent_id", "90befa28-ebb2-43d2-ac1e-a0b328efd857");
                this.mResolver.insert(UsersTable.CONTENT_URI, values);
                getActivity().finish();
            } else if (App.isConnected()) {
                new AddUserTask().execute(true);
                // Add is disabled while the request runs; AddUserTask re-enables it on failure and
                // finishes the activity on success.
                this.mAddUser.setEnabled(false);
            } else {
                StyledSnackbar.make(this.mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    void maybeEnableAdd() {
        // For example, when all five fields are filled but the username has not yet been checked,
        // the button stays disabled.
        this.mAddUser.setEnabled(!TextUtils.isEmpty(this.mUsername) && !TextUtils.isEmpty(this.mPassword) && !TextUtils.isEmpty(this.mEmail) && !TextUtils.isEmpty(this.mFirstName) && !TextUtils.isEmpty(this.mLastName) && this.mIsUserNameValid);
    }

    private final class CheckAvailableTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The username is captured when the task is built, so a reply for a name the user has
         * since edited can be recognized and dropped.
         */
        private final String mCheckedName = mUsername;

        public CheckAvailableTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... options) {
            // The name is sent in lower case.
            return AlulaRequest.doesUsernameExist(this.mCheckedName.toLowerCase());
        }

        @Override
        protected void onPostExecute(Boolean exists) {
            // The result is ignored if the field changed during the request; the watcher has
            // already reset the flag for the new text.
            if (!this.mCheckedName.equals(mUsername)) {
                return;
            }
            // A taken name puts an error on the username field and focuses it; a free name
            // announces availability and rechecks the add button.
            mIsUserNameValid = !exists;
            if (exists) {
                mUsernameWrapper.setError(getString(R.string.error_not_available));
                mUsernameWrapper.requestFocus();
                return;
            }
            StyledSnackbar.make(mFirstNameWrapper, R.string.toast_username_available, Snackbar.LENGTH_LONG).show();
            maybeEnableAdd();
        }
    }

    final class AddUserTask extends AsyncTask<Void, Void, Boolean> {
        private Snackbar mSnackbar;

        public AddUserTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return makeApiCall();
        }

        @Override
        protected void onCanceled(Boolean success) {
            // Dismisses the progress snackbar if one is showing; onPostExecute calls this method
            // for the same cleanup.
            if (this.mSnackbar != null) {
                this.mSnackbar.dismiss();
                this.mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onCanceled(success);
            if (success) {
                getActivity().finish();
                return;
            }
            // Re-enabled here because addUser disabled it when it started this task.
            mAddUser.setEnabled(true);
            StyledSnackbar.make(mFirstNameWrapper, R.string.toast_user_not_added, Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            // The snackbar stays until onCanceled dismisses it.
            this.mSnackbar = StyledSnackbar.make(mFirstNameWrapper, getString(R.string.dialog_adding_new_user), Snackbar.LENGTH_INDEFINITE);
            this.mSnackbar.show();
        }
    }

    private void checkIfUserNameExists() {
        // Does nothing for an empty username or for one already confirmed available.
        if (!TextUtils.isEmpty(this.mUsername) && !this.mIsUserNameValid) {
            boolean exists = false;
            if (App.sDemoMode) {
                // In demo mode, the local rows whose user column equals the typed name are
                // counted, and any match marks the name as taken.
                Cursor cursor = this.mResolver.query(UsersTable.CONTENT_URI, new String[]{"user"}, "user = ?", new String[]{this.mUsername}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        exists = true;
                    }
                    cursor.close();
                }
                if (exists) {
                    this.mUsernameWrapper.setError(getString(R.string.error_not_available));
                    this.mUsernameWrapper.requestFocus();
                    return;
                }
                StyledSnackbar.make(this.mFirstNameWrapper, R.string.toast_username_available, Snackbar.LENGTH_LONG).show();
                this.mIsUserNameValid = true;
                maybeEnableAdd();
            } else if (App.isConnected()) {
                // Online, the required, character and pattern rules must pass before the remote
                // check starts.
                if (validateUsername()) {
                    new CheckAvailableTask().execute(true);
                }
            } else {
                StyledSnackbar.make(this.mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    boolean validateCharacters(TextInputLayout input, String value) {
        // Passes when removing every double quote, <, > and ^ leaves the string unchanged: "a<b"
        // becomes "ab", which differs, so it fails. Empty input passes here and is left to
        // validateNonNull.
        if (TextUtils.isEmpty(value) || value.replace("\"", "").replace("<", "").replace(">", "").replace("^", "").equals(value)) {
            input.setError(null);
            return true;
        }
        input.setError(getString(R.string.error_illegal_characters));
        input.requestFocus();
        return false;
    }

    boolean validateFirstName() {
        if (!validateNonNull(this.mFirstNameWrapper, this.mFirstName) || !validateCharacters(this.mFirstNameWrapper, this.mFirstName)) {
            return false;
        }
        return true;
    }

    boolean validateLastName() {
        if (!validateNonNull(this.mLastNameWrapper, this.mLastName) || !validateCharacters(this.mLastNameWrapper, this.mLastName)) {
            return false;
        }
        return true;
    }

    boolean validateUsername() {
        // A name already confirmed available skips the format checks.
        if (this.mIsUserNameValid) {
            return true;
        }
        if (!validateNonNull(this.mUsernameWrapper, this.mUsername) || !validateCharacters(this.mUsernameWrapper, this.mUsername) || !validateWithRegex()) {
            return false;
        }
        return true;
    }

    boolean validatePassword() {
        if (!validateNonNull(this.mPasswordWrapper, this.mPassword) || !validateCharacters(this.mPasswordWrapper, this.mPassword) || !validatePasswordLength()) {
            return false;
        }
        return true;
    }

    private boolean validatePasswordLength() {
        // Counts the trimmed password, so "abc12" (5 characters) fails and "abc123" passes.
        if (this.mPassword.length() >= 6) {
            this.mPasswordWrapper.setError(null);
            return true;
        }
        this.mPasswordWrapper.setError(getString(R.string.error_too_short));
        this.mPasswordWrapper.requestFocus();
        return false;
    }

    boolean validateEmail() {
        if (!validateNonNull(this.mEmailWrapper, this.mEmail) || !validateCharacters(this.mEmailWrapper, this.mEmail) || !validateEmailFormat()) {
            return false;
        }
        return true;
    }

    private boolean validateEmailFormat() {
        if (this.mEmail.contains("@") && this.mEmail.contains(".")) {
            this.mEmailWrapper.setError(null);
            return true;
        }
        this.mEmailWrapper.setError(getString(R.string.error_field_invalid));
        this.mEmailWrapper.requestFocus();
        return false;
    }

    boolean validateNonNull(TextInputLayout input, String value) {
        // Whitespace-only values count as empty, and the trimmed values stored by the watchers
        // already reduce them to empty strings.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
            input.setError(getString(R.string.error_field_required));
            input.requestFocus();
            return false;
        }
        input.setError(null);
        return true;
    }

    private boolean validateWithRegex() {
        // matches() must cover the whole username, so a space anywhere makes it fail.
        if (sRegex.matcher(this.mUsername).matches()) {
            this.mUsernameWrapper.setError(null);
            return true;
        }
        this.mUsernameWrapper.setError(getString(R.string.error_illegal_characters));
        this.mUsernameWrapper.requestFocus();
        return false;
    }
}
