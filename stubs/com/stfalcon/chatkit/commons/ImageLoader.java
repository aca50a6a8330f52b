// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// the app's hook that puts an avatar (given as a string) into an ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
