/*
 * Callbacks an AV tunnel raises for exceptions, initialization, status codes and preview bitmaps.
 */
package com.norromex.provider;

import android.graphics.Bitmap;

public interface IAVTunnel {
    void onException(String deviceID, boolean cont);

    void initTunnel(boolean cont);

    void onAVStatus(int status);

    void onPreview(Bitmap bitmap);
}
