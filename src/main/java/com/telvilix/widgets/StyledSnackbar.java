/*
 * Builds Material Snackbars and runs the app's Branding over each before returning it, still
 * unshown.
 */
package com.telvilix.widgets;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.branding.Branding;

/**
 * Makes Snackbars in the current branding colours.
 */
public final class StyledSnackbar {

    private StyledSnackbar() { }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        final Snackbar snackbar = Snackbar.make(view, text, duration);
        // Both overloads end here, so every Snackbar from this class is branded.
        Branding.getInstance().applyBranding(snackbar);
        return snackbar;
    }
}
