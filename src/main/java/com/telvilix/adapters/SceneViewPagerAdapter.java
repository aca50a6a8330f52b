/*
 * Provides the three pages of a scene editor inside a ViewPager2: triggers, conditions and
 * actions, each for the same device id and scene id. FragmentStateAdapter calls createFragment
 * whenever it needs a page, and each call builds a new fragment, passes it the device and scene
 * ids through setters, and records it by position. The page count is fixed at three, matching the
 * three positions the switch handles.
 */
package com.telvilix.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.fragments.panels.helix.scenes.SceneActionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggersFragment;

import java.util.HashMap;

/**
 * Fragments are hosted by the fragment given to the constructor, so their lifecycle follows that
 * fragment's child fragment manager.
 */
public class SceneViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Holds the fragment most recently created for each position; a later call for the same
     * position replaces the entry.
     */
    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();
    private final String mDeviceId;
    private final int mSceneId;

    public SceneViewPagerAdapter(final Fragment fragment, final String deviceId, final int sceneId) {
        super(fragment);
        this.mDeviceId = deviceId;
        this.mSceneId = sceneId;
    }

    @NonNull
    @Override
    public Fragment createFragment(final int position) {
        // Every request gets a new instance, since the adapter does not allow reuse. The latest
        // instance for each position is still kept in mFragments.
        Fragment fragment = null;

        if (fragment == null) {
            // Position 0 is triggers, 1 is conditions and 2 is actions; each gets the same device
            // id and scene id.
            switch (position) {
                case 0: {
                    fragment = new SceneTriggersFragment();
                    ((SceneTriggersFragment) fragment).setDeviceId(mDeviceId);
                    ((SceneTriggersFragment) fragment).setSceneId(mSceneId);
                    break;
                }
                case 1: {
                    fragment = new SceneConditionsFragment();
                    ((SceneConditionsFragment) fragment).setDeviceId(mDeviceId);
                    ((SceneConditionsFragment) fragment).setSceneId(mSceneId);
                    break;
                }
                case 2: {
                    fragment = new SceneActionsFragment();
                    ((SceneActionsFragment) fragment).setDeviceId(mDeviceId);
                    ((SceneActionsFragment) fragment).setSceneId(mSceneId);
                    break;
                }
                // Falls back to a plain empty Fragment, so an unexpected position still returns a
                // non-null page as @NonNull requires.
                default: {
                    fragment = new Fragment();
                }
            }

            // Overwrites any earlier fragment stored for this position.
            mFragments.put(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        // Must stay equal to the number of positions the switch in createFragment maps to scene
        // pages.
        return 3;
    }
}
