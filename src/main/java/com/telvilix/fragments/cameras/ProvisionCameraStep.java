/*
 * Base step that provisions a camera from a scanned code string: it splits the string into brand,
 * serial, verification code and optional model, then starts the task a subclass supplies through
 * getProvisionTask. attemptProvision runs that task on this step's pool only when the app is
 * connected and no task is held, otherwise offering a retry snackbar. showDataInputDialog lets the
 * user type serial and code, rebuilds mQrString from them and starts a new task. mCancelRunner
 * cancels and forgets the held task. setQrString must be called before the view is created.
 */
package com.telvilix.fragments.cameras;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class ProvisionCameraStep extends Fragment {
    protected static final String TAG = "ProvisionCameraStep";

    protected AnimationDrawable mAnimDrawable;
    protected Snackbar mSnackbar;
    protected int mRetryCount;
    protected String mDeviceId;
    protected ImageView mImageView;
    private AlertDialog mAlert;
    private Button mButton;
    /**
     * Null when no task is held; attemptProvision checks it to avoid a second run, and
     * mCancelRunner resets it.
     */
    protected AsyncTask<Void, Boolean, ?> mProvisionTask;
    protected String mQrString;
    protected String mVerifyCode;
    protected String mModel;
    protected String mSerial;
    private String mBrand;
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    protected final HandledRunnable mCancelRunner = new HandledRunnable() {
        @Override
        public void run() {
            if (mProvisionTask != null) {
                // cancel(true) asks for the running work to be interrupted; the field is then
                // cleared so a later attempt can start anew.
                mProvisionTask.cancel(true);
                mProvisionTask = null;
            }
        }
    };

    private void attemptProvision() {
        if (App.isConnected()) {
            // A task already held means provisioning is underway, so repeated calls start nothing.
            if (mProvisionTask == null) {
                mProvisionTask = getProvisionTask();
                mProvisionTask.execute(mTaskExecutor, true);
            }
        }
        else {
            // This snackbar stays local and is not stored in mSnackbar; its retry action re-runs
            // the whole connectivity check.
            Snackbar snackbar = StyledSnackbar.make(mImageView, R.string.not_connected_to_service,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, v -> attemptProvision());
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_provision_camera_step, container, false);
    }

    @Override
    public void onDestroy() {
        // UI is dismissed first, then the pool stops taking work and the cancel runner is
        // cancelled.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        mTaskExecutor.shutdown();
        mCancelRunner.cancel();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImageView = view.findViewById(R.id.provisioning);

        // "BRAND SERIAL CODE MODEL" gives four tokens; with three, mModel stays null, and fewer
        // than three throws.
        String[] split = mQrString.split("\\s+");
        mBrand = split[0];
        mSerial = split[1];
        mVerifyCode = split[2];
        // Only exactly four tokens set the model; five or more leave it unset.
        if (split.length == 4) {
            mModel = split[3];
        }

        attemptProvision();
    }

    public void setQrString(String string) {
        mQrString = string;
    }

    protected abstract AsyncTask<Void, Boolean, ?> getProvisionTask();

    /**
     * Builds a non-cancelable dialog for manual serial and code entry, enabling Add only when the
     * serial's type and lengths fit.
     */
    protected void showDataInputDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_camera_input, null);
        final CustomEditText serialNumber = view.findViewById(R.id.serial_number);
        final View verifyCodeWrapper = view.findViewById(R.id.verification_code_wrapper);
        final CustomEditText verifyCode = verifyCodeWrapper.findViewById(R.id.verification_code);

        // Shared by both fields: a null return keeps the input as is, used for deletions where
        // source is empty.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            if (TextUtils.isEmpty(source)) {
                return null;
            }

            // allow only uppercase letters, numbers, and dashes
            String input = source.subSequence(start, end).toString();
            // Characters are dropped, not converted, so typing "ab-12C" inserts "-12C".
            return input.replaceAll("[^A-Z0-9-]", "");
        };

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // One watcher serves both fields and re-reads both each time, so editing either
                // re-evaluates the button.
                Editable compoundSerial = serialNumber.getText();
                Editable compoundCode = verifyCode.getText();

                if (TextUtils.isEmpty(compoundSerial)) {
                    verifyCodeWrapper.setVisibility(View.GONE);
                    mButton.setEnabled(false);
                }
                else if (CameraUtils.isHikCam(compoundSerial.toString())) {
                    verifyCodeWrapper.setVisibility(View.VISIBLE);
                    // Needs a serial of exactly 9 characters and a code of at least 6; a
                    // 9-character serial with "ABCDEF" enables Add.
                    mButton.setEnabled(compoundSerial.length() == 9
                            && !TextUtils.isEmpty(compoundCode)
                            && compoundCode.length() >= 6);
                }
                else if (CameraUtils.isJSWCam(compoundSerial.toString())) {
                    verifyCodeWrapper.setVisibility(View.GONE);
                    // JSW serials enable Add at any length and hide the code field.
                    mButton.setEnabled(true);
                }
                else {
                    // Serials of no recognized type keep Add disabled.
                    verifyCodeWrapper.setVisibility(View.GONE);
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* unused */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* unused */
            }
        };

        InputFilter[] filters = new InputFilter[] {filter};
        serialNumber.setFilters(filters);
        verifyCode.setFilters(filters);

        serialNumber.addTextChangedListener(watcher);
        verifyCode.addTextChangedListener(watcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            mSerial = serialNumber.getText().toString();
            mVerifyCode = verifyCode.getText().toString();

            // After stripping, "ABCD123456XYZ" becomes "ABCD123456-XYZ" and then
            // "ABCD-123456-XYZ"; inserting at 10 first keeps that position from shifting, and
            // fewer than 10 characters throws.
            if (CameraUtils.isJSWCam(mSerial)) {
                // strip the dashes and reformat as XXXX-XXXXXX-...
                mSerial = mSerial.replaceAll("-+", "");
                StringBuilder sb = new StringBuilder(mSerial);
                sb.insert(10, "-");
                sb.insert(4, "-");
                mSerial = sb.toString();
            }
            else if (CameraUtils.isHikCam(mSerial)) {
                mVerifyCode = verifyCode.getText().toString();
            }

            // Rebuilt with "\r" separators, which the whitespace split accepts; the scanned brand
            // and any model are kept.
            mQrString = mBrand
                    + "\r" + mSerial
                    + "\r" + mVerifyCode;
            if (!TextUtils.isEmpty(mModel)) {
                mQrString = mQrString + "\r" + mModel;
            }

            // Unlike attemptProvision, this starts a task without checking connectivity or an
            // existing task, replacing the held reference.
            mProvisionTask = getProvisionTask();
            mProvisionTask.execute(mTaskExecutor, true);
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            // mButton must be assigned before the setText calls below, since they fire the watcher
            // that enables or disables it.
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            Branding.getInstance().applyBranding(mAlert);

            // Prefills the scanned serial and code, so the button state reflects them as soon as
            // the dialog appears.
            serialNumber.setText(mSerial);
            verifyCode.setText(mVerifyCode);
        });

        // The dialog is shown only while the activity is alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }
}
