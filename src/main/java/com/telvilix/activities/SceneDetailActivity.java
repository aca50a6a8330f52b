/*
 * Hosts a scene detail fragment for one device and one scene, both taken from the intent, under a
 * toolbar with a tab strip that the fragment can reach through getTabs. While started, it listens
 * on the activity's broadcast manager for insufficient-resources notices. When a notice names this
 * activity's device, it shows a branded, non-cancelable dialog.
 */
package com.telvilix.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.panels.helix.scenes.SceneDetailFragment;

public class SceneDetailActivity extends BaseActivity {
    private String mDeviceId;

    private TabLayout mTabs;

    /**
     * Broadcasts with no action, with no device id or for another device are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            if (action.equals("ACTION_INSUFFICIENT_RESOURCES")) {
                String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
                if (!TextUtils.isEmpty(deviceId) && deviceId.equals(mDeviceId)) {
                    final AlertDialog dialog = new AlertDialog.Builder(SceneDetailActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.insufficient_resources_title)
                            .setMessage(R.string.insufficient_resources_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // Branding is applied in the show listener, once the dialog has been shown.
                    dialog.setOnShowListener((di) -> {
                        Branding.getInstance().applyBranding(dialog);
                    });
                    dialog.show();
                }
            }
        }
    };

    public TabLayout getTabs() {
        return mTabs;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        setContentView(R.layout.activity_tabbed_title);
        // Sets the default result to canceled, so any exit reports cancel unless a later call
        // replaces it.
        setResult(Activity.RESULT_CANCELED);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTabs = findViewById(R.id.item_tabs);

        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

        FragmentManager manager = getSupportFragmentManager();
        SceneDetailFragment scenes = (SceneDetailFragment) manager.findFragmentById(R.id.content_detail);
        // The fragment is created only when none is attached, so a recreated activity keeps its
        // restored fragment instead of adding a second one.
        if (scenes == null) {
            // A missing scene id becomes -1.
            int sceneId = intent.getIntExtra("EXTRA_SCENE_ID", -1);

            scenes = new SceneDetailFragment();
            scenes.setDeviceId(mDeviceId);
            scenes.setSceneId(sceneId);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.content_detail, scenes, "scene_detail");
            // Allowing state loss keeps the replace from throwing if the state has already been
            // saved.
            transaction.commitAllowingStateLoss();
        }
    }

    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INSUFFICIENT_RESOURCES");
        // The receiver is registered in onStart and removed in onStop, so the dialog only appears
        // while the activity is visible.
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }
}
