/*
 * Hosts the settings screen for one camera. It chooses an EZVIZ or JSW preference fragment from
 * the camera type and hands it the device id. The id and type come from saved state first and from
 * the launching intent only when one of them is missing. The activity finishes if either is still
 * absent or the type has no fragment.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.fragments.cameras.ezviz.EzVizSettingsFragment;
import com.telvilix.fragments.cameras.jsw.JSWSettingsFragment;

public class CameraSettingsActivity extends BaseActivity {
    public static final String EXTRA_CAMERA_TYPE = "camera_type";
    public static final int EXTRA_CAMERA_TYPE_EZVIZ = 0;
    public static final int EXTRA_CAMERA_TYPE_JSW = 1;
    public static final String EXTRA_DEVICE_ID = "device_id";

    /**
     * -1 means no type has been chosen yet; 0 and 1 are the values that map to fragments.
     */
    private int mCameraType = -1;
    private String mDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_DEVICE_ID)) {
                mDeviceId = savedInstanceState.getString(EXTRA_DEVICE_ID);
            }

            if (savedInstanceState.containsKey(EXTRA_CAMERA_TYPE)) {
                mCameraType = savedInstanceState.getInt(EXTRA_CAMERA_TYPE);
            }
        }

        // Sends the launch intent through the same path as later intents, after saved state has
        // had its turn.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intent extras are read only while the id or the type is still missing, so a later intent
        // cannot switch a camera already chosen. Both extras must be present for either to be
        // taken.
        if (TextUtils.isEmpty(mDeviceId) || (mCameraType == -1)) {
            if (intent == null) {
                finish();
                return;
            }

            if (intent.hasExtra(EXTRA_DEVICE_ID) && intent.hasExtra(EXTRA_CAMERA_TYPE)) {
                mDeviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                mCameraType = intent.getIntExtra(EXTRA_CAMERA_TYPE, -1);
            }
        }

        if (TextUtils.isEmpty(mDeviceId) || (mCameraType == -1)) {
            finish();
            return;
        }

        final FragmentManager fragMgr = getSupportFragmentManager();

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // built only for an empty container.
        if (fragMgr.findFragmentById(R.id.content_detail) == null) {
            final PreferenceFragmentCompat fragment;

            switch (mCameraType) {
                case EXTRA_CAMERA_TYPE_EZVIZ:
                    fragment = new EzVizSettingsFragment();
                    ((EzVizSettingsFragment) fragment).setDeviceId(mDeviceId);
                    break;

                case EXTRA_CAMERA_TYPE_JSW:
                    fragment = new JSWSettingsFragment();
                    ((JSWSettingsFragment) fragment).setDeviceId(mDeviceId);
                    break;

                default:
                    finish();
                    return;
            }

            // commitAllowingStateLoss lets the replace go through even when onNewIntent arrives
            // after the state has been saved.
            fragMgr.beginTransaction()
                    .replace(R.id.content_detail, fragment, "camera_settings")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs App.initCameraSDKs on App.sMainExecutor each time the screen resumes.
        App.sMainExecutor.execute(App::initCameraSDKs);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        bundle.putString(EXTRA_DEVICE_ID, mDeviceId);
        bundle.putInt(EXTRA_CAMERA_TYPE, mCameraType);

        super.onSaveInstanceState(bundle);
    }
}
