// Stand-in for the colour picker library com.flask.colorpicker, which Maven Central does not
// serve: builds an AlertDialog holding a ColorPickerView and, optionally, a lightness slider.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;

public class ColorPickerDialogBuilder {
    private static final int LIGHTNESS_STEPS = 100;

    // Callers reach this field by its name through reflection (to add a neutral button).
    private final AlertDialog.Builder builder;
    private final ColorPickerView mColorPickerView;
    private final Context mContext;
    private boolean mShowLightnessSlider = true;

    private ColorPickerDialogBuilder(Context context) {
        mContext = context;
        builder = new AlertDialog.Builder(context);
        mColorPickerView = new ColorPickerView(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        mColorPickerView.setInitialColor(color);
        return this;
    }

    /** The number of saturation rings of the wheel. */
    public ColorPickerDialogBuilder density(int density) {
        mColorPickerView.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder showLightnessSlider(boolean show) {
        mShowLightnessSlider = show;
        return this;
    }

    /** This picker never edits transparency. */
    public ColorPickerDialogBuilder showAlphaSlider(boolean show) {
        // The argument is ignored, unlike the library, where true adds an alpha slider below the
        // wheel.
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        // The type is ignored and the circle wheel is always drawn, unlike the library, where
        // FLOWER selects a flower-style wheel.
        return this;
    }

    public ColorPickerDialogBuilder setOnColorChangedListener(OnColorChangedListener listener) {
        mColorPickerView.setOnColorChangedListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textId, ColorPickerClickListener listener) {
        builder.setPositiveButton(textId, (dialog, which) -> {
            if (listener != null) {
                int color = mColorPickerView.getSelectedColor();
                listener.onClick(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    public AlertDialog build() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * mContext.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(mColorPickerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (mShowLightnessSlider) {
            SeekBar lightness = new SeekBar(mContext);
            lightness.setMax(LIGHTNESS_STEPS);
            lightness.setProgress(Math.round(mColorPickerView.getLightness() * LIGHTNESS_STEPS));
            lightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        mColorPickerView.setLightness(progress / (float) LIGHTNESS_STEPS);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(lightness, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        builder.setView(layout);
        return builder.create();
    }
}
