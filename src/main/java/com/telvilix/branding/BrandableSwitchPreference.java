package com.telvilix.branding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.telvilix.R;

public class BrandableSwitchPreference extends SwitchPreference {

    private final Listener mListener = new Listener();

    public BrandableSwitchPreference(Context context, AttributeSet attrs,
                                     int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor swaps in the app's own switch layout, so onBindViewHolder can find
        // R.id.switch_widget; a new constructor must do the same.
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    public BrandableSwitchPreference(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    public BrandableSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    public BrandableSwitchPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after super so the state, texts and listener set here replace whatever the base
        // binding left on the widget.
        syncSwitchView(holder.findViewById(R.id.switch_widget));
        syncSummaryView(holder);
    }

    /**
     * Synchronizes the checked state and on/off texts of the switch widget with this preference
     * and attaches the change listener.
     *
     * @param view The switch widget view.
     */
    private void syncSwitchView(View view) {
        // A null view fails both instanceof checks, so a layout without the switch id is left
        // alone.
        boolean isCompatSwitch = view instanceof SwitchCompat;
        if (isCompatSwitch) {
            // Temporarily remove the listener so setting the state does not trigger
            // the change listener.
            ((SwitchCompat) view).setOnCheckedChangeListener(null);
        }
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(mChecked);
        }
        // Only SwitchCompat gets the texts and the listener; any other Checkable widget just
        // mirrors mChecked.
        if (isCompatSwitch) {
            SwitchCompat compatSwitch = (SwitchCompat) view;
            compatSwitch.setTextOn(getSwitchTextOn());
            compatSwitch.setTextOff(getSwitchTextOff());
            compatSwitch.setOnCheckedChangeListener(mListener);
        }
    }

    /**
     * Listener that passes state changes to the preference change listener before
     * the checked state is stored. If the change is declined, the switch is reverted.
     */
    private class Listener implements CompoundButton.OnCheckedChangeListener {

        Listener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // callChangeListener returns false when the preference change listener declines the
            // new value.
            if (!callChangeListener(isChecked)) {
                // Revert the switch to its previous state.
                buttonView.setChecked(!isChecked);
                return;
            }
            // Stores the accepted value through the preference, which persists it and notifies
            // dependents.
            setChecked(isChecked);
        }
    }
}
