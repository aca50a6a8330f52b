/*
 * Supplies the three pages of an about screen to a ViewPager2: a list of open-source libraries
 * built by LibsBuilder, then two web pages whose URLs are read from Firebase Remote Config. Each
 * page is built only when the pager asks for its position. Each page is also recorded in
 * mFragments under its position.
 */
package com.telvilix.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.telvilix.R;
import com.telvilix.fragments.WebViewFragment;

import java.util.HashMap;

public class AboutViewPagerAdapter extends FragmentStateAdapter {
	private final Context mContext;
	private final HashMap<Integer, Fragment> mFragments = new HashMap<>();

	/**
	 * Binds the adapter to the activity's fragment manager and lifecycle.
	 */
	public AboutViewPagerAdapter(FragmentActivity context) {
		super(context);
		mContext = context;
	}

	@Override
	@NonNull
	public Fragment createFragment(int pos) {
		// Each call builds a new fragment for the position; the map keeps the latest instance
		// for that position.
		Fragment fragment = null;
		if (fragment == null) {
			switch (pos) {
				case 0: {
					// Open source libraries
					fragment = new LibsBuilder().withAboutAppName(mContext.getString(R.string.app_name))
							.withAboutIconShown(true).withAboutVersionShown(true).withLicenseShown(true)
							.withLicenseDialog(true).withFields(R.string.class.getFields()).supportFragment();
					break;
				}
				case 1: {
					// EULA
					final WebViewFragment webFragment = new WebViewFragment();
					fragment = webFragment;
					// The URL is read from Remote Config each time the page is created, so it
					// reflects whatever values are active at that moment.
					final String url = FirebaseRemoteConfig.getInstance().getString("url_eula");
					webFragment.setUrl(url);
					break;
				}
				case 2: {
					// Privacy Policy
					final WebViewFragment webFragment = new WebViewFragment();
					fragment = webFragment;
					final String url = FirebaseRemoteConfig.getInstance().getString("url_privacy");
					webFragment.setUrl(url);
					break;
				}
				// The pager never asks for positions past 2 because the item count is 3; any other
				// position gets a blank Fragment.
				default: {
					fragment = new Fragment();
					break;
				}
			}
			mFragments.put(pos, fragment);
		}
		return fragment;
	}

	@Override
	public int getItemCount() {
		// Must stay equal to the number of switch cases, positions 0 to 2.
		return 3;
	}
}
