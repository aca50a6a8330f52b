/*
 * Chooses one of three picker fragments from the picker type extra, sets the matching toolbar
 * title and gives the fragment the device and scene ids before showing it. A missing or unknown
 * type closes the screen at once.
 */
package com.telvilix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.scenes.BaseSceneMemberPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneActionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggerPickerFragment;

/**
 * Picks a trigger, condition or action (extra picker_type "triggers", "conditions" or "actions")
 * to add to a scene (EXTRA_DEVICE_ID, EXTRA_SCENE_ID). The picker finishes with RESULT_OK once
 * the member was added; any other way out leaves RESULT_CANCELED.
 */
public class SceneMemberPickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        // This is set before the type check, so the early finish for an unknown type and a back
        // press both return RESULT_CANCELED unless the fragment later sets another result.
        setResult(Activity.RESULT_CANCELED);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String pickerType = intent.getStringExtra("picker_type");
        BaseSceneMemberPickerFragment fragment;
        int title;
        // The comparison starts from the constant, so a missing extra (null) falls through to the
        // last branch instead of throwing.
        if ("actions".equals(pickerType)) {
            fragment = new SceneActionPickerFragment();
            title = R.string.add_scene_action;
        } else if ("conditions".equals(pickerType)) {
            fragment = new SceneConditionPickerFragment();
            title = R.string.add_scene_condition;
        } else if ("triggers".equals(pickerType)) {
            fragment = new SceneTriggerPickerFragment();
            title = R.string.add_scene_trigger;
        } else {
            // The return skips the title and the fragment setup, so nothing is shown for an
            // unknown type.
            finish();
            return;
        }
        getSupportActionBar().setTitle(title);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.content_detail) == null) {
            fragment.setDeviceId(intent.getStringExtra("EXTRA_DEVICE_ID"));
            // A missing scene id extra arrives as -1.
            fragment.setSceneId(intent.getIntExtra("EXTRA_SCENE_ID", -1));
            manager.beginTransaction().replace(R.id.content_detail, fragment, "scene_member_picker").commitAllowingStateLoss();
        }
    }
}
