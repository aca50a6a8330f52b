/*
 * Runs the Bluetooth Wi-Fi setup step for one camera and reports whether the camera came online on
 * the LAN. The QR string gives the serial and verification code. A Bluetooth search then connects
 * to the device whose name matches the serial, and the user picks or types a Wi-Fi network in a
 * chain of dialogs. The camera gets the Wi-Fi details and the verification code, and after
 * Bluetooth drops a P2P login over the LAN confirms the result. A single 90-second CountDownTimer
 * spans the whole attempt; each success or failure path ends it early by cancelling it and calling
 * onFinish, which picks the result screen from four shared flags.
 */
package com.telvilix.fragments.cameras.jsw;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.norromex.provider.ISetupCallback;
import com.norromex.setup.BTSetupImpl;
import com.norromex.setup.support.BluetoothLeService;
import com.p2p.extend.Ex_SWifiAp;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.cameras.ConfigureCameraStep;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own click handler, SDK setup callback and device-list item handler, so the setup SDK
 * drives this fragment through the callback methods below.
 */
public class JSWConfigureCameraStep extends ConfigureCameraStep implements View.OnClickListener, ISetupCallback,
                                                                           OnItemClickListener {
    private static final String TAG = "JSWConfigureCameraStep";

    /**
     * The flags are atomic because SDK callbacks set them and the timer's onFinish reads them.
     * mBTFound and mLanConnected are reset on each startConfig. mModelKnown is reset only when the
     * user enters new data by hand.
     */
    private final AtomicBoolean mBTConnected = new AtomicBoolean();
    private final AtomicBoolean mBTFound = new AtomicBoolean();
    private final AtomicBoolean mLanConnected = new AtomicBoolean();
    private final AtomicBoolean mModelKnown = new AtomicBoolean();

    private ImageView mImageView;
    private TextView mInstructions;
    private LinearLayout mOptions;
    private RecyclerView mList;
    private BTDeviceListAdapter mAdapter;
    private Snackbar mSnackbar;
    private AlertDialog mAlert;
    private Button mButton;
    private Button mProceed;
    private CountDownTimer mCountDownTimer;
    private AnimationDrawable mAnimDrawable;

    /**
     * Starts at 5 and changes only in the hidden-network dialog: the WPA-PSK radio sets 3 and any
     * other choice sets 5. It is sent only through setWifiInfo.
     */
    private int mEncType = 5;

    /**
     * These launchers are field initializers, so they are registered before the fragment is
     * created, as the activity-result API requires. Each callback restarts the Bluetooth search
     * whatever the result, so a denied request or refusal still leads to the next searchComplete.
     */
    private final ActivityResultLauncher<Intent> mStartBluetoothEnableForResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                BTSetupImpl.getInstance().startSearch();
            });
    private final ActivityResultLauncher<String> mStartPermissionForResult =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                BTSetupImpl.getInstance().startSearch();
            });

    private final SimpleCameraResponseListener mCameraListener = new SimpleCameraResponseListener() {
        @Override
        public void onP2PDeviceIOCommand(String serial, int cmdType, String value, Object obj) {
            // The version reply is used only once per attempt. After mModelKnown becomes true,
            // later replies are ignored.
            if (cmdType == Constant.RESP_DeviceVerInfo) {
                if (!mModelKnown.get()) {
                    if (!TextUtils.isEmpty(value)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(value);
                        }
                        catch (Exception ignored) {}
                        // Unparsable or empty JSON returns without removing the listener or ending
                        // the timer, so a later reply or the timeout still decides the outcome.
                        if (jsonObject == null || !jsonObject.keys().hasNext()) {
                            return;
                        }
                        String model = jsonObject.optString("model_name");
                        if (!TextUtils.isEmpty(model)) {
                            String hardwareId = CameraUtils.getJSWHardwareId(model);
                            if (!TextUtils.isEmpty(hardwareId)) {
                                mModelKnown.set(true);
                                // Appends the hardware id as a fourth whitespace-separated token.
                                // For example, "B SER CODE" becomes "B SER CODE\rHW", and the
                                // first three tokens still parse the same way in onViewCreated.
                                mQrString = mQrString + ("\r" + hardwareId);
                            }
                        }
                    }
                    // Reached for any non-empty-or-not reply once the model is still unknown, so
                    // the attempt ends even when no hardware id was found. onFinish then falls
                    // back to the Bluetooth and LAN flags.
                    JswP2PCamera camera = JswP2PCamera.getJswCamera(serial);
                    camera.removeCameraListener(this);
                    // Calling cancel before onFinish stops the real countdown from firing onFinish
                    // a second time. onFinish also nulls the field, so later callbacks skip this
                    // block.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                    }
                }
            }
        }

        @Override
        public void onP2PDeviceStatus(String serial, int code) {
            // Authorization marks LAN success and logs the camera in. It finishes only if the model
            // reply already arrived. Otherwise the device-info branch finishes later.
            if (code == Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL) {
                mLanConnected.set(true);
                JswP2PCamera camera = JswP2PCamera.getJswCamera(serial);
                camera.setLoggedIn(true);
                if (mModelKnown.get()) {
                    camera.removeCameraListener(this);
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                    }
                }
            }
        }
    };

    /**
     * Starts only after the camera password update succeeds. It registers the response listener
     * and either asks a logged-in camera for its status or starts a P2P connect with the
     * verification code.
     */
    private final HandledRunnable mCameraConnectionRunner = new HandledRunnable() {
        @Override
        public void run() {
            JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerial);
            camera.addCameraListener(mCameraListener);
            if (camera.isLoggedIn()) {
                camera.getDeviceStatus();
            }
            else {
                camera.connect(mVerifyCode);
                // Queues the runner again through executeSingular(10_000), so connect attempts
                // repeat until onFinish or onDestroy cancels the runner.
                executeSingular(10_000);
            }
        }
    };

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Retry reruns the whole search, "verify" lets the user correct the serial by hand, and
        // proceed skips to provisioning after an unconfirmed setup.
        if (id == R.id.retry) {
            startConfig();
        }
        else if (id == R.id.verify) {
            showDataInputDialog();
        }
        else if (id == R.id.proceed) {
            gotoNextStep();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepares the camera SDKs before any view or callback here uses JswP2PCamera or
        // BTSetupImpl.
        App.initCameraSDKs(false, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_camera_wifi_step_2, container, false);
    }

    @Override
    public void onDestroy() {
        // Teardown comes first so no late callback touches this fragment. The timer is cancelled
        // without calling onFinish, so no result UI is posted to a dying view. stopConfig then
        // releases Bluetooth.
        JswP2PCamera.getJswCamera(mSerial).removeCameraListener(mCameraListener);
        mCameraConnectionRunner.cancel();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        stopConfig();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // Connects to the device the user tapped in the list instead of the name-matched one, and
        // hides the list.
        BTSetupImpl.BTSetupDevice item = mAdapter.getItem(position);
        BTSetupImpl.getInstance().connectDevice(item.getDevice().getAddress());
        mList.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Provisioning is stored as 1 or 0 and turned back into a boolean in onViewCreated.
        bundle.putString("qrString", mQrString);
        bundle.putString("ssid", mSSID);
        bundle.putString("password", mPassword);
        bundle.putInt("provision", mDoProvision ? 1 : 0);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mImageView = view.findViewById(R.id.connecting);
        mInstructions = view.findViewById(R.id.instructions);
        mOptions = view.findViewById(R.id.options);
        mList = view.findViewById(R.id.list);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(500);
        animator.setRemoveDuration(500);
        mAdapter = new BTDeviceListAdapter(getActivity(), this);
        mList.setAdapter(mAdapter);
        mList.setItemAnimator(animator);
        view.<Button>findViewById(R.id.retry).setOnClickListener(this);
        view.<Button>findViewById(R.id.verify).setOnClickListener(this);
        mProceed = view.findViewById(R.id.proceed);
        mProceed.setOnClickListener(this);

        if (savedInstanceState != null) {
            // Saved values are restored only into fields that are still empty, so values the host
            // set before the view was created win over the bundle.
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
        // Needs at least three whitespace-separated tokens: brand, serial and verification code. A
        // fourth token, the hardware id, is ignored here. Fewer tokens make the indexing throw.
        String[] data = mQrString.split("\\s+");
        mBrand = data[0];
        mSerial = data[1];
        mVerifyCode = data[2];
        // The delayed start runs only if the fragment is still visible after 1.5 s, so a fast
        // navigation away never starts a search.
        new HandledRunnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    startConfig();
                }
            }
        }.executeDelayed(1500);
    }

    @Override
    public void connected() {
        // Sets the flag and shows a toast. The SDK then drives the flow by calling getWifiList.
        mBTConnected.set(true);
        Toast.makeText(App.getInstance(), "Connected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void disconnected() {
        // A Bluetooth drop before success ends the attempt at once. After updatePasswordSuccess,
        // stopConfig has already cleared the Bluetooth side, and the LAN check goes on under the
        // timer.
        stopConfig();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.onFinish();
        }
    }

    @Override
    public void enableHardware() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mStartBluetoothEnableForResult.launch(intent);
    }

    @Override
    public void getWifiList(ArrayList<Ex_SWifiAp> wifiList) {
        List<Ex_SWifiAp> filteredList = new ArrayList<>();
        // Hides SSIDs that look like camera or setup networks. Each pattern must match the whole
        // SSID, so "Helix1A2B" is hidden but "Helix1A2B-5G" is shown. Any SSID starting with
        // "HD-0" is also hidden.
        Pattern patternNotShown = Pattern.compile("^Helix[a-fA-F0-9]{4}");
        Pattern patternEzMode = Pattern.compile("^ez*_[a-fA-F0-9]{9}");
        Pattern patternApMode = Pattern.compile("^alu*_[a-fA-F0-9]{9}");
        for (Ex_SWifiAp info : wifiList) {
            String ssid = info.getSSIDString();
            Matcher matcherNotShown = patternNotShown.matcher(ssid);
            Matcher matcherEzMode = patternEzMode.matcher(ssid);
            Matcher matcherApMode = patternApMode.matcher(ssid);
            if (TextUtils.isEmpty(ssid) ||
                matcherNotShown.matches() ||
                matcherEzMode.matches() ||
                matcherApMode.matches() || ssid.startsWith("HD-0")) {
                continue;
            }
            // If the network chosen earlier is in the scan, setup starts at once with the stored
            // password and no dialog appears. The match ignores case.
            if (ssid.equalsIgnoreCase(mSSID)) {
                BTSetupImpl.getInstance().startSetup(mSSID, mPassword);
                return;
            }
            filteredList.add(info);
        }
        // Sorts by signal with the strongest first. Signals of -40 and -70 are ordered -40, -70.
        Collections.sort(filteredList, (o1, o2) -> Byte.compare(o2.signal, o1.signal));
        showWifiListDialog((ArrayList<Ex_SWifiAp>) filteredList);
    }

    @Override
    public void requestPermission(String permission) {
        // Shows the explanation dialog only when the platform asks for a rationale. Otherwise it
        // requests the permission straight away.
        if (shouldShowRequestPermissionRationale(permission)) {
            showBluetoothPermissionRationale(permission);
        }
        else {
            mStartPermissionForResult.launch(permission);
        }
    }

    @Override
    public void searchComplete(List<?> list) {
        @SuppressWarnings ("unchecked")
        ArrayList<BTSetupImpl.BTSetupDevice> devices = (ArrayList<BTSetupImpl.BTSetupDevice>) list;
        // An empty scan ends the attempt at once. mBTFound stays false, so onFinish shows the "not
        // found" screen.
        if (devices.isEmpty()) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
            }
        }
        else {
            // The text after the first dash in the serial must end the Bluetooth device name. A
            // serial "X-123456" matches the name "CAM123456". A serial with no dash makes split[1]
            // throw.
            String[] split = mSerial.split("-");
            for (BTSetupImpl.BTSetupDevice device : devices) {
                if (device.getDevice().getName().endsWith(split[1])) {
                    BTSetupImpl.getInstance().connectDevice(device.getDevice().getAddress());
                    mBTFound.set(true);
                    return;
                }
            }
            // Devices were found but none matched, which is treated the same as an empty scan.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
            }
        }
    }

    @Override
    public void setupFail(int err, String apSSID, Object data) {
        // The error code, AP name and data are not used. Any setup failure ends the attempt, and
        // the result depends on how far the flags got.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.onFinish();
        }
    }

    @Override
    public void setupSuccess() {
        // Once Wi-Fi setup succeeds over Bluetooth, the camera password changes from a fixed
        // string to the verification code. The LAN login later uses that code in camera.connect.
        BTSetupImpl.getInstance().updatePassword("123456", mVerifyCode);
    }

    @Override
    public void updatePasswordFail() {
        stopConfig();
    }

    @Override
    public void updatePasswordSuccess() {
        // Bluetooth is released before the LAN check so the camera can join Wi-Fi. The first
        // connect attempt is queued after 10 s.
        mBTConnected.set(false);
        stopConfig();
        mCameraConnectionRunner.executeSingular(10_000);
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. Only OK re-launches the permission
     * request, and Cancel leaves the search waiting for the timeout.
     */
    private void showBluetoothPermissionRationale(String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_bluetooth_permission_title);
        builder.setMessage(R.string.dialog_bluetooth_permission_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mStartPermissionForResult.launch(permission);
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    private void showDataInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_add_camera_input, null);

        final CustomEditText serialNumber = layout.findViewById(R.id.serial_number);

        View verificationBox = layout.findViewById(R.id.verification_code_wrapper);
        final CustomEditText verificationCode = verificationBox.findViewById(R.id.verification_code);
        // Only the serial is editable here. The hidden code field still gets filters and the
        // watcher, and it is prefilled on show.
        verificationBox.setVisibility(View.GONE);

        // Keeps only uppercase letters, digits and dashes in the inserted text. Typing "ab-12C"
        // inserts "-12C". Lowercase letters are dropped, not converted.
        InputFilter filterAlphaNumAndDash = (source, start, end, dest, dstart, dend) -> {
            if (TextUtils.isEmpty(source)) {
                return null;
            }
            return source.subSequence(start, end).toString().replaceAll("[^A-Z0-9-]", "");
        };
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields share this watcher, but only the serial decides the button. It is
                // enabled when the serial is non-empty and passes CameraUtils.isJSWCam.
                Editable id = serialNumber.getText();
                if (!TextUtils.isEmpty(id)) {
                    if (CameraUtils.isJSWCam(id.toString())) {
                        mButton.setEnabled(true);
                    }
                    else {
                        mButton.setEnabled(false);
                    }
                }
                else {
                    mButton.setEnabled(false);
                }
            }
        };
        InputFilter[] filters = {filterAlphaNumAndDash};
        serialNumber.setFilters(filters);
        verificationCode.setFilters(filters);
        serialNumber.addTextChangedListener(watcher);
        verificationCode.addTextChangedListener(watcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            mSerial = serialNumber.getText().toString();
            // A new verification code is generated only when the code field is empty.
            if (TextUtils.isEmpty(verificationCode.getText())) {
                mVerifyCode = PasswordGenerator.generateJSWCameraPassword();
            }
            mQrString = mBrand + '\r' + mSerial + '\r' + mVerifyCode;
            // Clearing the flag lets the next version reply append a hardware id for the new
            // serial.
            mModelKnown.set(false);
            startConfig();
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            // mButton must be set before setText below. setText fires the watcher, which
            // dereferences mButton.
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            Branding.getInstance().applyBranding(mAlert);
            serialNumber.setText(mSerial);
            verificationCode.setText(mVerifyCode);
        });
        // The dialog is shown only while the activity is alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    protected void showPasswordDialog(final ArrayList<Ex_SWifiAp> infoList) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_wifi_password, null);

        final CustomEditText password = layout.findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mPassword = password.getText().toString();
                // OK needs at least 7 characters, since the length must be greater than 6.
                mButton.setEnabled(!TextUtils.isEmpty(mPassword) && mPassword.length() > 6);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_enter_wifi_password);
        // Cancel goes back to the network list built from the same scan, so no new scan is needed.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            showWifiListDialog(infoList);
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            mPassword = password.getText().toString();
            Persistence.saveCameraWifiPassword(mSSID, mPassword);
            BTSetupImpl.getInstance().startSetup(mSSID, mPassword);
            // The wifi-list dialog cancelled the countdown. start() begins a new full 90 s
            // countdown for the setup and LAN confirmation.
            if (mCountDownTimer != null) {
                mCountDownTimer.start();
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            password.requestFocus();
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            // Disabled first, then the saved password for this SSID is filled in. Its setText
            // fires the watcher, which enables OK if that password is long enough.
            mButton.setEnabled(false);
            String pw = Persistence.getCameraWifiPassword(mSSID);
            if (!TextUtils.isEmpty(pw)) {
                password.setText(pw);
            }
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    private void showSSIDDialog(final ArrayList<Ex_SWifiAp> infoList) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_camera_wifi_ssid_pw_enc, null);

        final CustomEditText ssid = layout.findViewById(R.id.ssid);
        final CustomEditText password = layout.findViewById(R.id.password);
        RadioGroup encGroup = layout.findViewById(R.id.enc_group);
        encGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.wpa_psk) {
                mEncType = 3;
            }
            else {
                mEncType = 5;
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mSSID = ssid.getText().toString();
                mPassword = password.getText().toString();
                mButton.setEnabled(!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(mPassword) && mPassword.length() > 6);
            }
        };
        ssid.addTextChangedListener(watcher);
        // When the password field gains focus, the password saved for the typed SSID is filled in,
        // if one exists.
        password.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (!TextUtils.isEmpty(mSSID)) {
                    String pw = Persistence.getCameraWifiPassword(mSSID);
                    if (!TextUtils.isEmpty(pw)) {
                        password.setText(pw);
                    }
                }
            }
        });
        password.addTextChangedListener(watcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_enter_wifi_ssid);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            showWifiListDialog(infoList);
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            Persistence.saveCameraWifiPassword(mSSID, mPassword);
            // A hidden network is sent with its encryption type through setWifiInfo, unlike the
            // startSetup path used for listed networks.
            BTSetupImpl.getInstance().setWifiInfo(mSSID, mEncType, mPassword);
            if (mCountDownTimer != null) {
                mCountDownTimer.start();
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            ssid.requestFocus();
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mButton.setEnabled(false);
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    private void showWifiListDialog(final ArrayList<Ex_SWifiAp> infoList) {
        // With no timer, the attempt has already ended, so no list is shown. Otherwise the
        // countdown is paused while the user chooses, and each dialog restarts it.
        if (mCountDownTimer == null) {
            return;
        }
        mCountDownTimer.cancel();
        final String[] from = {"ssid"};
        final ArrayList<HashMap<String, Object>> infos = new ArrayList<>();
        // shown stays parallel to infos, so the tapped index maps to the right access point after
        // blank SSIDs are skipped. With ["", "Home"], index 0 picks "Home".
        final ArrayList<Ex_SWifiAp> shown = new ArrayList<>();
        for (Ex_SWifiAp info : infoList) {
            String ssid = new String(info.ssid).trim();
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put(from[0], ssid);
            infos.add(map);
            shown.add(info);
        }
        final int[] to = {android.R.id.text1};
        SimpleAdapter adapter = new SimpleAdapter(getContext(), infos, android.R.layout.simple_list_item_1, from, to);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_select_wifi_title);
        builder.setAdapter(adapter, (dialog, which) -> {
            Ex_SWifiAp info = shown.get(which);
            mSSID = info.getSSIDString();
            // An enctype of 1 starts setup at once with an empty password. Any other value asks
            // for a password first.
            if (info.enctype == 1) {
                BTSetupImpl.getInstance().startSetup(mSSID, "");
                if (mCountDownTimer != null) {
                    mCountDownTimer.start();
                }
            }
            else {
                showPasswordDialog(infoList);
            }
        });
        // The manual SSID entry is offered only when provisioning does not follow.
        if (!mDoProvision) {
            builder.setNeutralButton(R.string.dialog_wifi_not_shown, (dialog, whichButton) -> {
                showSSIDDialog(infoList);
            });
        }
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (mCountDownTimer != null) {
                // The countdown is already cancelled above, so calling onFinish directly ends the
                // attempt with the current flags.
                mCountDownTimer.onFinish();
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    @Override
    protected void gotoNextStep() {
        JSWProvisionCameraStep nextStep = new JSWProvisionCameraStep();
        // The next step gets mQrString including any hardware id appended from the version reply.
        // commitAllowingStateLoss lets the switch happen even after the state is saved.
        nextStep.setQrString(mQrString);
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.content_detail, nextStep, "provision_camera")
                .addToBackStack("provision_camera")
                .commitAllowingStateLoss();
    }

    @Override
    protected void startConfig() {
        mList.setVisibility(View.INVISIBLE);
        mImageView.setImageResource(R.drawable.connect_wifi);
        mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
        mAnimDrawable.start();

        mInstructions.setText(R.string.place_device_near_camera);
        mOptions.setVisibility(View.GONE);

        // init runs first so getInstance below has a callback target. stopConfig then clears any
        // search or connection left from an earlier try before new flags are set.
        BTSetupImpl.init(App.getInstance(), this);
        stopConfig();

        mBTFound.set(false);
        mLanConnected.set(false);
        BTSetupImpl.getInstance().startSearch();

        mSnackbar = StyledSnackbar.make(mImageView, R.string.configuring_camera, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();

        mCountDownTimer = new CountDownTimer(90_000, 1_000) {
            @Override
            public void onFinish() {
                stopConfig();
                mCameraConnectionRunner.cancel();
                mAnimDrawable.stop();
                // Success needs either a reported model or both a Bluetooth match and a LAN
                // authorization. A missing Bluetooth match is reported separately from a Wi-Fi
                // join that could not be confirmed.
                if ((mBTFound.get() && mLanConnected.get()) || mModelKnown.get()) {
                    // Posting runs the UI changes on the view's thread whichever callback called
                    // onFinish.
                    mImageView.post(() -> {
                        mImageView.setImageResource(R.drawable.camera_success);
                        mInstructions.setVisibility(View.GONE);
                        mOptions.setVisibility(View.GONE);
                        mSnackbar = StyledSnackbar.make(mImageView, R.string.wifi_setup_complete, Snackbar.LENGTH_INDEFINITE);
                        if (mDoProvision) {
                            mSnackbar.setAction(R.string.next_step, view -> gotoNextStep());
                        }
                        else {
                            mSnackbar.setAction(R.string.keypad_done, view -> getActivity().finish());
                        }
                        mSnackbar.show();
                    });
                }
                else if (!mBTFound.get()) {
                    mImageView.post(() -> {
                        mImageView.setImageResource(R.drawable.failure_wifi);
                        mInstructions.setText(R.string.bt_setup_not_found);
                        mOptions.setVisibility(View.VISIBLE);
                        mProceed.setVisibility(View.GONE);
                        mSnackbar.dismiss();
                    });
                }
                else {
                    mImageView.post(() -> {
                        mImageView.setImageResource(R.drawable.failure_wifi);
                        mInstructions.setText(R.string.wifi_setup_not_confirmed);
                        mOptions.setVisibility(View.VISIBLE);
                        if (mDoProvision) {
                            mProceed.setVisibility(View.VISIBLE);
                        }
                        else {
                            mProceed.setVisibility(View.GONE);
                        }
                        mSnackbar.dismiss();
                    });
                }
                // Clearing the field tells every early-finish path and showWifiListDialog that the
                // attempt is over.
                mCountDownTimer = null;
            }

            @Override
            public void onTick(long ms) {
            }
        };
        mCountDownTimer.start();
    }

    @Override
    protected void stopConfig() {
        // Safe to call repeatedly. It runs from startConfig, onFinish, onDestroy and the failure
        // callbacks. Any exception from stopping the BLE service is swallowed so teardown
        // continues.
        BTSetupImpl.getInstance().stopSearch();
        BTSetupImpl.getInstance().disconnectDevice();
        mBTConnected.set(false);
        try {
            App.getInstance().stopService(new Intent(App.getInstance(), BluetoothLeService.class));
        }
        catch (Exception ignored) {}
    }
}
