package com.telvilix.branding;

/**
 * A view that applies the current branding colours to itself.
 */
public interface BrandableItem {
    void applyBranding();
}
