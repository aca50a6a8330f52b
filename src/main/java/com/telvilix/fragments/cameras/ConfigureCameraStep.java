/*
 * Abstract base Fragment for the camera configuration steps: it holds protected setup values such
 * as a password, a QR string, an SSID and a provisioning flag, which a caller fills through the
 * public setters and subclasses read when they implement starting, stopping and moving on from
 * configuration.
 */
package com.telvilix.fragments.cameras;

import androidx.fragment.app.Fragment;

public abstract class ConfigureCameraStep extends Fragment {

    protected String mBrand;
    protected String mPassword;
    protected String mQrString;
    protected String mSSID;
    protected String mSerial;
    protected String mVerifyCode;

    protected boolean mDoProvision;

    abstract protected void gotoNextStep();

    abstract protected void startConfig();

    abstract protected void stopConfig();

    public void setDoProvision(boolean doProvision) {
        mDoProvision = doProvision;
    }

    // Set this Fragment password.
    public void setPassword(String password) {
        mPassword = password;
    }

    // Set this Fragment qrString.
    public void setQrString(String qrString) {
        mQrString = qrString;
    }

    // Set this Fragment's ssid.
    public void setSSID(String ssid) {
        mSSID = ssid;
    }
}
