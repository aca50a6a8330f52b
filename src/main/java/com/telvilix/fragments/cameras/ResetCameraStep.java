/*
 * Lets the user pick wired or Wi-Fi setup for the camera whose serial is the second token of the
 * QR string, then pushes the matching setup fragment onto the back stack. The wired choice goes
 * straight to SetupCameraLanStep. The Wi-Fi choice first obtains fine-location permission (API
 * 23+) and, on API 28+, checks the device location settings through Play services. Only then does
 * it choose a JSW or a generic Wi-Fi step based on the serial. setQrString and setDoProvision must
 * be called before the view is created, or the values must come from saved state, because
 * onViewCreated parses the serial. Any refusal along the way ends in an indefinite snackbar that
 * links to the location settings.
 */
package com.telvilix.fragments.cameras;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.cameras.jsw.JSWConfigureCameraStep;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.StyledSnackbar;

public class ResetCameraStep extends Fragment implements View.OnClickListener {
    private AlertDialog mAlert;
    private boolean mDoProvision;
    private boolean mHasPermission;
    private LocationRequest mLocationRequest;
    private String mQrString;
    private String mSerial;

    /**
     * Receives the result of the system dialog that asks to turn location on. RESULT_OK only
     * continues when the permission flag is already set; anything else shows the snackbar. It is
     * registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private final ActivityResultLauncher<IntentSenderRequest> mStartSettingsForResult =
            registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (mHasPermission) {
                            gotoNextStep();
                        } else {
                            showNotAllowedSnackbar();
                        }
                    } else {
                        showNotAllowedSnackbar();
                    }
            });

    /**
     * A grant records the permission and then runs the settings check. A denial shows the snackbar
     * without checking settings.
     */
    private final ActivityResultLauncher<String> mStartLocationForResult =
            registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                result -> {
                    if (result) {
                        mHasPermission = true;
                        maybeAdjustSettings();
                    } else {
                        showNotAllowedSnackbar();
                    }
            });

    /**
     * Both branches push their fragment onto the back stack so Back returns here.
     * commitAllowingStateLoss lets this run from async callbacks that may arrive after state has
     * been saved.
     */
    private void gotoNextStep() {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();

        if (CameraUtils.isJSWCam(mSerial)) {
            JSWConfigureCameraStep step = new JSWConfigureCameraStep();
            step.setQrString(mQrString);
            step.setDoProvision(mDoProvision);

            // SSID and password come from two separate generator calls, so each gets its own
            // value.
            step.setSSID(PasswordGenerator.generateJSWCameraPassword());
            step.setPassword(PasswordGenerator.generateJSWCameraPassword());

            ft.replace(R.id.content_detail, step, "wifi_setup_2")
                    .addToBackStack("wifi_setup_2")
                    .commitAllowingStateLoss();
        } else {
            GetWifiInfoStep step = new GetWifiInfoStep();
            step.setQrString(mQrString);
            step.setDoProvision(mDoProvision);

            ft.replace(R.id.content_detail, step, "wifi_setup_1")
                    .addToBackStack("wifi_setup_1")
                    .commitAllowingStateLoss();
        }
    }

    private void maybeAdjustSettings() {
        // Below API 28 the settings check is skipped and only the permission flag decides. For
        // example, on API 27 with the permission granted, this goes straight to gotoNextStep.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (mHasPermission) {
                gotoNextStep();
            } else {
                showNotAllowedSnackbar();
            }
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Asks Play services whether the current device settings satisfy mLocationRequest. Both
        // listeners are scoped to the activity.
        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), locationSettingsResponse -> {
            if (mHasPermission) {
                gotoNextStep();
            } else {
                showNotAllowedSnackbar();
            }
        });

        task.addOnFailureListener(getActivity(), e -> {
            // Every failure is cast to ApiException before its status code is read.
            int statusCode = ((ApiException) e).getStatusCode();
            switch (statusCode) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    // The resolution opens the system dialog, and its outcome arrives in
                    // mStartSettingsForResult.
                    PendingIntent resolution = ((ResolvableApiException) e).getResolution();
                    IntentSenderRequest request = new IntentSenderRequest.Builder(resolution).build();
                    mStartSettingsForResult.launch(request);
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    showNotAllowedSnackbar();
                    break;
                // Any other status code leaves the screen as it is, with no message.
                default:
                    break;
            }
        });
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wired) {
            // The wired path skips both the permission check and the settings check.
            SetupCameraLanStep lan_step = new SetupCameraLanStep();
            lan_step.setQrString(mQrString);
            lan_step.setDoProvision(mDoProvision);

            getParentFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, lan_step, "lan_setup")
                    .addToBackStack("lan_setup")
                    .commitAllowingStateLoss();
        } else if (id == R.id.wifi) {
            // Runtime permissions exist only from API 23, so older devices go on to the next step
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(App.getInstance(),
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    mHasPermission = true;
                    maybeAdjustSettings();
                } else {
                    // When the system reports that a rationale should be shown, the user sees the
                    // dialog first. Its OK button then launches the same permission request.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showLocationPermissionRationale();
                    } else {
                        mStartLocationForResult.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            } else {
                gotoNextStep();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This request is only used to describe the needed settings to checkLocationSettings.
        // Balanced priority needs device location to be switched on.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_camera_step, container, false);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment. Clearing the field stops a
        // second dismiss.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The provision flag is stored as 1 or 0, and restore treats only 1 as true.
        outState.putString("qrString", mQrString);
        outState.putInt("provision", mDoProvision ? 1 : 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImageView image = view.findViewById(R.id.ready);
        // The image in R.id.ready must be an AnimationDrawable, or this cast throws.
        AnimationDrawable ad = (AnimationDrawable) image.getDrawable();
        ad.start();

        view.findViewById(R.id.wired).setOnClickListener(this);
        view.findViewById(R.id.wifi).setOnClickListener(this);

        if (savedInstanceState != null) {
            // The saved QR string is used only when no setter value is present. A saved provision
            // flag always overwrites the current one.
            if (TextUtils.isEmpty(mQrString) && savedInstanceState.containsKey("qrString")) {
                mQrString = savedInstanceState.getString("qrString");
            }

            if (savedInstanceState.containsKey("provision")) {
                mDoProvision = savedInstanceState.getInt("provision") == 1;
            }
        }

        // The serial is the second whitespace-separated token: "A B C" yields "B". The QR string
        // must be non-null and have at least two tokens, or this throws.
        String[] parts = mQrString.split("\\s+");
        mSerial = parts[1];
    }

    /**
     * Must be called before the view is created for the value to reach the next step.
     */
    public void setDoProvision(boolean doProvision) {
        mDoProvision = doProvision;
    }

    public void setQrString(String qrString) {
        mQrString = qrString;
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. It is kept in mAlert so onDestroy
     * can dismiss it, and branding is applied once it shows.
     */
    private void showLocationPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_location_permission_title);
        builder.setMessage(R.string.dialog_location_permission_msg);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mStartLocationForResult.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showNotAllowedSnackbar() {
        // The snackbar is indefinite, so it stays until its action is used or it is dismissed.
        Snackbar snackbar = StyledSnackbar.make(getView(), R.string.device_location_unavailable, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.permissions, v -> {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // First tries the location-settings screen with a package URI. If no activity handles
            // that intent, it retries with the data cleared.
            i.setData(Uri.parse("package:" + getActivity().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                i.setData(null);
                startActivity(i);
            }
        });
        snackbar.show();
    }
}
