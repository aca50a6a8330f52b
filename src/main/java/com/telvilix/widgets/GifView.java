/*
 * Downloads an image through the shared HTTPS client on the app's main executor, decodes it there,
 * and posts the drawable back to the view's thread. clear() and setGifResource() set mUrl, and the
 * posted step compares against it before showing anything. On Android 9 and later ImageDecoder
 * decodes the bytes, and a result that is Animatable is started once it is shown. Detaching from
 * the window stops the animation but keeps the drawable set.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Image view that downloads a GIF and plays it. Before Android 9 only the first frame is shown.
 */
public class GifView extends AppCompatImageView {
    /**
     * The URL being loaded or shown; a download finishing for another URL is dropped.
     */
    private volatile String mUrl;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stops the animation and empties the view; a download still running is dropped.
     */
    public void clear() {
        mUrl = null;
        stopAnimation();
        setImageDrawable(null);
    }

    public void setGifResource(final String url) {
        // Clearing first stops the old animation and drops any earlier download before the new URL
        // is recorded, so an empty URL leaves the view blank.
        clear();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUrl = url;
        App.sMainExecutor.execute(() -> {
            final Drawable drawable = download(url);
            // The check runs on the view's thread: after setGifResource(A) then setGifResource(B),
            // A's finished download sees mUrl equal to B and is not shown.
            post(() -> {
                if (drawable != null && url.equals(mUrl)) {
                    setImageDrawable(drawable);
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                }
            });
        });
    }

    private void stopAnimation() {
        final Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private Drawable download(final String url) {
        try {
            final HttpsURLConnection conn = SharedHttpClient.getInstance().get(url);
            final byte[] data;
            try {
                // Any status other than 200 returns null and the view stays empty; disconnect
                // still runs through the finally block.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                data = out.toByteArray();
            } finally {
                conn.disconnect();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            }
            // BitmapFactory returns null when the bytes cannot be decoded, and that null is passed
            // on as nothing to show.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
