/*
 * Turns camera JSON from the remote service into local content-provider rows. handleCamera reads
 * one camera's "data" object and builds a single row from it. It updates the camera row addressed
 * by the id, or inserts one when nothing matched, then creates the camera's notification channel;
 * for JSW-serial cameras it also opens a peer-to-peer connection. handleClips and handleEvents
 * each turn a page of clip or event records into video clip rows and follow the "next" link
 * recursively. They then prune this camera's rows whose end_time is 0 and notify observers of its
 * clip list. Each method catches every exception and only prints it.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraResponse
{

    private static final String TAG = "CameraResponse";

    private CameraResponse()
    {
    }

    /**
     * Returns true once the row is written, the channel is created and any JSW connection is
     * started. On any exception it deletes the channel keyed by cameraId and returns false.
     * Missing optional fields fall back to defaults, but unparsable JSON fails the whole call.
     */
    public static boolean handleCamera(final String cameraId, final String response)
    {
        final Context app = App.getInstance();
        final ContentResolver resolver = app.getContentResolver();

        try
        {
            // getJSONObject throws when "data" is absent, sending control straight to the catch
            // before anything is written.
            final JSONObject jData = (new JSONObject(response)).getJSONObject("data");
            final String serialNumber = jData.optString("serialNumber");
            final String password = jData.optString("verificationCode");
            final JSONObject joOnline = jData.optJSONObject("online");
            // online is true only when "online" is an object whose "value" is exactly 1; a missing
            // object, a missing value or any other number gives false.
            final boolean online = joOnline == null ? false : joOnline.optInt("value", 0) == 1;

            final ContentValues values = new ContentValues();
            values.put("online", online);
            final String recordMode = jData.optString("recordMode");
            // An empty or missing recordMode is stored as NULL rather than as an empty string.
            if (TextUtils.isEmpty(recordMode))
            {
                values.putNull("record_mode");
            }
            else
            {
                values.put("record_mode", recordMode);
            }

            values.put("person_detect", jData.optBoolean("humanoidDetectionEnabled"));

            String hardwareId = jData.optString("hardwareId");
            if (!TextUtils.isEmpty(hardwareId))
            {
                // Only the text before the first run of whitespace is kept, e.g. "ABC 123" becomes
                // "ABC". This trimmed id drives the detection-area, doorbell and channel-group
                // choices below.
                hardwareId = hardwareId.split("\\s+")[0]; // keep only the first token
            }

            // default "alula"
            final String brand = jData.optString("brand", "alula").toLowerCase();
            // The check runs on the lowercased brand: any brand containing "z" or "v" is stored as
            // ezviz, and everything else, including the "alula" default, is stored as alula.
            final boolean isEzviz = brand.contains("z") || brand.contains("v");
            final String brandName = isEzviz ? "ezviz" : "alula";

            final String name = jData.optString("name");

            values.put("brand", brandName);
            values.put("hardware_id", hardwareId);
            values.put("key_code", password);
            values.put("manuf", jData.optString("manufacturer"));
            values.put("name", name);
            values.put("online", online);
            values.put("serial_number", serialNumber);
            // isEncrypt is an int flag; only the value 1 is stored as encrypted, and absence
            // counts as 0.
            values.put("encrypted", (jData.optInt("isEncrypt", 0) == 1));
            values.put("accountId", jData.optString("accountId", "alula"));
            values.put("detect_sensitivity", jData.optInt("motionSensitivity", 3));
            // detect_area and pir_range start as NULL so that stale values are cleared on update;
            // the doorbell and motion-area branches below overwrite them when the response carries
            // data.
            values.putNull("detect_area");
            values.put("timezone_id", jData.optString("timezoneId"));
            values.putNull(("pir_range"));

            // isJsw is computed once. It keeps JSW cameras out of the settings block and the
            // detection-area handling below, and it decides the peer-to-peer connect at the end.
            final boolean isJsw = CameraUtils.isJSWCam(serialNumber);

            if (!isJsw)
            {
                // The raw int goes into detect_enabled unchanged, so -1 is stored when
                // motionDetection is absent.
                final int motionDetection = jData.optInt("motionDetection", -1);
                values.put("alarm_sound_mode", jData.optInt("alarmSound", 2));
                values.put("channel_number", jData.optString("channelNo"));
                values.put("ir_light", jData.optBoolean("infrared"));
                values.put("detect_enabled", motionDetection);
                values.put("sleep_mode", jData.optString("privacyStatus"));
                values.put("time_format", jData.optInt("timeFormat"));
                values.put("microphone", jData.optBoolean("microphone"));
            }

            // clip_stitching is written only when the response carries "features"; otherwise an
            // existing row keeps its current value, because update leaves unlisted columns alone.
            if (jData.has("features"))
            {
                final JSONObject features = jData.optJSONObject("features");
                values.put("clip_stitching", features.optBoolean("clipStitchingEnabled", false));
            }

            if (!isJsw && CameraUtils.supportsDetectionArea(hardwareId))
            {
                if (CameraUtils.isDoorbell(hardwareId))
                {
                    // A doorbell response without "config" triggers separate CameraRequest calls
                    // for both the radial area and the chime info instead of reading them here.
                    final JSONObject config = jData.optJSONObject("config");

                    if (config == null)
                    {
                        CameraRequest.getRadialMotionDetectionArea(resolver, cameraId);
                        CameraRequest.getDoorbellChimeInfo(resolver, cameraId);
                    }
                    else
                    {
                        final JSONObject pir = config.optJSONObject("pir");

                        if (pir == null)
                        {
                            CameraRequest.getRadialMotionDetectionArea(resolver, cameraId);
                        }
                        else
                        {
                            // The area is trimmed and wrapped in brackets where they are missing,
                            // e.g. "1,2,3" becomes "[1,2,3]", while "[1,2,3]" is stored unchanged.
                            String detectArea = pir.optString("area");
                            if (!TextUtils.isEmpty(detectArea))
                            {
                                detectArea = detectArea.trim();

                                if (!detectArea.startsWith("["))
                                {
                                    detectArea = "[" + detectArea;
                                }

                                if (!detectArea.endsWith("]"))
                                {
                                    detectArea += "]";
                                }

                                values.put("detect_area", detectArea);

                            }//if (!TextUtils.isEmpty(detectArea))

                            // pir_range falls back to 3 when "pir" has no sensitivity.
                            values.put("pir_range", pir.optInt("sensitivity", 3));

                        }//if (pir == null)

                        final JSONObject chime = config.optJSONObject("chime");

                        if (chime == null)
                        {
                            CameraRequest.getDoorbellChimeInfo(resolver, cameraId);
                        }
                        else
                        {
                            // getInt throws if "type" or "duration" is missing. That aborts the
                            // whole method: nothing is written, the channel is deleted and false
                            // is returned.
                            final int chimeMode = chime.getInt("type");
                            final int chimeDuration = chime.getInt("duration");
                            values.put("chime_mode", chimeMode);
                            values.put("chime_duration", chimeDuration);
                        }//if (chime != null)

                    }//if (config != null)

                }//if (CameraUtils.isDoorbell(hardwareId))

                // A non-empty motionDetectionArea writes detect_area again, so it replaces any
                // doorbell pir area set above. An empty value leaves detect_area as it was and
                // requests the rectangular area instead.
                if (jData.has("motionDetectionArea"))
                {
                    String detectArea = jData.optString("motionDetectionArea");

                    if (TextUtils.isEmpty(detectArea))
                    {
                        CameraRequest.getRectangularMotionDetectionArea(resolver, cameraId);
                    }
                    else
                    {
                        detectArea = detectArea.trim();

                        if (!detectArea.startsWith("["))
                        {
                            detectArea = "[" + detectArea;
                        }

                        if (!detectArea.endsWith("]"))
                        {
                            detectArea += "]";
                        }

                        values.put("detect_area", detectArea);

                    }//if (TextUtils.isEmpty(detectArea))

                }//if (jData.has("motionDetectionArea"))

            }//if (!CameraUtils.isJSWCam(serialNumber) && ...)

            // video quality level
            values.put("video_level", jData.optInt("videoLevel", 1));

            // The update targets the row addressed by cameraId. When it changes no rows, the same
            // values plus device_id_fkey are inserted as a new row, so the pair acts as an upsert.
            if (resolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, cameraId), values, null, null) == 0)
            {
                values.put("device_id_fkey", cameraId);
                resolver.insert(CamerasTable.CONTENT_URI, values);
            }

            String channelGroupId;
            int notificationImportance;

            if (CameraUtils.isDoorbell(hardwareId))
            {
                channelGroupId = app.getString(R.string.notif_channel_group_id_doorbell);
                notificationImportance = 5; // max importance
            }
            else
            {
                channelGroupId = app.getString(R.string.notif_channel_group_id_video);
                notificationImportance = 3; // default importance
            }

            // The channel is keyed by cameraId and titled with the camera name, the same key the
            // catch block uses to delete it.
            NotificationUtils.createChannel(channelGroupId, cameraId, name, notificationImportance);

            if (isJsw)
            {
                //====================
                // connect the p2p camera as soon as it is added
                //
                final JswP2PCamera camera = JswP2PCamera.getJswCamera(serialNumber);
                // The shared listener is attached before connect is called with the verification
                // code, so it is in place for whatever the connection reports.
                camera.addCameraListener(JSWCameraResponseListener.getInstance());
                camera.connect(password);
            }

            return true;

        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
            NotificationUtils.deleteChannel(cameraId); // in case the channel was created
            return false;
        }

    }//handleCamera

    /**
     * Returns silently on an empty response. Each "data" entry becomes one row unless its url is
     * empty or starts with "undefined". Unlike handleEvents, device_id_fkey comes from the clip's
     * own device id rather than from the cameraId argument.
     */
    public static void handleClips(final ContentResolver resolver, final String cameraId, final String response)
    {
        if (TextUtils.isEmpty(response))
        {
            return;
        }

        try
        {
            final JSONObject json = new JSONObject(response);
            final ArrayList<ContentValues> array = new ArrayList<>();
            final JSONArray camClips = json.optJSONArray("data");
            // A missing "data" array gives zero iterations. The empty bulk insert, the paging, the
            // pruning and the notify still run.
            for (int i = 0; camClips != null && i < camClips.length(); i++)
            {
                final JSONObject camClip = camClips.optJSONObject(i);

                final String url = camClip.optString("url");

                if (TextUtils.isEmpty(url) || url.startsWith("undefined"))
                {
                    continue;
                }

                final JSONObject device = camClip.optJSONObject("device");
                final JSONObject event = camClip.optJSONObject("event");

                final ContentValues values = new ContentValues();
                values.put("device_id_fkey", device.optString("id"));
                values.put("_id", camClip.optString("id"));
                values.put("start_time", camClip.optLong("startTime"));
                values.put("end_time", camClip.optLong("endTime"));
                values.put("event_type", event.optString("type"));
                // The length is rounded to the nearest whole number, e.g. 12.4 gives 12 and 12.5
                // gives 13.
                values.put("length", Math.round(camClip.optDouble("length")));
                values.put("size", camClip.optLong("size"));
                values.put("url", url);
                values.put("gif", camClip.optString("gif"));
                values.put("thumb", camClip.optString("thumb"));
                values.put("mediumUrl", camClip.optString("mediumUrl"));
                values.put("resolution", camClip.optString("resolution"));

                array.add(values);
            }

            final ContentValues[] valueArray = new ContentValues[array.size()];
            array.toArray(valueArray);
            // Rows go through the "no_notice" path; the single notifyChange at the end is the
            // signal observers get for this camera's list.
            resolver.bulkInsert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), valueArray);

            final JSONObject links = json.optJSONObject("links");

            if (links != null)
            {
                final String nextLink = links.optString("next");

                // A literal "null" string counts as no link. Otherwise the next page is processed
                // by recursion before this page's pruning, so the deepest page finishes first.
                if (!TextUtils.isEmpty(nextLink) && !nextLink.equalsIgnoreCase("null"))
                {
                    // The next-link path is appended to a fixed video base URL and passed to
                    // AlulaRequest.handleNextLink. Whatever that returns becomes the response text
                    // for the recursive call.
                    final String nextUrl = AlulaRequest.handleNextLink("https://api.service.example/video" + nextLink);
                    handleClips(resolver, cameraId, nextUrl);

                }//if (!TextUtils.isEmpty(nextLink))

            }//if (links != null)

            // Rows for this camera with end_time 0 are deleted after inserting. This runs once per
            // recursion level, so every page is followed by its own prune.
            resolver.delete(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, cameraId), "end_time = 0", null);

            resolver.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, cameraId), null);

        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }

    }//handleClips

    /**
     * Follows the same insert, page, prune and notify flow as handleClips, but for an event format
     * whose fields sit under "attributes". Entries with an empty playlistUrl, or one starting with
     * "undefined", are skipped, and every row is tagged with the cameraId argument.
     */
    public static void handleEvents(final ContentResolver resolver, final String cameraId, final String response)
    {
        if (TextUtils.isEmpty(response))
        {
            return;
        }

        try
        {
            final JSONObject json = new JSONObject(response);
            final ArrayList<ContentValues> array = new ArrayList<>();
            final JSONArray result = json.optJSONArray("data");

            for (int i = 0; result != null && i < result.length(); i++)
            {
                final JSONObject camEvent = result.optJSONObject(i);
                final JSONObject attr = camEvent.optJSONObject("attributes");
                final String playlistUrl = attr.optString("playlistUrl");

                if (TextUtils.isEmpty(playlistUrl) || playlistUrl.startsWith("undefined"))
                {
                    continue;
                }

                final long startTime = attr.optLong("startTime");
                final int duration = attr.optInt("duration");
                // A missing type defaults to "motion"; all types are lowercased, so "Motion" and
                // "motion" store the same way.
                final String type = attr.optString("type", "motion").toLowerCase();

                final ContentValues values = new ContentValues();
                values.put("device_id_fkey", cameraId);
                values.put("download_url", attr.optString("downloadUrl"));
                values.put("_id", camEvent.optString("id"));
                values.put("start_time", startTime);
                // The 1000L forces long arithmetic so large durations cannot overflow an int, e.g.
                // startTime 5000 with duration 15 gives 5000 + 15000 = 20000. Only an entry with
                // startTime 0 and duration 0 ends up with end_time 0 and is removed by the prune
                // below.
                values.put("end_time", startTime + (duration * 1000L));
                values.put("event_type", type);
                values.put("length", duration);
                values.put("size", attr.optLong("size"));
                values.put("mediumUrl", playlistUrl);
                values.put("url", playlistUrl);  // same
                values.put("thumb", attr.optString("thumbnailUrl"));
                // gif and resolution are set NULL explicitly, so event rows carry the same columns
                // as clip rows.
                values.putNull("gif");
                values.putNull("resolution");
                array.add(values);
            }

            final ContentValues[] valueArray = new ContentValues[array.size()];
            array.toArray(valueArray);
            resolver.bulkInsert(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, "no_notice"), valueArray);

            final JSONObject links = json.optJSONObject("links");

            if (links != null)
            {
                final String nextLink = links.optString("next");

                if (!TextUtils.isEmpty(nextLink) && !nextLink.equalsIgnoreCase("null"))
                {
                    final String nextUrl = AlulaRequest.handleNextLink("https://api.service.example/video" + nextLink);
                    handleEvents(resolver, cameraId, nextUrl);

                }//if (!TextUtils.isEmpty(nextLink))

            }//if (links != null)

            resolver.delete(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, cameraId), "end_time = 0", null);

            resolver.notifyChange(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, cameraId), null);

        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }

    }//handleEvents

}//class CameraResponse
