package com.telvilix.fragments.panels.helix;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.fragments.panels.LegacyStatusFragment;

/**
 * Panel screen for BAT fire panels. They report on the Helix channel but are shown as a legacy
 * panel: the status tab shows the keypad status of the panel's sub-panel type (none when the
 * sub-panel type has no keypad screen), the other tabs are handled by LegacyPanelFragment.
 */
public class BatFirePanelFragment extends LegacyPanelFragment {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.view_status) {
            // Status is the leftmost tab, so it always slides in from the left.
            sNavAnimationDirection = 4;

            LegacyStatusFragment fragment = LegacyStatusFragment.getInstance(getActivity(), mDeviceId);
            if (fragment != null) {
                mFragMan.beginTransaction().replace(R.id.system_frame, fragment, "status").commitAllowingStateLoss();
            }
            return true;
        }

        return super.onNavigationItemSelected(item);
    }
}
