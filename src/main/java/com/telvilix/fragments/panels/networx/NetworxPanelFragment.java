package com.telvilix.fragments.panels.networx;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyPanelFragment;

/**
 * Panel screen for Networx panels: the status tab shows NetworxStatusFragment, the other tabs are handled by
 * LegacyPanelFragment.
 */
public class NetworxPanelFragment extends LegacyPanelFragment {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.view_status) {
            // Status is the leftmost tab, so it always slides in from the left.
            sNavAnimationDirection = 4;

            NetworxStatusFragment fragment = new NetworxStatusFragment();
            fragment.setDeviceId(mDeviceId);
            mFragMan.beginTransaction().replace(R.id.system_frame, fragment, "status").commitAllowingStateLoss();
            return true;
        }

        return super.onNavigationItemSelected(item);
    }
}
