/*
 * Shows the no-devices screen with two actions: contacting the dealer swaps in DealerInfoFragment,
 * and retrying restarts from the splash screen.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.activities.SplashActivity;
import com.telvilix.util.Persistence;

public class NoDevicesFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.retry).setOnClickListener(this);
        view.findViewById(R.id.contact_dealer).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.contact_dealer) {
            // Adds the dealer screen to the back stack so Back returns here;
            // commitAllowingStateLoss commits even after the state has been saved.
            getParentFragmentManager().beginTransaction().replace(R.id.main_frame, new DealerInfoFragment(), "dealer").addToBackStack("dealer").commitAllowingStateLoss();
        } else if (v.getId() == R.id.retry) {
            // The stored last sync time is zeroed before the relaunch, so SplashActivity starts
            // with no recorded previous sync.
            Persistence.saveLastSyncTime(0L);
            getActivity().finish();
            startActivity(new Intent(getActivity(), SplashActivity.class));
        }
    }
}
