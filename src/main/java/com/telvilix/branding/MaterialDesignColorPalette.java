package com.telvilix.branding;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * <p>A singleton helper that generates a Material Design color palette from a single color.</p>
 */
public class MaterialDesignColorPalette {

    /*
     * The brightness of the darker tints (above 500) gets lower as they get further from the
     * emphasis tone, following a quadratic curve defined by these coefficients.
     */
    private static final float BRIGHTNESS_LINEAR_COEFF = -0.03585714f;
    /**
     * Darker tint n steps past 500 loses 0.0064285714*n^2 + 0.03585714*n brightness; TINT_900 (n =
     * 4) loses about 0.246.
     */
    private static final float BRIGHTNESS_QUADRACTIC_COEFF = -0.0064285714f;

    // Minimum and maximum ranges for brightness at specific tones.
    private static final float BRIGHTNESS_050_MIN = .95f;
    private static final float BRIGHTNESS_500_MIN = .5f;
    // We map brightness in HSV space, so the maximum "brightness" is 1.
    private static final float BRIGHTNESS_500_MAX = 1f;
    private static final float BRIGHTNESS_050_MAX = 1f;

    /*
     * Saturation constants for the tones. Colors with a saturation at or below
     * SATURATION_MIN_THRESHOLD are treated as gray scale and only their brightness is
     * interpolated.
     */
    private static final float SATURATION_050_MIN = .06f;
    private static final float SATURATION_050_MAX = .12f;
    private static final float SATURATION_500_MIN = .6f;
    private static final float SATURATION_500_MAX = 1f;
    private static final float SATURATION_900_MIN = .7f;
    private static final float SATURATION_900_MAX = 1f;
    /**
     * Roughly one 8-bit step; anything at or below it counts as gray.
     */
    private static final float SATURATION_MIN_THRESHOLD = 1 / 256f;

    private static MaterialDesignColorPalette sInstance = null;

    /**
     * Lazily created; the class lock keeps concurrent first calls from building two instances.
     */
    public static MaterialDesignColorPalette getInstance() {
        synchronized (MaterialDesignColorPalette.class) {
            if (sInstance == null) {
                sInstance = new MaterialDesignColorPalette();
            }
            return sInstance;
        }
    }

    private MaterialDesignColorPalette() {}

    /**
     * Declaration order must match mIndex, because createPalette stores values()[i] at palette[i];
     * the TINT_*_INDEX constants repeat the same numbers.
     */
    public enum TINT_NAME {
        TINT_050 (0),
        TINT_100 (1),
        TINT_200 (2),
        TINT_300 (3),
        TINT_400 (4),
        TINT_500 (5),
        TINT_600 (6),
        TINT_700 (7),
        TINT_800 (8),
        TINT_900 (9),
        ACCENT_100 (10),
        ACCENT_200 (11),
        ACCENT_400 (12),
        ACCENT_700 (13);

        private final int mIndex;

        TINT_NAME(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    // The ordinal of different tints within a palette.
    private static final int TINT_050_INDEX = 0;
    private static final int TINT_100_INDEX = 1;
    private static final int TINT_200_INDEX = 2;
    private static final int TINT_300_INDEX = 3;
    private static final int TINT_400_INDEX = 4;
    private static final int TINT_500_INDEX = 5;
    private static final int TINT_600_INDEX = 6;
    private static final int TINT_700_INDEX = 7;
    private static final int TINT_800_INDEX = 8;
    private static final int TINT_900_INDEX = 9;
    private static final int ACCENT_100_INDEX = 10;
    private static final int ACCENT_200_INDEX = 11;
    private static final int ACCENT_400_INDEX = 12;
    private static final int ACCENT_700_INDEX = 13;

    /**
     * Returns int array of palette color values.
     *
     * @param colorString The user selected color.
     * @return An integer array holds the integer color value.
     * @link TINT_NAME
     */
    public int[] createPalette(final String colorString) {
        // Result always has 14 entries, indexed by TINT_NAME.getIndex().
        final int size = TINT_NAME.values().length;
        final int[] palette = new int[size];
        for (int i = 0; i < size; i++) {
            palette[i] = getTint(colorString, TINT_NAME.values()[i]);
        }
        return palette;
    }

    /**
     * Returns a specific color tint by given the name.
     *
     * @param colorString The user selected color.
     * @param tintName    The name of tint
     * @return An integer of particular color tint.
     */
    public int getTint(final String colorString, final TINT_NAME tintName) {
        // Null or empty input gives opaque black for every tint.
        if (TextUtils.isEmpty(colorString)) {
            return Color.BLACK;
        }

        // Left pads with zeros to 6 digits, then with 'f' to 8, so a missing alpha becomes opaque:
        // "80" becomes "000080", then "ff000080".
        StringBuilder builder = new StringBuilder(colorString);
        while (builder.length() < 6) {
            builder.insert(0, "0");
        }
        while (builder.length() < 8) {
            builder.insert(0, "f");
        }

        // Parsed as a long because values like "ff000080" exceed the int range; the cast keeps the
        // 32 bits. A '#' prefix or non-hex digits make parseLong throw NumberFormatException.
        final int rgb = (int) Long.parseLong(builder.toString(), 16);
        return getTint(rgb, tintName);
    }

    /**
     * Returns a specific color tint by given integer value and specific name.
     * @param colorValue  The user selected color
     * @param tintName   The name of tint
     * @return  An integer of particular color tint.
     */
    public int getTint(final int colorValue, final TINT_NAME tintName) {
        // Alpha is split off with an unsigned shift and put back unchanged at the end; only the
        // RGB part goes through HSV.
        final int alphaValue = colorValue >>> 24;
        final int rgb = colorValue & 0x00FFFFFF;

        final float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);

        final float inputSat = hsv[1];

        // Gray inputs keep their saturation, so only brightness changes across the palette.
        if (inputSat > SATURATION_MIN_THRESHOLD) {
            // Saturation is clamped to [0.6, 1]; satRatio is 0 at 0.6 and 1 at 1. Input 0.8 gives
            // satRatio 0.5.
            hsv[1] = clamp(hsv[1], SATURATION_500_MIN, SATURATION_500_MAX);
            final float satRatio = InvLerp(hsv[1], SATURATION_500_MIN, SATURATION_500_MAX);
            if (tintName.getIndex() <= TINT_500_INDEX) {
                // Tints 050 to 500 blend from a floor of 0.06 to 0.12 up to the clamped
                // saturation. With 0.8, the floor is 0.09 and TINT_300 gets 0.4*0.09 + 0.6*0.8 =
                // 0.516.
                final float minSaturationAtTint = Lerp(
                        satRatio,
                        SATURATION_050_MIN,
                        SATURATION_050_MAX
                );
                hsv[1] = Lerp(
                        InvLerp(tintName.getIndex(), TINT_050_INDEX, TINT_500_INDEX),
                        minSaturationAtTint,
                        hsv[1]
                );
            } else {
                // Darker tints rise toward a ceiling of 0.7 to 1. With 0.8 the ceiling is 0.85 and
                // TINT_700 gets 0.825. Accents (index 10 to 13) extrapolate past 900, e.g.
                // ACCENT_100 gets 0.8625, but never exceed 1.
                final float maxSaturationAtTint = Lerp(
                        satRatio,
                        SATURATION_900_MIN,
                        SATURATION_900_MAX
                );
                hsv[1] = Lerp(
                        InvLerp(tintName.getIndex(), TINT_500_INDEX, TINT_900_INDEX),
                        hsv[1],
                        maxSaturationAtTint
                );
            }
        }

        // Brightness is clamped to [0.5, 1] first, so very dark inputs are lifted before the tints
        // are derived.
        hsv[2] = clamp(hsv[2], BRIGHTNESS_500_MIN, BRIGHTNESS_500_MAX);
        final float briRatio = InvLerp(hsv[2], BRIGHTNESS_500_MIN, BRIGHTNESS_500_MAX);
        if (tintName.getIndex() <= TINT_500_INDEX) {
            // Tints 050 to 500 run from a brightness of 0.95 to 1, scaled by briRatio, down to the
            // clamped input brightness.
            final float minBriAtTint =
                    Lerp(briRatio, BRIGHTNESS_050_MIN, BRIGHTNESS_050_MAX);
            hsv[2] = Lerp(
                    InvLerp(tintName.getIndex(), TINT_050_INDEX, TINT_500_INDEX),
                    minBriAtTint,
                    hsv[2]
            );
        } else {
            final float intTintValue = tintName.getIndex() - TINT_500_INDEX;
            hsv[2] = hsv[2] +
                    BRIGHTNESS_QUADRACTIC_COEFF *
                            intTintValue * intTintValue + intTintValue *
                    BRIGHTNESS_LINEAR_COEFF;
        }

        // Reattaches the alpha taken from the input color.
        return Color.HSVToColor(alphaValue, hsv);
    }

    /**
     * Performs inverse linear interpolation.
     *
     * @param x A value between x1 and x2.
     * @param x1 The lower bound defining the range for x.
     * @param x2 The upper bound defining the range for x.
     * @return A value between 0 and 1 that specifies the relative position of x between x1 and x2.
     */
    private float InvLerp(final float x, final float x1, final float x2) {
        // Gives values outside [0, 1] when x lies outside [x1, x2]; the accent tints rely on this.
        // Callers must pass x1 != x2.
        return (x - x1) / (x2 - x1);
    }

    /**
     * Performs linear interpolation between two values.
     *
     * @param y A value between 0 and 1 used to weight the relative contributions of a and b.
     * @param a The value to return when y is 0, or the lower bound of the range when thinking in
     *             terms of inverse interpolation.
     * @param b The value to return when y is 1, or the upper bound of the range when thinking in
     *             terms of inverse interpolation.
     * @return The interpolated value.
     */
    private float Lerp(final float y, final float a, final float b) {
        // A y outside [0, 1] extrapolates beyond a or b instead of clamping.
        return (1 - y) * a + y * b;
    }

    /**
     * Clamps the given value between the given min and max values.
     *
     * @param value         The value to be clamped.
     * @param min           The minimum value to return.
     * @param max           The maximum value to return.
     * @return              The clamped value.
     */
    private float clamp(final float value, final float min, final float max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }
}
