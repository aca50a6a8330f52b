/*
 * Classifies camera hardware IDs and serial numbers by regex and by prefix, substring or exact-key
 * checks against the static tables filled in the static block. It then derives per-model UI values
 * such as aspect ratio and motion-area grid size from those checks. Every boolean check returns
 * false for a null or empty argument before any other test. The grid methods build on each other,
 * since getRowGrouping calls getAreaRows, and several checks reuse isDoorbell and isNewDoorbell.
 * Two methods read one column from the camera row addressed by appending the camera ID to
 * CamerasTable.CONTENT_URI.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraUtils {
    /**
     * Prefixes, not whole IDs: supportsDetectionArea rejects any ID that starts with one of these,
     * unless the ID contains "-JS1".
     */
    private static final HashSet<String> sMotionAreaNotSupportedIds = new HashSet<>();
    /**
     * Doorbell prefixes matched with startsWith, so "CAM-DB" also covers "CAM-DB-HS2…" and "CS-DB"
     * covers "CS-DB1C…". Only whether any prefix matches counts, so HashSet iteration order does
     * not matter.
     */
    private static final HashSet<String> sDbHardwareIds = new HashSet<>();
    /**
     * Exact-key map from older hardware IDs to their "-JS1" IDs. A key that is not in the map
     * yields null from getJSWHardwareId.
     */
    private static final HashMap<String, String> sJSWHardwareIds = new HashMap<>();

    /**
     * Must match the whole string: one letter or digit, then eight digits, then anything, e.g.
     * "D12345678XYZ" matches while "XD12345678" does not.
     */
    private static final Pattern HIK_SERIAL = Pattern.compile("^[a-zA-Z0-9]\\d{8}.*");
    /**
     * Whole-string match that allows non-word separators between groups, e.g. "DRXA-123456-ABCDE"
     * matches.
     */
    private static final Pattern JSW_SERIAL = Pattern.compile("^[cdCD][grGR][axAX]{2}\\W*\\d{6}\\W*[a-zA-Z]{5}.*");

    public static final float ASPECT_1X1  = 1.0f;
    public static final float ASPECT_4X3  = 4.0f / 3.0f;
    /**
     * Values are the written ratio, so 9X16 is 0.5625 and 4X3 is about 1.333.
     */
    public static final float ASPECT_9X16 = 9.0f / 16.0f;

    static {
        sDbHardwareIds.add("CS-CV330");
        sDbHardwareIds.add("CS-DB");
        sDbHardwareIds.add("CAM-DB");
        sDbHardwareIds.add("RE703");

        sJSWHardwareIds.put("DC-X2L", "CAM-360-JS1");
        sJSWHardwareIds.put("DP-D1L", "CAM-DB-JS1");
        sJSWHardwareIds.put("WAPP-RASXL", "CAM-OD-JS1-AI");

        sMotionAreaNotSupportedIds.add("CS-CV206-A");
        sMotionAreaNotSupportedIds.add("CS-CV206-B");
        sMotionAreaNotSupportedIds.add("CS-CV310-A");
        sMotionAreaNotSupportedIds.add("CAM-OD-HS2-AI");
    }

    /*** BEGIN HIK ***/

    public static String buildRegistrationStringFromHikQR(String src) {
        final Pattern serialPattern = Pattern.compile("[a-zA-Z0-9]\\d{8}");
        final Pattern codePattern = Pattern.compile("[a-zA-Z]{6,}");
        String serial = null, code = null;

        Matcher matcher = serialPattern.matcher(src);
        // find() takes the first qualifying run anywhere in src, so in "AB D12345678 XYZ" the
        // serial is "D12345678".
        if (matcher.find()) {
            serial = src.substring(matcher.start(), matcher.end());
        }
        if (TextUtils.isEmpty(serial)) {
            return null;
        }

        // The code search starts again from the beginning of src and does not depend on where the
        // serial was found. It takes the first run of six or more letters.
        matcher = codePattern.matcher(src);
        if (matcher.find()) {
            code = src.substring(matcher.start(), matcher.end());
        }
        if (TextUtils.isEmpty(code)) {
            return null;
        }

        // The result is three fields separated by carriage returns, and the serial and code form
        // the last two.
        return "??????\r" + serial + "\r" + code;
    }

    public static boolean isHikCam(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        return HIK_SERIAL.matcher(hardwareId).matches();
    }

    public static boolean isHikQRString(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        // Unlike the builder, this needs the letter code to come after the serial, with optional
        // whitespace between them.
        final Pattern serialPattern = Pattern.compile("^.*\\s*[a-zA-Z0-9]\\d{8}\\s*[a-zA-Z]{6,}\\s*.*");
        return serialPattern.matcher(hardwareId).matches();
    }

    /*** END HIK ***/


    /*** BEGIN JSW ***/

    public static String buildRegistrationStringFromJswQR(String src) {
        // find() searches the whole of src, so leading characters before the serial are allowed, as in isJswQRString.
        final Pattern serialPattern = Pattern.compile("[cdCD][grGR][axAX]{2}\\W*\\d{6}\\W*[a-zA-Z]{5}");
        String serial = null;

        Matcher matcher = serialPattern.matcher(src);
        if (matcher.find()) {
            serial = src.substring(matcher.start(), matcher.end());
        }
        if (TextUtils.isEmpty(serial)) {
            return null;
        }

        // Same three-field carriage-return layout as the Hik builder. Here the third field is
        // whatever the password generator returns at the time of the call.
        return "alula\r" + serial + "\r" + PasswordGenerator.generateJSWCameraPassword();
    }

    public static boolean isJSWCam(String serialNumber) {
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }

        return JSW_SERIAL.matcher(serialNumber).matches();
    }

    public static boolean isJswQRString(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        final Pattern serialPattern = Pattern.compile("^.*[cdCD][grGR][axAX]{2}\\W*\\d{6}\\W*[a-zA-Z]{5}.*");
        return serialPattern.matcher(hardwareId).matches();
    }

    public static String getJSWHardwareId(String oldHardwareId) {
        return sJSWHardwareIds.get(oldHardwareId);
    }

    /*** END JSW ***/

    public static boolean hasCustomFirmware(String firmwareVersion) {
        if (TextUtils.isEmpty(firmwareVersion)) {
            return false;
        }
        // The firmware version must be an integer in the last whitespace-separated token, e.g.
        // "V5.2 build 201015" gives 201015, which is at least 200909, so the result is true.
        String[] tokens = firmwareVersion.split("\\s+");
        int version = Integer.parseInt(tokens[tokens.length - 1]);
        return version >= 200909;
    }

    public static boolean isNewDoorbell(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        // Both prefixes also start with entries in sDbHardwareIds, so any new doorbell is also a
        // doorbell.
        return hardwareId.startsWith("CAM-DB-HS2") || hardwareId.startsWith("CS-DB1C");
    }

    public static boolean isDoorbell(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        for (String id : sDbHardwareIds) {
            if (hardwareId.startsWith(id)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDoorbell(ContentResolver resolver, String cameraId) {
        if (TextUtils.isEmpty(cameraId)) {
            return false;
        }

        String hardwareId = null;
        // This returns at most one row, for the single camera whose ID is appended to the URI.
        final Cursor cursor = resolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, cameraId),
                                             new String[] { "hardware_id" }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
            }
            cursor.close();
        }

        // If the cursor is null or has no row, hardwareId stays null and the string overload
        // returns false.
        return isDoorbell(hardwareId);
    }

    public static boolean isAlulaCam(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        // The ID is uppercased first, so lowercase IDs match too, e.g. "re703" counts.
        hardwareId = hardwareId.toUpperCase();
        return hardwareId.startsWith("RE7") || hardwareId.startsWith("CAM-DB-HS2") || hardwareId.startsWith("CAM-OD-HS2");
    }

    public static boolean supportsDetectionArea(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        // The "-JS1" test comes first and so overrides the deny list, e.g. "CAM-OD-HS2-AI-JS1" is
        // supported.
        if (hardwareId.contains("-JS1")) {
            return true;
        }

        for (String id : sMotionAreaNotSupportedIds) {
            if (hardwareId.startsWith(id)) {
                return false;
            }
        }

        return true;
    }

    public static boolean supportsHumanShape(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        return isNewDoorbell(hardwareId);
    }

    public static boolean supportsPrivacyMode(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        // This is true only for "-JS1" IDs that are not doorbells, e.g. "CAM-360-JS1" gives true,
        // while "CAM-DB-JS1" starts with "CAM-DB" and gives false.
        return !(isDoorbell(hardwareId) || hardwareId.startsWith("CS-LC1") || hardwareId.startsWith("CAM-OD-HS2-AI")) && hardwareId.contains("-JS1");
    }

    public static float getAspect(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId) || hardwareId.contains("-JS1")) {
            return ASPECT_9X16;
        }

        hardwareId = hardwareId.toUpperCase();

        // Example: "cs-db1c-x" is uppercased, then counts as a doorbell and a new doorbell, giving
        // 1:1. "CS-CV330" is an old doorbell, giving 4:3.
        return isDoorbell(hardwareId) ? isNewDoorbell(hardwareId) ? ASPECT_1X1 : ASPECT_4X3 : ASPECT_9X16;
    }

    public static boolean supportsNightVision(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return false;
        }

        return !hardwareId.startsWith("CAM-OD-HS2-AI");
    }

    public static boolean supportsClipStitching(String cameraId) {
        if (TextUtils.isEmpty(cameraId)) {
            return false;
        }

        boolean supported = false;

        Cursor cursor = App.getInstance().getContentResolver()
                .query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, cameraId), new String[] { "clip_stitching" }, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only a stored value of exactly 1 enables stitching. Any other value, or a
                // missing row, gives false.
                supported = (cursor.getInt(cursor.getColumnIndexOrThrow("clip_stitching")) == 1);
            }
            cursor.close();
        }

        return supported;
    }

    public static int getAreaRows(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return 18;
        }

        hardwareId = hardwareId.toUpperCase();
        // The order matters: "-JS1" gives 5 rows, then "CAM-OD-HS2" gives 14, then a new doorbell
        // gives 15, and anything else gives 18.
        return hardwareId.contains("-JS1") ? 5 : hardwareId.startsWith("CAM-OD-HS2") ? 14 : isNewDoorbell(hardwareId) ? 15 : 18;
    }

    public static int getAreaColumns(String hardwareId) {
        return hardwareId.toUpperCase().contains("-JS1") ? 5 : 22;
    }

    public static int getRowGrouping(String hardwareId) {
        if (TextUtils.isEmpty(hardwareId)) {
            return 2;
        }

        hardwareId = hardwareId.toUpperCase();
        if (hardwareId.contains("-JS1")) {
            return 1;
        }

        // An odd row count forces grouping 1, e.g. "CAM-DB-HS2" has 15 rows and gives 1.
        // "CAM-OD-HS2" has 14 rows and is not a doorbell, so it gives 2.
        boolean columnMarkers = (getAreaRows(hardwareId) % 2) == 1;
        return isDoorbell(hardwareId) || columnMarkers ? 1 : 2;
    }

    public static int getColumnGrouping(String hardwareId) {
        // Unlike getAreaColumns, this does not uppercase the ID before the "-JS1" test.
        return hardwareId.contains("-JS1") ? 1 : 2;
    }
}
