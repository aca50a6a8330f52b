/*
 * Shows one user's contact record from the local users table in editable fields, saves edits both
 * locally and to the remote service, and lets the signed-in user change their password. Loader 0
 * fills the fields from the row whose api_id equals mUserId. Any edit detaches that loader and
 * enables Save, and Save or Cancel restarts it to reload the row. The password flow runs either
 * through a biometric prompt, whose success fills the current password from the stored token, or
 * through a dialog that asks for it. A successful change re-saves the encrypted token with the new
 * password.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, click listener for the Save, Cancel and change-password
 * buttons, and text watcher for all twelve contact fields, so these roles share the fields below.
 */
public class UserInfoFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher {
    /**
     * Shared by the profile upload in onClick and by the password task in changePassword; it is
     * shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = com.telvilix.util.AsyncTask.newCachedThreadPool();

    /**
     * Positive button of the change-password dialog currently shown. It is assigned in that
     * dialog's show listener and read by both password watchers, so it is null until the first
     * dialog appears.
     */
    private Button mButton;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mCellPhone;
    private EditText mPrimePhone;
    private EditText mSecondPhone;
    private EditText mStreetNumber;
    private EditText mAddress1;
    private EditText mAddress2;
    private EditText mCity;
    private EditText mState;
    private EditText mZip;

    private Button mSave;
    /**
     * Latest strength score of the new password, set by the new/confirm watcher and read by both
     * watchers. It starts at 0, so the change button stays disabled until a new password of score
     * 2 or more is typed.
     */
    private int mScore;
    private InputMethodManager mIMM;
    private LinearLayout mGroup;

    /**
     * Holds whichever dialog was built last; the change dialog and the failure dialog both
     * overwrite it.
     */
    private AlertDialog mAlert;

    /**
     * The api_id of the row being shown. It is restored from saved state, defaults to the
     * signed-in user in onViewCreated, and is refreshed from each loaded row.
     */
    String mUserId;

    /**
     * Every branch that does not return early ends at the restartLoader call below, so the fields
     * are reloaded from the table. The validation returns in the save branch skip that reload,
     * which keeps the user's edits and error marks on screen.
     */
    @Override
    public void onClick(View view) {
        int itemId = view.getId();
        if (itemId == R.id.contact_cancel) {
            // Reloads the stored row, which discards unsaved edits; onLoadFinished then disables
            // Save again.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
        } else if (itemId == R.id.change_password) {
            // The biometric path needs API 23 or later, an enrolled weak biometric and a stored
            // token. Otherwise the dialog asks for the current password.
            boolean bioHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    BiometricManager.from(getActivity()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
            // Only checked for emptiness here; it is decrypted later when the dialog is built.
            String bioToken = Persistence.getBiometricToken();
            if (bioHardware && !TextUtils.isEmpty(bioToken))
                useBiometrics();
            else
                showChangePassword(false);
        } else if (itemId == R.id.contact_save) {
            // One pass over the fields fills a ContentValues for the local row and three JSON
            // bodies (name, phones, address) for the remote calls. The required fields are checked
            // first, so a failure leaves both untouched.
            try {
                JSONObject nameJson = new JSONObject();
                JSONObject phoneJson = new JSONObject();
                JSONObject addressJson = new JSONObject();
                ContentValues values = new ContentValues();

                mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);

                String temp = mFirstName.getText().toString();
                // Blank or whitespace-only input, such as "   ", counts as missing; the method
                // returns before any write or reload.
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    String error = getString(R.string.error_field_required);
                    mFirstName.setError(error);
                    mFirstName.requestFocus();
                    return;
                }
                temp = temp.trim();
                values.put("first_name", temp);
                nameJson.put("nameFirst", temp);

                temp = mLastName.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    String error = getString(R.string.error_field_required);
                    mLastName.setError(error);
                    mLastName.requestFocus();
                    return;
                }
                temp = temp.trim();
                values.put("last_name", temp);
                nameJson.put("nameLast", temp);

                temp = mEmail.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    String error = getString(R.string.error_field_required);
                    mEmail.setError(error);
                    mEmail.requestFocus();
                    return;
                }
                if (!temp.contains("@") || !temp.contains(".")) {
                    String error = getString(R.string.error_field_invalid);
                    mEmail.setError(error);
                    return;
                }
                temp = temp.trim();
                values.put("email", temp);
                nameJson.put("email", temp);

                // Optional fields follow one rule: blank input is stored as SQL NULL and sent as
                // JSON null, so clearing a field also clears the stored value. Otherwise the
                // trimmed text is used.
                temp = mCellPhone.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("cell_phone");
                    phoneJson.put("cellText", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("cell_phone", temp);
                    phoneJson.put("cellText", temp);
                }

                temp = mPrimePhone.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("prime_phone");
                    phoneJson.put("phonePriContact", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("prime_phone", temp.trim());
                    phoneJson.put("phonePriContact", temp);
                }

                temp = mSecondPhone.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("second_phone");
                    phoneJson.put("phoneSecContact", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("second_phone", temp.trim());
                    phoneJson.put("phoneSecContact", temp);
                }

                temp = mStreetNumber.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("street_number");
                    addressJson.put("stNumber", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("street_number", temp);
                    addressJson.put("stNumber", temp);
                }

                temp = mAddress1.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("addr_line_1");
                    addressJson.put("address1", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("addr_line_1", temp);
                    addressJson.put("address1", temp);
                }

                temp = mAddress2.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("addr_line_2");
                    addressJson.put("address2", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("addr_line_2", temp);
                    addressJson.put("address2", temp);
                }

                temp = mCity.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("city");
                    addressJson.put("city", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("city", temp);
                    addressJson.put("city", temp);
                }

                temp = mState.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("state");
                    addressJson.put("state", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("state", temp);
                    addressJson.put("state", temp);
                }

                temp = mZip.getText().toString();
                if (TextUtils.isEmpty(temp) || TextUtils.isEmpty(temp.trim())) {
                    values.putNull("zip_code");
                    addressJson.put("zipCode", JSONObject.NULL);
                } else {
                    temp = temp.trim();
                    values.put("zip_code", temp);
                    addressJson.put("zipCode", temp);
                }

                // The local row is updated first, matched on api_id, so the screen reflects the
                // edit even if a remote call later fails.
                getActivity().getContentResolver().update(UsersTable.CONTENT_URI, values, "api_id = ?",
                        new String[]{mUserId});

                // Demo mode keeps the change local. Otherwise the three updates run one after
                // another on a worker thread, with a 250 ms pause between calls, using the JSON
                // objects captured by the lambda.
                if (!App.sDemoMode) {
                    mTaskExecutor.execute(() -> {
                        AlulaRequest.updateUserInfo(mUserId, nameJson);
                        SystemClock.sleep(250);
                        AlulaRequest.updateUserPhones(mUserId, phoneJson);
                        SystemClock.sleep(250);
                        AlulaRequest.updateUserAddress(mUserId, addressJson);
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached after a successful save or cancel. It reattaches the loader that onTextChanged
        // destroyed, and onLoadFinished then disables Save.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects all columns of the row whose api_id matches mUserId at the time the loader is
        // created or restarted.
        return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null, "api_id = ?",
                new String[]{mUserId}, null);
    }

    @Override
    public void onDestroy() {
        // Stops the executor from accepting new work; tasks already queued are still allowed to
        // finish.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Watchers are detached while the fields are filled from code. Otherwise each setText
        // would call onTextChanged, destroy the loader and enable Save as if the user had typed.
        enableTextWatchers(false);
        // An empty cursor leaves the fields as they were, but Save is still disabled below.
        if (cursor != null && cursor.moveToFirst()) {
            // Taken from the row so later saves and reloads use the id stored in the table.
            mUserId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));

            mFirstName.setText(cursor.getString(cursor.getColumnIndexOrThrow("first_name")));

            mLastName.setText(cursor.getString(cursor.getColumnIndexOrThrow("last_name")));

            mEmail.setText(cursor.getString(cursor.getColumnIndexOrThrow("email")));

            mCellPhone.setText(cursor.getString(cursor.getColumnIndexOrThrow("cell_phone")));

            mPrimePhone.setText(cursor.getString(cursor.getColumnIndexOrThrow("prime_phone")));

            mSecondPhone.setText(cursor.getString(cursor.getColumnIndexOrThrow("second_phone")));

            mStreetNumber.setText(cursor.getString(cursor.getColumnIndexOrThrow("street_number")));

            mAddress1.setText(cursor.getString(cursor.getColumnIndexOrThrow("addr_line_1")));

            mAddress2.setText(cursor.getString(cursor.getColumnIndexOrThrow("addr_line_2")));

            mCity.setText(cursor.getString(cursor.getColumnIndexOrThrow("city")));

            mState.setText(cursor.getString(cursor.getColumnIndexOrThrow("state")));

            mZip.setText(cursor.getString(cursor.getColumnIndexOrThrow("zip_code")));
        }

        mEmail.setError(null);
        enableTextWatchers(true);

        // Save stays disabled until the first user edit fires onTextChanged.
        mSave.setEnabled(false);
        mGroup.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keeps the shown user across recreation; onViewCreated reads this key back.
        bundle.putString("userId", mUserId);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Dropping loader 0 on the first keystroke stops a later table change from reloading the
        // row and overwriting the user's edits. Save and Cancel bring the loader back.
        LoaderManager.getInstance(this).destroyLoader(0);
        mEmail.setError(null);
        mSave.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A restored id takes priority over the signed-in user, so another user's record stays
        // shown after recreation.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("userId"))
                mUserId = savedInstanceState.getString("userId");

        // The password button is wired only when the shown user is the signed-in user; for anyone
        // else it is hidden and gets no listener.
        Button button = view.findViewById(R.id.change_password);

        // An empty id or the signed-in user's own id means the fragment shows the signed-in user.
        // Only then is the id taken from the account and the change-password button shown. The id
        // must be set here, before initLoader queries by it.
        if (TextUtils.isEmpty(mUserId) || mUserId.equals(AccountUser.getSelf().getApiUserId())) {
            mUserId = AccountUser.getSelf().getApiUserId();
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }
        else
            button.setVisibility(View.GONE);

        // All views must be looked up before initLoader below, because onLoadFinished writes into
        // these fields and toggles their watchers.
        mGroup = view.findViewById(R.id.layout_group);

        mFirstName = view.findViewById(R.id.first_name);
        mLastName = view.findViewById(R.id.last_name);
        mEmail = view.findViewById(R.id.email);

        mCellPhone = view.findViewById(R.id.cell_phone);
        mPrimePhone = view.findViewById(R.id.prime_phone);
        mSecondPhone = view.findViewById(R.id.second_phone);

        mStreetNumber = view.findViewById(R.id.street_number);
        mAddress1 = view.findViewById(R.id.address1);
        mAddress2 = view.findViewById(R.id.address2);
        mCity = view.findViewById(R.id.city);
        mState = view.findViewById(R.id.state);
        mZip = view.findViewById(R.id.zip_code);

        Button cancel = view.findViewById(R.id.contact_cancel);
        cancel.setOnClickListener(this);

        mSave = view.findViewById(R.id.contact_save);
        mSave.setOnClickListener(this);

        // Resize mode lets the layout shrink above the keyboard, so the lower address fields can
        // still be reached.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Used by Save and Cancel to close the keyboard.
        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The loader uses the mUserId settled above; the first delivery reaches onLoadFinished,
        // which attaches the watchers.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Adds or removes this fragment as watcher on all twelve fields. onLoadFinished always removes
     * before adding, which keeps each field at one registration.
     */
    private void enableTextWatchers(boolean enable) {
        if (enable) {
            mFirstName.addTextChangedListener(this);
            mLastName.addTextChangedListener(this);
            mEmail.addTextChangedListener(this);

            mCellPhone.addTextChangedListener(this);
            mPrimePhone.addTextChangedListener(this);
            mSecondPhone.addTextChangedListener(this);

            mStreetNumber.addTextChangedListener(this);
            mAddress1.addTextChangedListener(this);
            mAddress2.addTextChangedListener(this);
            mCity.addTextChangedListener(this);
            mState.addTextChangedListener(this);
            mZip.addTextChangedListener(this);
        }
        else {
            mFirstName.removeTextChangedListener(this);
            mLastName.removeTextChangedListener(this);
            mEmail.removeTextChangedListener(this);

            mCellPhone.removeTextChangedListener(this);
            mPrimePhone.removeTextChangedListener(this);
            mSecondPhone.removeTextChangedListener(this);

            mStreetNumber.removeTextChangedListener(this);
            mAddress1.removeTextChangedListener(this);
            mAddress2.removeTextChangedListener(this);
            mCity.removeTextChangedListener(this);
            mState.removeTextChangedListener(this);
            mZip.removeTextChangedListener(this);

        }
    }

    /**
     * Builds and shows the change dialog. With usingBiometrics the current-password field is
     * hidden and filled from the stored token. If that token cannot be read or split into two
     * parts, the method returns without showing anything.
     */
    private void showChangePassword(boolean usingBiometrics) {
        Zxcvbn zxcvbn = new Zxcvbn();
        // Decrypted once here and captured by the positive button's listener, which compares the
        // entered current password against it.
        String biometricToken = EncryptionManager.decrypt(Persistence.getBiometricToken());

        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_password_input, null);
        TextInputLayout currentWrapper = root.findViewById(R.id.current_wrapper);
        TextInputLayout newWrapper = root.findViewById(R.id.new_wrapper);
        TextView rating = root.findViewById(R.id.rating_label);
        TextInputLayout confirmWrapper = root.findViewById(R.id.confirm_wrapper);
        CustomEditText current = root.findViewById(R.id.current_password);
        CustomEditText password = root.findViewById(R.id.new_password);
        CustomEditText confirm = root.findViewById(R.id.confirm_new_password);

        if (usingBiometrics) {
            String temp = EncryptionManager.decrypt(Persistence.getBiometricToken());
            if (TextUtils.isEmpty(temp))
                return;

            // Token is stored as "username||password"
            String[] tokens = TextUtils.split(temp, "\\|\\|");
            if (tokens.length != 2)
                return;

            currentWrapper.setVisibility(View.GONE);
            // Filling the hidden field fires currentWatcher, whose enable check still needs the
            // new and confirm fields.
            current.setText(tokens[1]);
        }
        else currentWrapper.setVisibility(View.VISIBLE);

        // Runs only for the current-password field. It clears that field's error and recomputes
        // whether the change button may be enabled, using the same four conditions as
        // generalWatcher.
        TextWatcher currentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                currentWrapper.setError(null);

                String oldPW = current.getText().toString();
                String newPW = password.getText().toString();
                String confirmPW = confirm.getText().toString();
                boolean enabled = !TextUtils.isEmpty(oldPW);
                enabled = enabled && !TextUtils.isEmpty(newPW);
                enabled = enabled && !TextUtils.isEmpty(confirmPW);
                // A score of 2 (the "average" label) is the minimum the dialog accepts.
                enabled = enabled && (mScore >= 2);
                mButton.setEnabled(enabled);
            }
        };

        // Shared by the new and confirm fields. It rescores the new password on every edit,
        // including edits made only to the confirm field.
        TextWatcher generalWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                newWrapper.setError(null);
                confirmWrapper.setError(null);

                String oldPW = current.getText().toString();
                String newPW = password.getText().toString();
                String confirmPW = confirm.getText().toString();
                // The rating label keeps its space while hidden, so the dialog does not jump when
                // the first character is typed.
                if (TextUtils.isEmpty(newPW))
                    rating.setVisibility(View.INVISIBLE);
                else
                    rating.setVisibility(View.VISIBLE);

                // An empty new password is also measured; it scores 0 and keeps the button
                // disabled.
                Strength strength = zxcvbn.measure(newPW);
                mScore = strength.getScore();

                // Scores 0–4 map to label and colour: red for 0–1, orange for 2, and green for
                // 3–4. Any other value clears the text.
                switch (mScore) {
                    case 0:
                        rating.setText(R.string.very_weak_password);
                        rating.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
                        break;

                    case 1:
                        rating.setText(R.string.weak_password);
                        rating.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
                        break;

                    case 2:
                        rating.setText(R.string.average_password);
                        rating.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_orange_light));
                        break;

                    case 3:
                        rating.setText(R.string.strong_password);
                        rating.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
                        break;

                    case 4:
                        rating.setText(R.string.very_strong_password);
                        rating.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
                        break;

                    default:
                        rating.setText(null);
                        break;
                }

                // A non-empty strength warning is appended after the label, e.g. "Weak - This is a
                // very common password".
                String feedback = strength.getFeedback().getWarning();
                if (!TextUtils.isEmpty(feedback)) {
                    rating.append(" - ");
                    rating.append(feedback);
                }

                boolean enabled = !TextUtils.isEmpty(oldPW);
                enabled = enabled && !TextUtils.isEmpty(newPW);
                enabled = enabled && !TextUtils.isEmpty(confirmPW);
                enabled = enabled && (mScore >= 2);
                mButton.setEnabled(enabled);
            }
        };

        current.addTextChangedListener(currentWatcher);
        password.addTextChangedListener(generalWatcher);
        confirm.addTextChangedListener(generalWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(root);
        builder.setTitle(R.string.change_password);
        // The buttons get null listeners here, and real ones are attached after show. A listener
        // set directly on the Button replaces the dialog's default click handling, so failed
        // checks keep the dialog open.
        builder.setNeutralButton(R.string.suggest, null);           // Placeholder until "OnShow()"
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.suggest, null);           // Placeholder until "OnShow()"
        builder.setPositiveButton(R.string.change_password_action, null);

        mAlert = builder.create();
        mAlert.setOnShowListener(dialogInterface -> {
            AlertDialog dialog = (AlertDialog) dialogInterface;
            // Suggest fills both new fields with the same generated password; each setText fires
            // generalWatcher, which rescores it.
            Button suggest = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            suggest.setOnClickListener(view -> {
                String autoPassword = PasswordGenerator.generate();
                password.setText(autoPassword);
                confirm.setText(autoPassword);
            });

            // Disabled until a watcher finds all fields filled and the score at least 2.
            mButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton.setEnabled(false);
            mButton.setOnClickListener(view -> {
                String dialogUserOld = current.getText().toString();
                String dialogPass = password.getText().toString();
                String dialogConfirm = confirm.getText().toString();

                // The entered current password must match the end of the decrypted stored token.
                // For example, "jo||pw1" accepts "pw1" but rejects "pw". A missing token rejects
                // every entry.
                if (biometricToken == null || !biometricToken.endsWith("||" + dialogUserOld)) {
                    String error = getString(R.string.current_password_incorrect);
                    currentWrapper.setError(error);
                    mButton.setEnabled(false);
                    return;
                }

                // Both fields show the mismatch error. The button is disabled until the next edit
                // re-runs generalWatcher.
                if (!dialogPass.equals(dialogConfirm)) {
                    String error = getString(R.string.password_mismatch);
                    newWrapper.setError(error);
                    confirmWrapper.setError(error);
                    mButton.setEnabled(false);
                    return;
                }

                // A new password equal to the current one is refused, but the button stays
                // enabled.
                if (dialogPass.equals(dialogUserOld)) {
                    String error = getString(R.string.password_match);
                    newWrapper.setError(error);
                    return;
                }

                // The dialog closes right away. The outcome appears later as a snackbar or the
                // failure dialog.
                changePassword(dialogPass);
                dialog.dismiss();
            });

            // Styling is applied inside the show listener because the dialog's buttons exist only
            // once it is shown.
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    /**
     * Cannot be dismissed by tapping outside. Retry resends the same new password through
     * changePassword, and that can bring up this dialog again if the call fails.
     */
    private void showChangePasswordFailed(String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.change_password_failed);
        builder.setMessage(R.string.change_password_failed_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> changePassword(password));

        mAlert = builder.create();
        mAlert.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Callbacks run on the main thread through the main executor, so they can build dialogs
     * directly.
     */
    private void useBiometrics() {
        Executor executor = ContextCompat.getMainExecutor(getActivity());
        BiometricPrompt prompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // A cancelled prompt ends the flow silently. Any other error, including the
                // negative "enter password" button, falls back to the dialog that asks for the
                // current password.
                if (errorCode == BiometricPrompt.ERROR_CANCELED) {
                    return;
                }
                showChangePassword(false);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Success only unlocks the stored token; the current password comes from
                // decrypting it in showChangePassword.
                showChangePassword(true);
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_prompt))
                .setNegativeButtonText(getString(R.string.enter_password))
                .setConfirmationRequired(false)
                .build();

        prompt.authenticate(promptInfo);
    }

    /**
     * Sends the new password on mTaskExecutor, with an indefinite snackbar shown from start to
     * finish.
     */
    private void changePassword(String password) {
        new com.telvilix.util.AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            private Snackbar mSnackbar;

            @Override protected Boolean doInBackground(Void...args) {
                // Only after the server accepts the change is the stored token rewritten as
                // username "||" new password. This keeps the biometric path and the
                // current-password check in step with the new password.
                boolean result = AlulaRequest.changePassword(mUserId, password);
                if (result) {
                    String text = EncryptionManager.encrypt(Persistence.getUsername() + "||" + password);
                    Persistence.saveBiometricToken(text);
                }

                return result;
            }

            @Override protected void onPostExecute(Boolean ok) {
                // Closes the indefinite "changing" snackbar opened in onPreExecute before the
                // result is shown.
                if (mSnackbar != null)
                    mSnackbar.dismiss();

                if (ok)
                    StyledSnackbar.make(mSave, R.string.change_password_success, Snackbar.LENGTH_LONG).show();
                else
                    showChangePasswordFailed(password);
            }

            // Anchored on the Save button, which stays in the fragment layout after the dialog is
            // dismissed.
            @Override protected void onPreExecute() {
                mSnackbar = StyledSnackbar.make(mSave, R.string.changing_password, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }.execute(true);
    }
}
