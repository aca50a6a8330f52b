package com.telvilix.branding;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * PopupMenu that applies the branding colours when it is shown.
 */
public class BrandablePopupMenu extends PopupMenu {

    public BrandablePopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    @Override
    public void show() {
        super.show();
        // The list view exists only once the popup is showing.
        Branding.getInstance().applyBranding(this);
    }
}
