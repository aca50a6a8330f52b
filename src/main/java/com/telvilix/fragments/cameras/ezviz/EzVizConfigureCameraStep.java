/*
 * Runs the Wi‑Fi setup step for an EZVIZ‑SDK camera: it parses brand, serial and verification code
 * from a whitespace‑separated QR string, then starts two attempts at once, the SDK's own Wi‑Fi
 * config and a scan for the camera's access point that hands off to a WifiConfigurator. Both
 * report through one callback. A platform‑registration status for the matching serial ends a
 * 90‑second countdown early, and its finish handler shows either success or retry options. The
 * stopConfig teardown runs before every new attempt and again on destroy, and the countdown is
 * cancelled first so its finish handler cannot fire afterwards.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.cameras.ConfigureCameraStep;
import com.telvilix.util.CameraDiscovery;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZOpenSDKListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class EzVizConfigureCameraStep extends ConfigureCameraStep implements View.OnClickListener {
    private static final String TAG = EzVizConfigureCameraStep.class.getSimpleName();
    private BroadcastReceiver mScanReceiver;
    private WifiManager mWifiManager;
    private WifiConfigurator mWifiConfig;
    /**
     * Set once per attempt by the first registration callback and reset in startConfig, so a
     * repeated registration status cannot end the countdown twice.
     */
    private final AtomicBoolean mConnected = new AtomicBoolean();
    private TextView mInstructions;
    private ImageView mImageView;
    private AnimationDrawable mAnimDrawable;
    private LinearLayout mOptions;
    private Button mButton;
    private Button mProceed;
    private AlertDialog mAlert;
    private Snackbar mSnackbar;
    private CountDownTimer mCountDownTimer;

    /**
     * Shared by the SDK config call and both WifiConfigurator variants. Status reports for other
     * serials are dropped by a case-insensitive comparison.
     */
    private final EZOpenSDKListener.EZStartConfigWifiCallback mConfigCallback =
    new EZOpenSDKListener.EZStartConfigWifiCallback() {
        @Override
        public synchronized void onStartConfigWifiCallback(String serial, EZConstants.EZWifiConfigStatus ezWifiConfigStatus) {
            if (!mSerial.equalsIgnoreCase(serial)) {
                return;
            }
            switch (ezWifiConfigStatus) {
                case DEVICE_PLATFORM_REGISTED:
                    // getAndSet makes only the first registration act. The timer is cancelled and
                    // onFinish is called directly, which takes the success path because mConnected
                    // is now true.
                    if (!mConnected.getAndSet(true)) {
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer.onFinish();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the layout that must provide the connecting, instructions, options, retry, verify
        // and proceed views found in onViewCreated.
        return inflater.inflate(R.layout.fragment_setup_camera_wifi_step_2, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the camera SDKs before any view code calls EZGlobalSDK.getInstance().
        App.initCameraSDKs(true, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWifiManager =(WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Stops camera discovery so it does not run during Wi‑Fi provisioning.
        CameraDiscovery.getInstance(getActivity()).stopDiscovery();
        mImageView = view.findViewById(R.id.connecting);
        mInstructions = view.findViewById(R.id.instructions);
        mOptions = view.findViewById(R.id.options);
        Button button = view.findViewById(R.id.retry);
        button.setOnClickListener(this);
        button = view.findViewById(R.id.verify);
        button.setOnClickListener(this);
        button = mProceed = view.findViewById(R.id.proceed);
        button.setOnClickListener(this);

        // Saved values are restored only where the field is still empty, so values set before the
        // view was created take precedence. The provision flag is always restored when present.
        if (savedInstanceState != null) {
            if (TextUtils.isEmpty(mQrString) && savedInstanceState.containsKey("qrString")) {
                mQrString = savedInstanceState.getString("qrString");
            }
            if (TextUtils.isEmpty(mSSID) && savedInstanceState.containsKey("ssid")) {
                mSSID = savedInstanceState.getString("ssid");
            }
            if (TextUtils.isEmpty(mPassword) && savedInstanceState.containsKey("password")) {
                mPassword = savedInstanceState.getString("password");
            }
            if (savedInstanceState.containsKey("provision")) {
                mDoProvision = savedInstanceState.getInt("provision") == 1;
            }
        }

        // mQrString must hold at least three whitespace-separated tokens. For example,
        // "brand\rSER123\rCODE" splits on the \r separators into brand, serial and code, because
        // \r matches \s. Strings rebuilt elsewhere in this class use the same separator for that
        // reason.
        final String[] qrProps = mQrString.split("\\s+");
        mBrand = qrProps[0];
        mSerial = qrProps[1];
        mVerifyCode = qrProps[2];

        // Configuration starts after 1.5 s and only if the fragment is still visible, so a
        // fragment that has already left the screen does not start it.
        new HandledRunnable(){
            @Override
            public void run() {
                if (isVisible()) {
                    startConfig();
                }
            }
        }.executeDelayed(1500);
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.retry) {
            startConfig();
        } else if (id == R.id.verify) {
            showDataInputDialog();
        } else if (id == R.id.proceed) {
            gotoNextStep();
        }
    }

    @Override
    protected void gotoNextStep() {
        final EzVizProvisionCameraStep fragment = new EzVizProvisionCameraStep();

        fragment.setQrString(mQrString);

        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.content_detail, fragment, "provision_camera")
                .addToBackStack("provision_camera")
                .commitAllowingStateLoss();
    }

    /**
     * Scans for an access point whose SSID ends in "_" + serial. For serial ABC123456 and SSID
     * "Foo_ABC123456", the brand becomes "foo". Only the first match is used.
     */
    private void handleScanResults() {

        final List<ScanResult> results = mWifiManager.getScanResults();

        for (ScanResult result : results) {
            if (!result.SSID.endsWith("_" + mSerial)) {
                continue;
            }

            // Unregistering on the first match keeps later scan broadcasts from starting a second
            // AP configuration.
            getContext().unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
            mBrand = result.SSID.split("_")[0].toLowerCase(Locale.ENGLISH);
            // Rebuilt with \r separators so the split in onViewCreated yields the same three
            // tokens after a restore.
            mQrString = mBrand + "\r" + mSerial + "\r" + mVerifyCode;

            mWifiConfig.startAPConfigWifiWithSsid(mBrand, mSSID, mPassword, mSerial, mVerifyCode);
            break;
        }
    }

    private void showDataInputDialog() {

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_add_camera_input, null);
        final CustomEditText serialNumber;
        final CustomEditText verifyCode;

        serialNumber = view.findViewById(R.id.serial_number);

        final View verificationWrapper = view.findViewById(R.id.verification_code_wrapper);

        verifyCode = verificationWrapper.findViewById(R.id.verification_code);

        verificationWrapper.setVisibility(View.VISIBLE);

        // Uppercase letters, digits and hyphens only
        final InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
            if (TextUtils.isEmpty(source)) {
                return null;
            }

            final CharSequence temp = source.subSequence(start, end);

            return temp.toString().replaceAll("[^A-Z0-9-]", "");
        };

        TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final Editable sn = serialNumber.getText();
                final Editable vc = verifyCode.getText();
                if (TextUtils.isEmpty(sn)) {
                    mButton.setEnabled(false);
                    return;
                }

                if(CameraUtils.isHikCam(sn.toString())) {
                    mButton.setEnabled(sn.length() == 9 &&
                            !TextUtils.isEmpty(vc) && vc.length() >= 6);
                    return;
                }

                mButton.setEnabled(false);

            }
        };

        serialNumber.setFilters(new InputFilter[]{ inputFilter });
        verifyCode.setFilters(new InputFilter[]{ inputFilter });
        serialNumber.addTextChangedListener(tw);
        verifyCode.addTextChangedListener(tw);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Keeps the existing brand, replaces serial and code with the dialog input, then restarts
        // configuration from scratch.
        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {

                mSerial = serialNumber.getText().toString();
                mVerifyCode = verifyCode.getText().toString();
                mQrString = mBrand + "\r" + mSerial + "\r" + mVerifyCode;
                startConfig();
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {

                // mButton must be assigned before the setText calls below, because setText fires
                // the watcher, which dereferences mButton.
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);

                Branding.getInstance().applyBranding(mAlert);
                serialNumber.setText(mSerial);
                verifyCode.setText(mVerifyCode);
        });

        // Shows the dialog only while the activity is alive, since showing it on a finishing
        // activity would fail.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    @Override
    protected void startConfig() {
        // Tears down any earlier attempt first, including its scan receiver and SDK config, before
        // this attempt resets mConnected.
        stopConfig();
        mConnected.set(false);
        mImageView.setImageResource(R.drawable.connect_wifi);
        // The cast requires the connect_wifi drawable to be an AnimationDrawable.
        mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
        mAnimDrawable.start();
        mInstructions.setText(R.string.place_device_near_camera);
        mOptions.setVisibility(View.GONE);
        mSnackbar = StyledSnackbar.make(mImageView, R.string.configuring_camera, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();
        // The configurator variant is chosen by whether the device runs API level 29 (Q) or
        // higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mWifiConfig = new WifiConfiguratorV29(getActivity(), mConfigCallback);
        } else {
            mWifiConfig = new WifiConfiguratorV22(getActivity(), mConfigCallback);
        }
        // SDK Wi‑Fi config and the access-point scan run in parallel, and either one can bring the
        // registration callback.
        EZGlobalSDK.getInstance().startConfigWifi(getActivity(), mSerial, mSSID, mPassword, mConfigCallback);
        startWifiScan();

        // A 90 000 ms window with ticks unused. onFinish runs either on timeout or directly from
        // the registration callback.
        mCountDownTimer = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {
                //NOOP
            }

            public void onFinish() {
                stopConfig();
                // On success the phone is returned to its original network before the success UI
                // is posted. On failure the retry and verify options appear, and proceed appears
                // only when provisioning is requested.
                if (mConnected.get()) {
                    if (mWifiConfig != null) {
                        mWifiConfig.reconnectToOriginal();
                    }
                    mNextStepRunner.execute();
                } else {
                    mAnimDrawable.stop();
                    mImageView.setImageResource(R.drawable.failure_wifi);
                    mInstructions.setText(R.string.wifi_setup_not_confirmed);
                    mOptions.setVisibility(View.VISIBLE);
                    if (mDoProvision) {
                        mProceed.setVisibility(View.VISIBLE);
                    } else {
                        mProceed.setVisibility(View.GONE);
                    }
                    mSnackbar.dismiss();
                }
            }
        }.start();
    }

    private final HandledRunnable mNextStepRunner = new HandledRunnable() {
        @Override
        public void run() {

            // Replaces the "configuring" snackbar with a persistent success snackbar. Its action
            // moves on to provisioning or finishes the activity, depending on mDoProvision.
            mSnackbar = StyledSnackbar.make(mImageView, R.string.wifi_setup_complete, Snackbar.LENGTH_INDEFINITE);

            if (mDoProvision) {
                mSnackbar.setAction(R.string.next_step, view -> gotoNextStep());
            } else {
                mSnackbar.setAction(R.string.keypad_done, view -> getActivity().finish());
            }

            mAnimDrawable.stop();
            mImageView.setImageResource(R.drawable.camera_success);
            mInstructions.setVisibility(View.GONE);
            mSnackbar.show();

        }
    };

    private void startWifiScan() {
        // The receiver is registered at most once per attempt, and handleScanResults and
        // stopConfig clear it.
        if (mScanReceiver == null) {
            mScanReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (!TextUtils.isEmpty(action) && action.equals("android.net.wifi.SCAN_RESULTS")) {
                        handleScanResults();
                    }
                }
            };
            getContext().registerReceiver(mScanReceiver,
                    new IntentFilter("android.net.wifi.SCAN_RESULTS"));
        }
        // If a scan cannot be started, the results the system already holds are checked right away
        // instead of waiting for a broadcast.
        if (!mWifiManager.startScan()) {
            handleScanResults();
        }
    }

    @Override
    protected void stopConfig() {
        // Each teardown step checks for null, so this can run before any attempt started or
        // several times in a row.
        if (mWifiConfig != null) {
            mWifiConfig.stopAPConfigWifiWithSsid();
            mWifiConfig.stopQueryDeviceStatusFromPlatform();
        }
        if (mScanReceiver != null) {
            getContext().unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
        }
        final EZGlobalSDK instance = EZGlobalSDK.getInstance();

        if (instance == null) {
            return;
        }
        instance.stopConfigWiFi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("qrString", mQrString);
        outState.putString("ssid", mSSID);
        outState.putString("password", mPassword);
        // The provision flag is stored as 1 or 0 and read back as a boolean in onViewCreated.
        outState.putInt("provision", mDoProvision ? 1 : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (mScanReceiver != null) {
            getContext().unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
        }
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        // The timer is cancelled before stopConfig so its onFinish cannot touch the UI or start
        // the next step after destruction.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mNextStepRunner.cancel();
        stopConfig();
        // Returns the phone to its original Wi‑Fi network if a configurator was ever created.
        if (mWifiConfig != null) {
            mWifiConfig.reconnectToOriginal();
        }
        super.onDestroy();
    }

}
