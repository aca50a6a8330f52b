package com.telvilix.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.telvilix.branding.BrandableSeekBarPreference;

/**
 * Seek bar preference for a number of seconds; the summary shows the value as elapsed time, for
 * example 90 as "01:30".
 */
public class FormattedSeekBarPreference extends BrandableSeekBarPreference {

    public FormattedSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FormattedSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormattedSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormattedSeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public CharSequence getSummary() {
        return DateUtils.formatElapsedTime(getValue());
    }
}
