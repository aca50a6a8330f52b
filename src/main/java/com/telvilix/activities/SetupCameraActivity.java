/*
 * Hosts the camera setup flow. It reads a QR string and a provisioning flag from the launching
 * intent and passes them to a first reset step fragment. On back, it pops every stacked step
 * before it lets the activity close.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.cameras.ResetCameraStep;

public class SetupCameraActivity extends BaseActivity
{
    public static final String EXTRA_TAG_QRSTRING = "qr_string";
    public static final String EXTRA_TAG_DO_PROVISION = "do_provision";

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Unwind every setup step at once before leaving the activity
        if (fm.getBackStackEntryCount() > 0)
        {
            // popBackStackImmediate pops synchronously, so the count drops on each pass and the
            // loop ends.
            while (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skips layout and fragment setup when the activity is already finishing after
        // super.onCreate.
        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        final String qrString = intent.getStringExtra(EXTRA_TAG_QRSTRING);
        // Provisioning defaults to true when the extra is absent, and a missing QR extra yields
        // null.
        final boolean doProvision = intent.getBooleanExtra(EXTRA_TAG_DO_PROVISION, true);

        ResetCameraStep step = new ResetCameraStep();
        step.setQrString(qrString);
        step.setDoProvision(doProvision);

        // The first step is replaced in without addToBackStack. A back press with an empty stack
        // therefore closes the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_detail, step, "camera_step")
                .commitAllowingStateLoss();
    }
}
