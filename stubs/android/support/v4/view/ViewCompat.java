// Stand-in for a class of the old support library (support-v4) that viewpropertyobjectanimator
// 1.4.5 uses: support-v4 would duplicate AndroidX classes on the classpath.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
