package com.telvilix.branding;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

/**
 * The list preference dialog in the branding colours.
 */
public class BrandableListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {

    public static BrandableListPreferenceDialogFragment newInstance(String key) {
        final BrandableListPreferenceDialogFragment fragment = new BrandableListPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list and buttons exist once the dialog is showing.
        if (getDialog() instanceof AlertDialog) {
            Branding.getInstance().applyBranding((AlertDialog) getDialog());
        }
    }
}
