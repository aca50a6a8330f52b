/*
 * Shows a device's events as swipeable pages whose tab strip belongs to SystemEventsActivity
 * rather than to this fragment's layout. The device id must be set before the view is created,
 * because the pager adapter is built from it in onViewCreated. The fragment attaches the
 * activity's tabs to its pager and makes them visible, and hides them again when its view is
 * destroyed, so the shared tab strip is only on screen while this fragment's pager exists.
 */
package com.telvilix.fragments.panels.helix.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.adapters.EventsViewPagerAdapter;
import com.telvilix.branding.Branding;

/**
 * Shows the events in pages whose tabs live in the TabLayout of SystemEventsActivity.
 */
public class EventsPagerFragment extends Fragment {

    /**
     * Device whose events the pages show; stays null unless setDeviceId is called before the view
     * is created.
     */
    private String mDeviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_helix_events, container, false);
    }

    @Override
    public void onDestroyView() {
        ((SystemEventsActivity) getActivity()).getTabs().setVisibility(View.GONE);
        // Hiding the activity's tabs first stops an empty tab strip from staying on screen after
        // the pager is gone.
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup the ViewPager
        ViewPager2 pager = view.findViewById(R.id.events_pager);
        Branding.getInstance().applyBranding(pager);
        EventsViewPagerAdapter adapter = new EventsViewPagerAdapter(this, mDeviceId);
        pager.setAdapter(adapter);
        // Setting the limit to the page count keeps every page alive off screen, so swiping back
        // does not rebuild a page.
        pager.setOffscreenPageLimit(adapter.getItemCount());

        // Configure the already created TabLayout
        TabLayout tabLayout = ((SystemEventsActivity) getActivity()).getTabs();
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        Branding.getInstance().applyBranding(tabLayout);

        // The titles array must have an entry for each pager position the mediator asks for;
        // position 0 gets the first title, and so on.
        final String[] tabTitles = getResources().getStringArray(R.array.events_tab_titles);
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> tab.setText(tabTitles[position])).attach();

        ((SystemEventsActivity) getActivity()).getTabs().setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before onViewCreated, where the adapter reads the id.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
