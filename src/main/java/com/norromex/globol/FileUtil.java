/*
 * Saves a bitmap as a timestamped PNG in the shared Pictures/Screenshots/appname folder, through
 * one lazily created instance. On Android 11 and later the image goes to MediaStore as a pending
 * entry and is published only after the PNG is written. On older versions the file is written
 * straight to external storage and announced to the media scanner by broadcast. saveScreenShot
 * returns true only after a successful write.
 */
package com.norromex.globol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
    /**
     * This is the last folder name under Pictures/Screenshots on both storage paths.
     */
    private static final String appname = "your_app_name"; // 请将"your_app_name"替换为你的应用名
    private static FileUtil mFileUtil;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FileUtil getInstance() {
        if (mFileUtil == null) {
            mFileUtil = new FileUtil();
        }
        return mFileUtil;
    }

    /**
     * save screenShot
     */
    public boolean saveScreenShot(Context context, Bitmap bitmap, String screenShotName) {
        Long tsLong = System.currentTimeMillis();
        // The stamp uses the default locale and has 15 characters: 8 date digits, a dash and 6
        // time digits.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String ts = s.format(new Date(tsLong));

        // screenShotName becomes part of the format pattern, so a '%' in it is read as a
        // specifier. "cam" gives "cam_", then the stamp, then ".png".
        String strFileName = String.format(screenShotName + "_%s.png", ts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                    + File.separator + "Screenshots"+ File.separator + appname);
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, strFileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, tsLong / 1000);
            contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, tsLong / 1000);
            // The expiry is one day (86400000 ms) ahead, in seconds like the other dates, so an
            // entry left pending is eventually removed by the system.
            contentValues.put(MediaStore.Images.Media.DATE_EXPIRES, (tsLong + 86400000) / 1000);
            // IS_PENDING 1 hides the entry from other apps until the write finishes.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            try {
                try (OutputStream out = resolver.openOutputStream(uri)){
                    // PNG is lossless, so the quality 80 is ignored. A false return is turned into
                    // IOException so that the row is deleted below.
                    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)){
                        throw new IOException("Failed to compress");
                    }
                }
                // After clear(), the update sends only the pending flag and the cleared expiry.
                contentValues.clear();
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentValues.putNull(MediaStore.Images.Media.DATE_EXPIRES);
                resolver.update(uri, contentValues, null, null);
                return true;
            } catch (IOException e) {
                // Removes the half-written entry so no empty image stays in MediaStore.
                resolver.delete(uri, null);
                return false;
            }
        } else {
            try {
                File destDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots/" + appname);

                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                File destFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots/" + appname, strFileName);
                boolean written;
                // The stream is closed before the written flag is checked. A failed write deletes
                // the partial file in either branch.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);

                    bos.flush();
                } catch (Exception e) {
                    destFile.delete();
                    // Rethrown to the outer catch, which logs it and returns false.
                    throw e;
                }
                if (!written) {
                    destFile.delete();
                    return false;
                }

                // Asks the media scanner to index the new file so galleries show it on these older
                // versions.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(destFile));
                context.sendBroadcast(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
