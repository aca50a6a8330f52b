/*
 * Collects the Wi-Fi name and password a camera should join, prefilling them from the phone's
 * current connection and a password stored per SSID, then hands them with the scanned code string
 * to a brand-specific configure step. onViewCreated restores saved fields, takes the serial as the
 * second whitespace-separated token of mQrString, and calls checkWifiConfig, which either asks for
 * Wi-Fi to be turned on or reads the connection through checkFrequency. Both dialogs open system
 * settings through one launcher whose callback re-runs checkWifiConfig. mQrString must come from
 * setQrString or saved state before onViewCreated splits it.
 */
package com.telvilix.fragments.cameras;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.cameras.ezviz.EzVizConfigureCameraStep;
import com.telvilix.fragments.cameras.jsw.JSWConfigureCameraStep;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;

public class GetWifiInfoStep extends Fragment implements View.OnClickListener,
        TextWatcher {
    /**
     * Saved-state key under which mQrString is kept.
     */
    private static final String KEY_OKAY = "qrString";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PROVISION = "provision";
    private static final String KEY_SSID = "ssid";

    private Button mNext;
    private CustomEditText mPassword;
    private CustomEditText mSSID;
    private WifiManager mWifiManager;
    private AlertDialog mAlert;
    private String mQrString;
    private String mSerial;
    private boolean mDoProvision;
    /**
     * Set when the user picks "proceed anyway" on a network above 2500 MHz, so later checks skip
     * the warning; picking "change network" clears it.
     */
    private boolean mWarned;

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * fragment is created, as the Activity Result API requires; the callback ignores the result
     * code and only re-checks.
     */
    private final ActivityResultLauncher<Intent> mStartWifiEnableForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Re-check the Wi-Fi state shortly after returning from the settings screen
                mSSID.postDelayed(this::checkWifiConfig, 1500);
            }
    );

    @Override
    public void afterTextChanged(Editable s) {
        // Next needs all three values non-empty; mQrString is included although typing never
        // changes it, so a missing code string keeps Next disabled.
        mNext.setEnabled(!TextUtils.isEmpty(mSSID.getText().toString())
                && !TextUtils.isEmpty(mPassword.getText().toString())
                && !TextUtils.isEmpty(mQrString));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* unused */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* unused */
    }

    /**
     * Reads the current connection, fills both fields and may warn about a 5 GHz network; the
     * stored password overwrites anything already in the password field.
     */
    private void checkFrequency() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // getSSID wraps a readable name in double quotes, so "\"HomeNet\"" becomes HomeNet here
        // and matches the key used by the password store.
        String ssid = info.getSSID().replace("\"", "");
        mSSID.setText(ssid);

        String password = Persistence.getCameraWifiPassword(ssid);
        mPassword.setText(password);

        // Frequency is in MHz: a 2437 MHz connection passes silently, while 5180 MHz shows the
        // warning unless the user already chose to proceed.
        if (info.getFrequency() > 2500 && !mWarned) {
            show5GhzNetwork();
        }
    }

    private void checkWifiConfig() {
        // The delayed re-check from the settings launcher can fire after this fragment has left
        // the screen; it does nothing then.
        if (!isVisible()) {
            return;
        }

        if (!mWifiManager.isWifiEnabled()) {
            // Clearing the SSID keeps Next disabled while Wi-Fi is off.
            mSSID.setText(null);
            showWifiRequiredDialog();
        }
        else {
            checkFrequency();
        }

        // Repeated here because mQrString changes fire no text watcher, so the button state is
        // recomputed after the fields are refreshed.
        mNext.setEnabled(!TextUtils.isEmpty(mSSID.getText().toString())
                && !TextUtils.isEmpty(mPassword.getText().toString())
                && !TextUtils.isEmpty(mQrString));
    }

    private void gotoNextStep() {
        String ssid = mSSID.getText().toString();
        String password = mPassword.getText().toString();
        // Stored under the SSID so checkFrequency and state restore can prefill it next time.
        Persistence.saveCameraWifiPassword(ssid, password);

        ConfigureCameraStep fragment;
        // The serial picks the configure step: JSW serials get JSWConfigureCameraStep, every other
        // serial the EzViz one.
        if (CameraUtils.isJSWCam(mSerial)) {
            fragment = new JSWConfigureCameraStep();
        }
        else {
            fragment = new EzVizConfigureCameraStep();
        }
        fragment.setQrString(mQrString);
        fragment.setSSID(ssid);
        fragment.setPassword(password);
        fragment.setDoProvision(mDoProvision);

        // Replaces this step and adds it to the back stack, so Back returns here;
        // commitAllowingStateLoss lets the commit run even after state was saved, accepting that
        // it may be lost on restore.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.content_detail, fragment, "wifi_setup_2")
                .addToBackStack("wifi_setup_2")
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                gotoNextStep();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_camera_wifi_step_1, container, false);
    }

    @Override
    public void onDestroy() {
        // mAlert holds only the most recently built dialog; dismissing it keeps the window from
        // outliving the fragment.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_OKAY, mQrString);
        outState.putString(KEY_SSID, mSSID.getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getText().toString());
        // The flag is stored as 1 or 0 and read back by comparing with 1.
        outState.putInt(KEY_PROVISION, mDoProvision ? 1 : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mSSID = view.findViewById(R.id.ssid);
        mPassword = view.findViewById(R.id.password);
        mNext = view.findViewById(R.id.next);

        mSSID.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);

        mNext.setOnClickListener(this);

        if (savedInstanceState != null) {
            // A code string already set through setQrString wins over the saved one.
            if (TextUtils.isEmpty(mQrString) && savedInstanceState.containsKey(KEY_OKAY)) {
                mQrString = savedInstanceState.getString(KEY_OKAY);
            }

            // Restores the SSID and its stored password first; the saved password below then
            // overrides it, and checkWifiConfig may overwrite both from the live connection.
            if (savedInstanceState.containsKey(KEY_SSID)) {
                String ssid = savedInstanceState.getString(KEY_SSID);
                mSSID.setText(ssid);

                String password = Persistence.getCameraWifiPassword(ssid);
                mPassword.setText(password);
            }

            if (savedInstanceState.containsKey(KEY_PASSWORD)) {
                mPassword.setText(savedInstanceState.getString(KEY_PASSWORD));
            }

            if (savedInstanceState.containsKey(KEY_PROVISION)) {
                mDoProvision = (savedInstanceState.getInt(KEY_PROVISION) == 1);
            }
        }

        // "BRAND SERIAL CODE" yields SERIAL; any whitespace splits, including the "\r" the
        // manual-input dialog uses, and fewer than two tokens throws.
        mSerial = mQrString.split("\\s+")[1];
        checkWifiConfig();
    }

    public void setDoProvision(final boolean provision) {
        mDoProvision = provision;
    }

    public void setQrString(String string) {
        mQrString = string;
    }

    /**
     * Non-cancelable, so the user must pick a button; choosing to change network opens Wi-Fi
     * settings, and returning triggers a delayed re-check.
     */
    private void show5GhzNetwork() {
        final CharSequence message = getText(R.string.connect_to_24ghz_network);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.network_using_50ghz);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.proceed_anyway, (dialog, which) -> {
            mWarned = true;
        });
        builder.setPositiveButton(R.string.change_network, (dialog, which) -> {
            mWarned = false;
            mStartWifiEnableForResult.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });

        mAlert = builder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Cancel only closes the dialog, leaving the SSID empty and Next disabled with no re-check; OK
     * opens settings and re-checks on return.
     */
    private void showWifiRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_connect_wifi_title);
        builder.setMessage(R.string.dialog_connect_wifi_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Settings.Panel exists from API 29, so older devices get the full Wi-Fi settings
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mStartWifiEnableForResult.launch(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            }
            else {
                mStartWifiEnableForResult.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }
}
