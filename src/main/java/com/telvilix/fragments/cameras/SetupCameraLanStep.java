/*
 * Final screen of wired setup. Its Next button either opens a provisioning step (JSW or EzViz,
 * chosen by serial) or finishes the activity. For JSW cameras, creating the view starts a P2P
 * connection and a password change that uses the third QR token as the new password.
 * mPasswordChangeStarted is saved with the instance state and keeps this from running twice. The
 * setters must be called before the view is created.
 */
package com.telvilix.fragments.cameras;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.fragments.cameras.ezviz.EzVizProvisionCameraStep;
import com.telvilix.fragments.cameras.jsw.JSWProvisionCameraStep;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.util.CameraUtils;

public class SetupCameraLanStep extends Fragment implements View.OnClickListener, CamerasTable {
    private boolean mDoProvision;
    private String mQrString;
    private String mSerial;
    private boolean mPasswordChangeStarted;

    /**
     * Both listeners are attached before connect so an early status event is not missed. The
     * one-shot listener changes the password once authorized and then removes itself. The shared
     * listener stays attached.
     */
    private void changePassword(String serial, String newPassword) {
        // The camera object is looked up by serial.
        JswP2PCamera camera = JswP2PCamera.getJswCamera(serial);

        camera.addCameraListener(JSWCameraResponseListener.getInstance());

        camera.addCameraListener(new SimpleCameraResponseListener() {
            @Override
            public synchronized void onP2PDeviceStatus(String deviceId, int status) {
                // Other status values are ignored, and the listener stays attached until
                // authorization succeeds.
                if(status == Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL) {
                    // Passes the same literal used for connect as the first argument, and the
                    // QR-derived password as the second.
                    camera.changePassword("123456", newPassword);

                    // Done with this listener
                    camera.removeCameraListener(this);
                }
            }
        });

        camera.connect("123456");
    }

    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            if (mDoProvision) {
                ProvisionCameraStep step;

                // This step is reached only when provisioning is on, so only the QR string is
                // handed over.
                if (CameraUtils.isJSWCam(mSerial)) {
                    step = new JSWProvisionCameraStep();

                } else {
                    step = new EzVizProvisionCameraStep();
                }

                step.setQrString(mQrString);
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.content_detail, step, "provision_camera")
                        .addToBackStack("provision_camera")
                        .commitAllowingStateLoss();

            } else {
                // Without provisioning, Next ends the whole activity instead of pushing another
                // step.
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_camera_lan_step, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("qrString", mQrString);
        outState.putInt("provision", mDoProvision ? 1 : 0);
        // Saving this flag keeps a recreated fragment from starting a second password change.
        outState.putBoolean("passwordChangeStarted", mPasswordChangeStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button next = view.findViewById(R.id.next);
        next.setOnClickListener(this);

        if (savedInstanceState != null) {
            // The saved QR string is used only when no setter value is present.
            if (TextUtils.isEmpty(mQrString) && savedInstanceState.containsKey("qrString")) {
                mQrString = savedInstanceState.getString("qrString");
            }

            if (savedInstanceState.containsKey("provision")) {
                mDoProvision = savedInstanceState.getInt("provision") == 1;
            }

            // Only a saved true is applied; a saved false leaves the field unchanged.
            if (savedInstanceState.getBoolean("passwordChangeStarted")) {
                mPasswordChangeStarted = true;
            }
        }

        // Token two is the serial and token three the new password. A JSW serial therefore needs
        // at least three tokens, or parts[2] throws.
        String[] parts = mQrString.split("\\s+");
        mSerial = parts[1];

        // Runs once, not again when the view is recreated or after a configuration change.
        if (CameraUtils.isJSWCam(mSerial) && !mPasswordChangeStarted) {
            mPasswordChangeStarted = true;
            String newPassword = parts[2];
            changePassword(mSerial, newPassword);
        }

        // The label matches what Next will do: continue to provisioning or finish.
        if (mDoProvision) {
            next.setText(R.string.next_step);
        } else {
            next.setText(R.string.keypad_done);
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated reads it for the button
     * label.
     */
    public void setDoProvision(boolean doProvision) {
        mDoProvision = doProvision;
    }

    public void setQrString(String qrString) {
        mQrString = qrString;
    }
}
