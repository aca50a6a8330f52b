/*
 * Adds a user to the account and, when a device id has been set before the view is created, grants
 * that user access to the device. onViewCreated works out the device type. For Helix-family
 * devices it loads the maximum PIN length, the existing user numbers and the decrypted PINs, and
 * the radio group then switches between a remote user and a keypad-only user, changing mUType and
 * which credential fields show. Every PIN edit clears mIsPinValid and disables Add. The Validate
 * button checks the length and then checks availability, either against the cached PINs in demo
 * mode or on the server through ValidatePinTask; afterwards maybeEnableAdd recomputes whether Add
 * is enabled. addUser writes rows straight into the content provider in demo mode, or starts
 * AddUserTask. makeApiCall either creates a PIN-only user, or creates the user through the base
 * call and then grants device access and sets the Helix PIN.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.AccountUserAccessWorker;

import java.util.HashSet;
import java.util.UUID;

/**
 * Screen for adding a user, optionally tied to one device. For Helix-family devices a radio group
 * chooses between a remote user and a keypad-only user, and a PIN box appears; a PIN that is
 * required or entered must pass validation before Add is enabled.
 */
public class HybridUserFragment extends NewUserFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Decrypted PINs of the Helix users already on the device, filled in onViewCreated. Only
     * demo-mode validation reads them, and it rejects a new PIN that starts with any of them.
     */
    private final HashSet<String> mPins = new HashSet<>();

    private TextView mDescription;
    /**
     * True while the keypad-only radio is checked. It sends makeApiCall down the PIN-only request
     * path and makes maybeEnableAdd use the names-plus-PIN rule.
     */
    private boolean mKeypadOnly;
    private View mUsernameRow;
    private View mPasswordRow;
    private TextInputLayout mPinBoxWrapper;
    private String mDeviceId;
    /**
     * Set only by a validation result and cleared on every PIN edit, so a changed PIN has to be
     * validated again before it counts.
     */
    private boolean mIsPinValid;
    private String mPin;
    private DeviceType mDeviceType;
    /**
     * One more than the highest user_number on the device, or 0 when it has none. For example,
     * existing numbers 0 and 3 give 4. It is written only into the demo-mode Helix row.
     */
    private int mNextUserNumber;
    /**
     * Upper bound for PIN length. onClick fixes the lower bound at 4.
     */
    private int mMaxCodeLength;

    public HybridUserFragment() {
        // Kept when the device has no Helix row holding a max_code_length.
        mMaxCodeLength = 4;
    }

    @Override
    void addUser() {
        // The && chain short-circuits, so once one validator fails the later ones are not run.
        if (this.validatePin() && this.validateUsername() && this.validateEmail() && this.validatePassword() && this.validateFirstName() && this.validateLastName()) {
            if (mAccountUserAuth.isChecked()) {
                // A checked account-user box replaces whatever type the radio group chose.
                mUType = 96;
            }
            // Demo mode writes the rows directly into the provider instead of calling the service,
            // then closes the activity.
            if (App.sDemoMode) {
                ContentValues values = new ContentValues();
                values.put("api_id", mAssignedId);
                values.put("user", mUsername);
                values.put("email", mEmail);
                values.put("first_name", mFirstName);
                values.put("last_name", mLastName);
                values.put("user_type", mUType);
                if (mAccountUserAuth.isChecked()) {
                    values.put("user_type_alt", "user");
                } else {
                    values.put("user_type_alt", "subUser");
                }
                // Every demo user gets the same fixed parent_id.
                values.put("parent_id", "90befa28-ebb2-43d2-ac1e-a0b328efd857");
                mResolver.insert(UsersTable.CONTENT_URI, values);
                // The device link row is written only when a device was given.
                if (!TextUtils.isEmpty(mDeviceId)) {
                    values.clear();
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("device_id_fkey", mDeviceId);
                    values.put("user_id_fkey", mAssignedId);
                    mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                    // Helix-family devices also get a Helix user row with no fob (-1), all five
                    // arm levels allowed, and the next free user number.
                    if (DeviceType.isHelixFamily(mDeviceType)) {
                        values.clear();
                        values.put("_id", UUID.randomUUID().toString());
                        values.put("device_id_fkey", mDeviceId);
                        values.put("api_user_id", mAssignedId);
                        values.put("first_name", mFirstName);
                        values.put("last_name", mLastName);
                        values.put("username", mUsername);
                        values.put("user_number", mNextUserNumber);
                        values.put("fob_id_fkey", -1);
                        values.put("can_arm_level_1", true);
                        values.put("can_arm_level_2", true);
                        values.put("can_arm_level_3", true);
                        values.put("can_arm_level_4", true);
                        values.put("can_arm_level_5", true);
                        // The PIN is stored encrypted, and only after it passed validation.
                        // onViewCreated decrypts it into mPins, so a later demo add will reject it
                        // or any PIN that starts with it.
                        if (mIsPinValid) {
                            values.put("pin", EncryptionManager.encrypt(mPin));
                        }
                        mResolver.insert(HelixUsersTable.CONTENT_URI, values);
                    }
                }
                getActivity().finish();
            } else if (App.isConnected()) {
                new AddUserTask().execute(true);
                // Add stays disabled while the task runs, so a second tap cannot start another
                // one.
                mAddUser.setEnabled(false);
            } else {
                StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * No device means no PIN is required, and keypad-only mode always requires one. Simon and BAT
     * connect devices require one unless their sub-panel is a key switch. Every other device type,
     * including the other Helix-family types, leaves the PIN optional.
     */
    private boolean isPinRequired() {
        if (TextUtils.isEmpty(mDeviceId)) {
            return false;
        }
        if (mKeypadOnly) {
            return true;
        }
        if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) {
            return !SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(mDeviceId));
        }
        return false;
    }

    /**
     * A validated PIN passes. Otherwise the check depends on isPinRequired. When a PIN is
     * required, validateNonNull on the PIN box decides. When it is not required, the check passes,
     * and a PIN that was typed but never validated is simply not applied later, because both the
     * insert and the PIN change depend on mIsPinValid.
     */
    private boolean validatePin() {
        if (mIsPinValid) {
            return true;
        }
        if (isPinRequired()) {
            return validateNonNull(mPinBoxWrapper, mPin);
        }
        return true;
    }

    @Override
    boolean makeApiCall() {
        // Keypad-only users skip the account-creation path and are created with a single PIN-only
        // request for the device.
        if (mKeypadOnly) {
            final String requestId = AlulaRequest.createPinOnlyUser(mFirstName, mLastName, mDeviceId, mPin);
            return AlulaResponse.handlePinOnlyUser(mResolver, mDeviceId, requestId);
        }
        if (super.makeApiCall()) {
            if (TextUtils.isEmpty(mDeviceId)) {
                // Without a system to grant, the access worker is how an account user gets them all.
                if (mAccountUserAuth.isChecked() && mAutoAssign.isChecked()) {
                    AccountUserAccessWorker.enqueueWork(mAssignedId);
                }
                return true;
            }
            // The local device-user row is keyed by the grant's request id rather than by a random
            // UUID.
            final String requestId = AlulaRequest.grantUserAccess(mDeviceId, mAssignedId);
            ContentValues values = new ContentValues();
            values.put("_id", requestId);
            values.put("device_id_fkey", mDeviceId);
            values.put("user_id_fkey", mAssignedId);
            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
            SystemClock.sleep(250L);
            if (mAccountUserAuth.isChecked() && mAutoAssign.isChecked()) {
                AccountUserAccessWorker.enqueueWork(mAssignedId);
            }
            // Fetches the Helix user created by the grant, stores it through handleHelixUsers, and
            // then looks up its local _id by device and api user id, because the PIN change is
            // addressed by that id.
            if (DeviceType.isHelixFamily(mDeviceType)) {
                final String helixUserId = AlulaRequest.getHelixUser(mDeviceId, mAssignedId);
                AlulaResponse.handleHelixUsers(mResolver, mDeviceId, helixUserId, false);
                final Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"_id"},
                        "device_id_fkey = ? AND api_user_id = ?",
                        new String[]{mDeviceId, mAssignedId},
                        null, null);
                String id = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    }
                    cursor.close();
                }
                if (mIsPinValid) {
                    // With a validated PIN, the call fails if the Helix row was not found or the
                    // PIN change fails. Without one, the grant alone counts as success.
                    return !TextUtils.isEmpty(id) && AlulaRequest.changeHelixUserPIN(id, mPin);
                }
            }
            return true;
        }
        // Base user creation failed, so no access is granted.
        return false;
    }

    @Override
    void maybeEnableAdd() {
        // Keypad-only mode needs both names and a non-empty, validated PIN. With no device, the
        // base rule applies unchanged. Otherwise the base rule applies only when the PIN state is
        // acceptable: an empty PIN is acceptable when not required, and a non-empty PIN only once
        // validated. For example, an optional PIN "12" that was typed but not validated keeps Add
        // disabled until it is validated or cleared.
        if (mKeypadOnly) {
            mAddUser.setEnabled(!TextUtils.isEmpty(mFirstName) && !TextUtils.isEmpty(mLastName)
                    && !TextUtils.isEmpty(mPin) && mIsPinValid);
        } else if (TextUtils.isEmpty(mDeviceId)) {
            super.maybeEnableAdd();
        } else if (isPinRequired() && mIsPinValid) {
            super.maybeEnableAdd();
        } else if (TextUtils.isEmpty(mPin) ? !isPinRequired() : mIsPinValid) {
            super.maybeEnableAdd();
        } else {
            mAddUser.setEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching to remote clears the username, password and email that keypad-only mode
        // generated, so the user must enter real ones. Because mKeypadOnly is already false,
        // isPinRequired here reflects the device alone.
        if (checkedId == R.id.remote_user) {
            mKeypadOnly = false;
            mUType = 64; // Remote user
            mDescription.setText(R.string.remote_user_description);
            mUsernameBox.setText(null);
            mPasswordBox.setText(null);
            mEmailBox.setText(null);
            mUsernameRow.setVisibility(View.VISIBLE);
            mPasswordRow.setVisibility(View.VISIBLE);
            mEmailWrapper.setVisibility(View.VISIBLE);
            mAccountUserAuth.setVisibility(View.VISIBLE);
            mAssignDevices.setVisibility(View.VISIBLE);
            if (isPinRequired()) {
                mPinBoxWrapper.setHint(R.string.pin_required);
            } else {
                mPinBoxWrapper.setHint(R.string.pin_optional);
            }
        } else {
            // Keypad-only hides the credential fields and fills them with the user's own email, a
            // generated password and a random username. It also marks the username valid, so a
            // user can be added without typing credentials, and the PIN becomes required.
            mKeypadOnly = true;
            mUType = 320; // Keypad-only user
            mDescription.setText(R.string.keypad_only_description);
            mUsernameRow.setVisibility(View.GONE);
            mPasswordRow.setVisibility(View.GONE);
            mEmailWrapper.setVisibility(View.GONE);
            mAccountUserAuth.setVisibility(View.GONE);
            mAssignDevices.setVisibility(View.GONE);
            mEmailBox.setText(getMyEmail());
            mPasswordBox.setText(PasswordGenerator.generate());
            mUsernameBox.setText(generateRandomUsername());
            mIsUserNameValid = true;
            mPinBoxWrapper.setHint(R.string.pin_required);
            this.maybeEnableAdd();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.validate_pin) {
            // A non-empty PIN must be between 4 and mMaxCodeLength characters long. For example,
            // with a maximum of 6, "123" fails and "12345" passes. When the maximum is 4, a
            // dedicated message is used.
            if (!TextUtils.isEmpty(mPin) && (mPin.length() < 4 || mPin.length() > this.mMaxCodeLength)) {
                String error;
                if (this.mMaxCodeLength == 4) {
                    error = this.getString(R.string.error_pin_length_4);
                } else {
                    error = this.getString(R.string.error_pin_length, this.mMaxCodeLength);
                }
                this.mPinBoxWrapper.setError(error);
                this.mPinBoxWrapper.requestFocus();
                return;
            }
            // Demo mode rejects a PIN that starts with any existing PIN. If "1234" exists,
            // "123456" is refused but "1235" is accepted.
            if (App.sDemoMode) {
                this.mIsPinValid = true;
                for (String pin : this.mPins) {
                    if (mPin.startsWith(pin)) {
                        this.mIsPinValid = false;
                        break;
                    }
                }
                if (this.mIsPinValid) {
                    StyledSnackbar.make(this.mFirstNameWrapper, R.string.toast_pin_valid, Snackbar.LENGTH_LONG).show();
                } else {
                    String error = this.getString(R.string.error_pin_not_available);
                    this.mPinBoxWrapper.setError(error);
                    this.mPinBoxWrapper.requestFocus();
                }
                // Validity just changed, so the Add state is recomputed.
                this.maybeEnableAdd();
            } else if (App.isConnected()) {
                // The server check runs asynchronously, and ValidatePinTask reports the result.
                new ValidatePinTask().execute(true);
            } else {
                StyledSnackbar.make(this.mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hybrid_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDescription = view.findViewById(R.id.description);
        RadioGroup radios = view.findViewById(R.id.radios);
        radios.setOnCheckedChangeListener(this);
        mUsernameRow = view.findViewById(R.id.username_row);
        mPasswordRow = view.findViewById(R.id.password_row);
        View pinRow = view.findViewById(R.id.pin_row);
        mPinBoxWrapper = view.findViewById(R.id.pin_box_wrapper);
        Button validate = view.findViewById(R.id.validate_pin);
        // Validate starts disabled and afterTextChanged enables it only while the trimmed PIN is
        // non-empty.
        validate.setEnabled(false);
        validate.setOnClickListener(this);
        CustomEditText pinBox = view.findViewById(R.id.user_pin);
        pinBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit trims the text, drops the previous validation and its error, and
                // disables Add until the new PIN is validated.
                mPin = s.toString().trim();
                validate.setEnabled(!TextUtils.isEmpty(mPin));
                mPinBoxWrapper.setError(null);
                mIsPinValid = false;
                mAddUser.setEnabled(false);
            }
        });
        mEmailWrapper = view.findViewById(R.id.email_wrapper);
        // The PIN row, radios and description stay hidden when there is no device, for non-Helix
        // devices and for key-switch sub-panels. In those cases the fragment stays in remote mode,
        // because mKeypadOnly defaults to false.
        if (TextUtils.isEmpty(mDeviceId)) {
            pinRow.setVisibility(View.GONE);
            radios.setVisibility(View.GONE);
            mDescription.setVisibility(View.GONE);
        } else {
            mDeviceType = DeviceType.determineDeviceType(mDeviceId);
            if (DeviceType.isHelixFamily(mDeviceType)) {
                if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT) {
                    SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
                    if (SubPanelType.isKeySwitch(subPanelType)) {
                        pinRow.setVisibility(View.GONE);
                        radios.setVisibility(View.GONE);
                        mDescription.setVisibility(View.GONE);
                    } else {
                        // Show the PIN box; a PIN is required here.
                        pinRow.setVisibility(View.VISIBLE);
                        mPinBoxWrapper.setHint(R.string.pin_required);
                    }
                } else {
                    // Show the PIN box; a PIN is optional here.
                    pinRow.setVisibility(View.VISIBLE);
                    mPinBoxWrapper.setHint(R.string.pin_optional);
                }
                // The maximum PIN length comes from the device's Helix row, and the length filter
                // caps typing at that value. If no row is found, the default of 4 applies.
                String[] projection = {"max_code_length"};
                Uri helixUri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId);
                Cursor cursor = mResolver.query(helixUri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mMaxCodeLength = cursor.getInt(cursor.getColumnIndexOrThrow("max_code_length"));
                    }
                    cursor.close();
                }
                pinBox.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(mMaxCodeLength)
                });
                // Existing Helix users of this device supply both the next user number and the
                // cache of taken PINs.
                String selection = "device_id_fkey = ?";
                projection = new String[]{"user_number", "pin"};
                cursor = mResolver.query(HelixUsersTable.CONTENT_URI, projection, selection, new String[]{mDeviceId}, null);
                mPins.clear();
                mNextUserNumber = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            int userNumber = cursor.getInt(cursor.getColumnIndexOrThrow("user_number"));
                            mNextUserNumber = Math.max(mNextUserNumber, userNumber + 1);
                            String pin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));
                            pin = EncryptionManager.decrypt(pin);
                            mPins.add(pin);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } else {
                pinRow.setVisibility(View.GONE);
                radios.setVisibility(View.GONE);
                mDescription.setVisibility(View.GONE);
            }
        }
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * onPreExecute shows an indefinite "validating" snackbar, and the background step asks the
     * server whether the PIN is available. onCanceled dismisses the snackbar and records the
     * result, and onPostExecute reuses it before showing success or an error and refreshing Add.
     */
    private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held so that onCanceled can dismiss the indefinite snackbar.
         */
        private Snackbar mSnackbar;

        public ValidatePinTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return AlulaRequest.isPinValid(mDeviceId, mPin);
        }

        @Override
        protected void onCanceled(Boolean result) {
            if (this.mSnackbar != null) {
                this.mSnackbar.dismiss();
                this.mSnackbar = null;
            }
            mIsPinValid = result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCanceled(result);
            if (result) {
                StyledSnackbar.make(mPinBoxWrapper, R.string.toast_pin_valid, Snackbar.LENGTH_SHORT).show();
            } else {
                String error = HybridUserFragment.this.getString(R.string.error_pin_not_available);
                mPinBoxWrapper.setError(error);
                mPinBoxWrapper.requestFocus();
            }
            HybridUserFragment.this.maybeEnableAdd();
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mFirstNameWrapper, getString(R.string.dialog_validating_pin_title), Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
