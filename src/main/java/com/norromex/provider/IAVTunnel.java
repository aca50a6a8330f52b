package com.norromex.provider;

import android.graphics.Bitmap;

public interface IAVTunnel {
    void onException(String deviceID, boolean cont);

    void initTunnel(boolean cont);

    void onAVStatus(int arg1);

    void onPreview(Bitmap bitmap);
}
