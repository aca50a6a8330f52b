package com.telvilix.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.telvilix.branding.Branding;

/**
 * An AppCompat activity drawn in the branding colours. applyColors() runs once the subclass has
 * built its views, and again whenever the colours change.
 */
public abstract class BaseBrandedActivity extends AppCompatActivity {

    /**
     * Applies the current branding colours to the status bar and the action bar.
     */
    public void applyColors() {
        Branding.getInstance().applyBranding(getWindow());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Branding.getInstance().applyBranding(actionBar);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        applyColors();
    }
}
