/*
 * A Material TabLayout that has the shared Branding singleton restyle it at the end of each of its
 * three constructors, so inflated and code-built tabs look the same.
 */
package com.telvilix.branding;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * Brandable style for TabLayout.
 */

public class BrandableTabLayout extends TabLayout implements
        BrandableItem {

    public BrandableTabLayout(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    /**
     * Runs after super has fully set up the view; the styling itself is decided by Branding.
     */
    @Override
    public void applyBranding() {
        Branding.getInstance().applyBranding(this);
    }
}
