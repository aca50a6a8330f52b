/*
 * Decodes images from app resources or a URL at a size scaled to the screen, and reshapes bitmaps
 * for display. Both decode paths first read only the image bounds, pick a power-of-two sample size
 * with calculateInSampleSize, then decode again. The URL path first downloads the body to a
 * uniquely named cache file and deletes it afterwards. The transform methods build new bitmaps and
 * recycle the bitmap passed in, so callers must not use it afterwards. adjustBitmapForNotification
 * chains a centered 2:1 crop, getRoundedCornerBitmap and a downscale onto a transparent canvas.
 */
package com.telvilix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.telvilix.App;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.AlulaRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.UUID;

public class ImageUtils {

    /**
     * Crop example: a 400x100 source passes the first test and becomes 200x100 at x 100, y 0. A
     * 300x200 source fails it because 400 > 300, so height becomes 150; centered, y is 25.
     * Portrait sources always take the else branch.
     */
    public static Bitmap adjustBitmapForNotification(Bitmap source, boolean centerVertically) {
        int height = source.getHeight();
        int width = source.getWidth();

        // Crop to a 2:1 (width:height) region
        if (Math.min(height, width) == height && height * 2 <= width) {
            width = 2 * height;
        } else {
            height = width / 2;
        }

        // Without centering, y starts at a quarter of the source height. It may then push the crop
        // past the bottom edge, which the loop below corrects.
        int yOffset;
        if (centerVertically) {
            yOffset = (source.getHeight() / 2) - (height / 2);
        } else {
            yOffset = (source.getHeight() / 2) / 2;
        }

        int xOffset = ((source.getWidth() / 2) - (width / 2));
        // Steps each offset back one pixel at a time until the crop fits. Example: a 300x120
        // source crops to 240x120, and the non-centered y of 30 falls back to 0.
        while (yOffset + height > source.getHeight()) {
            yOffset--;
        }
        while (xOffset + width > source.getWidth()) {
            xOffset--;
        }

        // Create a bitmap containing the requested height before rounding corners
        Bitmap pre = Bitmap.createBitmap(source, xOffset, yOffset, width, height);
        // createBitmap can return the source itself when the region covers it unchanged, so source
        // is recycled here only when a new bitmap was made.
        if (pre != source) {
            source.recycle();
        }

        // Add rounded corners
        int sizeAdjustedCorners = (int) (Math.max(pre.getWidth(), pre.getHeight()) / 16f);
        Bitmap rounded = getRoundedCornerBitmap(pre, sizeAdjustedCorners);
        pre.recycle();

        // Scale the bitmap down and center it on a transparent canvas of the cropped size
        Bitmap scaled = Bitmap.createScaledBitmap(rounded, (int) (width * 1.75 / 2),
                (int) (height * 1.75 / 2), true);
        rounded.recycle();

        // The canvas keeps the full crop size, so the scaled image sits inside a transparent
        // border; 175x87 is drawn at (12.5, 6.5) on 200x100.
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, null);
        scaled.recycle();

        return result;
    }

    /**
     * Doubles the sample size while half the image divided by it still meets both targets, so the
     * decoded size stays at or above the request. Example: a 4000x3000 image with a 90x160 target
     * gives 16, which decodes to 250x187. Images already within the target return 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap getImageFromResources(int resId) {
        return getImageFromResources(resId, false, false);
    }

    /**
     * With shorter set, the target is a twelfth of the screen, or a sixth when smaller is also
     * set; smaller is ignored without shorter. The bounds-only decode returns no bitmap and just
     * fills outWidth and outHeight.
     */
    public static Bitmap getImageFromResources(int resId, boolean shorter, boolean smaller) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final Resources resources = App.getInstance().getResources();
        BitmapFactory.decodeResource(resources, resId, options);

        // Calculate the in-sized bitmap and decode it
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (shorter) {
            if (smaller) {
                options.inSampleSize = calculateInSampleSize(options,
                        (int)(metrics.widthPixels / 6.0f),
                        (int)(metrics.heightPixels / 6.0f));
            } else {
                options.inSampleSize = calculateInSampleSize(options,
                        (int)(metrics.widthPixels / 12.0f),
                        (int)(metrics.heightPixels / 12.0f));
            }
        } else {
            options.inSampleSize = calculateInSampleSize(options,
                    metrics.widthPixels, metrics.heightPixels);
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public static Bitmap getImageFromUrl(String url, boolean needsAuth) {
        return getImageFromUrl(url, needsAuth, false, false);
    }

    /**
     * The body is saved to a file because decoding reads the data twice, once for bounds and once
     * for pixels, and a network stream can be read only once. The random UUID name keeps
     * concurrent downloads apart. needsAuth adds the standard request headers. Any exception
     * yields null.
     */
    public static Bitmap getImageFromUrl(String url, boolean needsAuth, boolean shorter, boolean smaller) {
        Bitmap imageBitmap = null;
        HttpURLConnection connection = null;
        HashMap headers = null;
        FileOutputStream fos = null;

        File outputFile = new File(App.getInstance().getCacheDir(), UUID.randomUUID().toString());

        try {
            if (needsAuth) {
                headers = AlulaRequest.buildStandardHeaderMap();
            }

            connection =
                    SharedHttpClient.getInstance().get(url, headers, null);
            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);

            fos = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Copies in chunks of up to 256 KiB until read returns -1.
            byte[] outputByte = new byte[256 * 1024];

            int readResponse;
            while ((readResponse = bis.read(outputByte)) != -1) {
                bos.write(outputByte, 0, readResponse);
            }

            bos.flush();
            bos.close();
            bis.close();
            inputStream.close();

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(outputFile.getPath(), options);

            // Calculate the in-sized bitmap and decode it
            DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
            // Picks the same screen-relative targets as getImageFromResources.
            if (shorter) {
                if (smaller) {
                    options.inSampleSize = calculateInSampleSize(options,
                            (int) (metrics.widthPixels / 6.0f),
                            (int) (metrics.heightPixels / 6.0f));
                } else {
                    options.inSampleSize = calculateInSampleSize(options,
                            (int) (metrics.widthPixels / 12.0f),
                            (int) (metrics.heightPixels / 12.0f));
                }
            } else {
                options.inSampleSize = calculateInSampleSize(options,
                        metrics.widthPixels, metrics.heightPixels);
            }
            options.inJustDecodeBounds = false;
            imageBitmap = BitmapFactory.decodeFile(outputFile.getPath(), options);
        } catch (Exception e) {
            imageBitmap = null;
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is closed and the temporary file
            // is always removed. The decoded bitmap no longer needs the file.
            if (connection != null) {
                connection.disconnect();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }

            outputFile.delete();
        }

        return imageBitmap;
    }

    public static Bitmap getImageFromUrl(String url) {
        return getImageFromUrl(url, false);
    }

    /**
     * Draws an anti-aliased rounded rectangle as a mask, then draws the input with SRC_IN so only
     * pixels inside the mask keep their color and the corners stay transparent. pixels is used for
     * both corner radii. The output is ARGB_8888 so it has an alpha channel.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap input, int pixels) {
        final Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, (float) pixels, (float) pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        input.recycle();
        return output;
    }

    /**
     * Integer division drops the middle row for odd heights, so a 101-pixel source keeps 50 rows.
     */
    public static Bitmap getTopHalf(Bitmap source) {
        Bitmap topHalf = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight()/2);
        source.recycle();

        return topHalf;
    }

    /**
     * Zooms by 1.25 about the center and crops back to the original size. Example: 400x300 scales
     * to 500x375, and the crop starts at (50, 37). Null input returns null.
     */
    public static Bitmap zoomAndCrop(Bitmap source) {
        if (source == null) {
            return null;
        }

        int scaledWidth = source.getWidth();
        int scaledHeight = source.getHeight();
        // Matrix manipulations
        Matrix matrix = new Matrix();
        matrix.postScale(1.25f, 1.25f);
        // Create a bitmap scaled up by the matrix
        Bitmap scaledBitmap = Bitmap.createBitmap(source, 0,
                0, scaledWidth, scaledHeight, matrix, true);
        source.recycle();

        // Now find out the position (x,y) of the source bitmap on the scaled bitmap with given dimension
        int x = (scaledBitmap.getWidth() / 2) - (scaledWidth / 2);
        int y = (scaledBitmap.getHeight() / 2) - (scaledHeight / 2);
        // Crop the centered region of the original size out of the scaled bitmap
        Bitmap destinationBitmap = Bitmap.createBitmap(scaledBitmap, x, y, scaledWidth, scaledHeight);
        scaledBitmap.recycle();

        // Return the results
        return destinationBitmap;
    }

    private ImageUtils() {
    }
}
