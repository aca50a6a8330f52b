/*
 * Uses CheckBoxPreference's checked state but replaces its widget layout with a radio button
 * layout, and applies branding to that button each time a row is bound. Only clicks on unchecked
 * rows reach the superclass's click handling.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.telvilix.R;
import com.telvilix.branding.Branding;

/**
 * A check preference drawn as a radio button, one of a group the screen keeps exclusive. A click
 * on a checked one leaves it checked.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        // Passes the checkbox preference style attribute so these rows take the same theme styling
        // as plain check preferences.
        this(context, attrs, androidx.preference.R.attr.checkBoxPreferenceStyle, 0);
    }

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View checkbox = holder.findViewById(android.R.id.checkbox);
        // The instanceof check also covers a layout without that view, where findViewById gives
        // null, and then branding is skipped.
        if (checkbox instanceof RadioButton) {
            Branding.getInstance().applyBranding((RadioButton) checkbox);
        }
    }

    @Override
    protected void onClick() {
        // Returning early skips super.onClick, which would toggle the state and notify listeners.
        if (isChecked()) {
            return;
        }
        super.onClick();
    }
}
