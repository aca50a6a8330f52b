// Stand-in for the one class of the old support library (support-v4) that showcaseview 5.4.3
// uses: the library is served, but support-v4 would duplicate AndroidX classes on the classpath.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
