/*
 * Gives the preference library's edit text dialog the branding colours: after the base class
 * starts and shows the dialog, onStart passes it to the Branding singleton, but only when it is an
 * AlertDialog.
 */
package com.telvilix.branding;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * The edit text preference dialog in the branding colours.
 */
public class BrandableEditTextPreferenceDialogFragment extends EditTextPreferenceDialogFragmentCompat {

    /**
     * The key goes in the arguments Bundle under the base class's ARG_KEY rather than in a field,
     * because arguments survive fragment recreation.
     */
    public static BrandableEditTextPreferenceDialogFragment newInstance(String key) {
        final BrandableEditTextPreferenceDialogFragment fragment = new BrandableEditTextPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist once the dialog is showing.
        if (getDialog() instanceof AlertDialog) {
            Branding.getInstance().applyBranding((AlertDialog) getDialog());
        }
    }
}
