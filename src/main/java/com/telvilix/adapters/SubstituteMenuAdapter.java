/*
 * Wraps AppCompat's MenuAdapter to build popup menu rows from a custom item layout, then applies
 * the app's branding to the check box and radio button of checkable items. The base adapter builds
 * each row first; the private mCheckBox and mRadioButton fields of ListMenuItemView are then read
 * through reflection and passed to Branding.applyBranding when present. Any failure in that step
 * is swallowed, so the row is returned unbranded rather than breaking the menu.
 */
package com.telvilix.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;

import com.telvilix.branding.Branding;

import java.lang.reflect.Field;

public class SubstituteMenuAdapter extends MenuAdapter {

    public SubstituteMenuAdapter(final MenuBuilder menu, final LayoutInflater inflater, final int itemLayout) {
        // Passes false as the overflow-only flag and the given item layout resource to the base
        // adapter.
        super(menu, inflater, false, itemLayout);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);

        /*
         * A dirty work-around around the inability to use AppCompatCheckedTextView and therefore AppCompatCheckBox.
         * Taking advantage of the Java reflection feature to change the color of the checkbox/radio buttons in a drop
         * down menu.
         */
        try {
            // Assumes the item layout's root is a ListMenuItemView; a different root throws here
            // and is swallowed by the catch below.
            final ListMenuItemView listMenuItemView = (ListMenuItemView) view;
            final MenuItem menuItem = listMenuItemView.getItemData();
            // Only visible checkable items own a check box or radio button worth branding.
            if (menuItem.isCheckable() && menuItem.isVisible()) {
                // For check boxes
                Field field = ListMenuItemView.class.getDeclaredField("mCheckBox");
                field.setAccessible(true);

                final CheckBox checkBox = (CheckBox) field.get(listMenuItemView);
                // The field stays null until the item view has created that widget, so each widget
                // is branded only if present.
                if (null != checkBox) {
                    Branding.getInstance().applyBranding(checkBox);
                }

                // For radio button
                field = ListMenuItemView.class.getDeclaredField("mRadioButton");
                field.setAccessible(true);
                final RadioButton radioButton = (RadioButton) field.get(listMenuItemView);
                if (null != radioButton) {
                    Branding.getInstance().applyBranding(radioButton);
                }
            }
        } catch (final Exception e) {
            // No-op
        }

        // Returns the row built by the base adapter whether or not branding succeeded.
        return view;
    }
}
