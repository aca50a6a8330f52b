/*
 * Shows one user's details as two child screens in a ViewSwitcher: a system-access list and the
 * user's info. Bottom navigation chooses between them. The user id comes from setUserId, or from
 * saved state under "userId" after recreation, and is handed to each child when onViewCreated
 * first creates it. Choosing an item flips the switcher, updates the action bar subtitle and hides
 * the keyboard.
 */
package com.telvilix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.telvilix.R;

public class ManageUserFragment extends SocketAwareFragment implements NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {
    private String mUserId;
    private ViewSwitcher mSwitcher;
    private InputMethodManager mIMM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved copy is how the user id survives recreation when setUserId is not called
        // again.
        if (savedInstanceState != null && savedInstanceState.containsKey("userId")) {
            mUserId = savedInstanceState.getString("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_user, container, false);
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Contact info shows child 1, the user info, and any other item shows child 0, the system
        // access list. Reselecting an item does nothing.
        if (item.getItemId() == R.id.contact_info) {
            mSwitcher.setDisplayedChild(1);
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setSubtitle(R.string.contact_info);
            mIMM.hideSoftInputFromWindow(this.mSwitcher.getWindowToken(), 0);
        } else {
            mSwitcher.setDisplayedChild(0);
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setSubtitle(R.string.nav_system_access);
            mIMM.hideSoftInputFromWindow(this.mSwitcher.getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSocketConnected() {

    }

    @Override
    public void onSocketDisconnected() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwitcher = view.findViewById(R.id.switcher);
        FragmentManager fm = getChildFragmentManager();
        // Children are created only when absent, so fragments that the manager restores are kept
        // and are not given mUserId again.
        if (fm.findFragmentById(R.id.system_access) == null) {
            Fragment fragment = new SystemAccessListFragment();
            ((SystemAccessListFragment) fragment).setUserId(mUserId);
            fm.beginTransaction().replace(R.id.system_access, fragment).commitAllowingStateLoss();
        }
        if (fm.findFragmentById(R.id.user_info) == null) {
            Fragment fragment = new UserInfoFragment();
            ((UserInfoFragment) fragment).mUserId = mUserId;
            fm.beginTransaction().replace(R.id.user_info, fragment).commitAllowingStateLoss();
        }
        BottomNavigationView navigation = view.findViewById(R.id.bottom_navigation);
        navigation.inflateMenu(R.menu.user_detail_bottom_menu);
        // The initial item is selected before the listener is attached, so
        // onNavigationItemSelected does not run for it and the switcher keeps showing child 0.
        navigation.setSelectedItemId(R.id.system_access);
        navigation.setOnItemSelectedListener(this);
        navigation.setOnItemReselectedListener(this);
        mIMM = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
