/*
 * Recolours the seek bar of a SeekBarPreference: each time the row is bound, the view with the
 * library's seekbar id is passed to the Branding singleton. The constructors only forward to the
 * matching super constructors.
 */
package com.telvilix.branding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

/**
 * SeekBarPreference whose seek bar takes the branding colours.
 */
public class BrandableSeekBarPreference extends SeekBarPreference {

    public BrandableSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BrandableSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BrandableSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandableSeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final View seekBar = holder.findViewById(androidx.preference.R.id.seekbar);
        // instanceof is false for null, so a layout without that id, or with another view type
        // there, is left unbranded instead of throwing.
        if (seekBar instanceof SeekBar) {
            Branding.getInstance().applyBranding((SeekBar) seekBar);
        }
    }
}
