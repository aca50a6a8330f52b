/*
 * A Material TextInputLayout that asks the shared Branding singleton to restyle it at the end of
 * each of its three constructors, whether it is inflated from XML or built in code.
 */
package com.telvilix.branding;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Brandable style for TextInputLayout.
 */

public class BrandableTextInputLayout extends  TextInputLayout implements
        BrandableItem {

    public BrandableTextInputLayout(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    /**
     * Called only after the super constructor returns, so Branding receives a fully built layout.
     */
    @Override
    public void applyBranding() {
        Branding.getInstance().applyBranding(this);
    }
}
