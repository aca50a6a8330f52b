package com.telvilix.fragments.panels.helix.scenes;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;

/**
 * Picker for scene conditions. Conditions are triggers added with notTrigger and conditional set,
 * which SceneTriggerPickerFragment does for this class; the choice of types is the same.
 */
public class SceneConditionPickerFragment extends SceneTriggerPickerFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_conditions);
    }
}
