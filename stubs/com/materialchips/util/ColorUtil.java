// Stand-in for the chips input library com.materialchips, which Maven Central does not serve:
// colour helpers.
package com.materialchips.util;

import android.graphics.Color;

public final class ColorUtil {

    private ColorUtil() {
    }

    /** True when white text reads better than black on the colour (perceived brightness). */
    public static boolean isColorDark(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }
}
