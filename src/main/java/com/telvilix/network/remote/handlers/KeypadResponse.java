/*
 * Copies a keypad display update from the server into the device row. line1 and line2 become the
 * top and bottom LCD text, and the "lights" list becomes ten LED boolean columns. Only keys
 * present in the message are written, and no update is issued when none are.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeypadResponse
{

    private KeypadResponse()
    {
    }

    /**
     * Needs a non-empty deviceId and a "data" object; otherwise it returns without writing
     * anything.
     */
    public static void processEvent(final JSONObject json)
    {
        final String deviceId = json.optString("deviceId");
        final JSONObject data = json.optJSONObject("data");

        if (TextUtils.isEmpty(deviceId) || data == null)
        {
            return;
        }

        final ContentValues values = new ContentValues();

        // has() is checked first, so an absent line leaves the stored text unchanged while a
        // present empty string clears it.
        if (data.has("line1"))
        {
            values.put("lcd_top", data.optString("line1"));
        }

        if (data.has("line2"))
        {
            values.put("lcd_bottom", data.optString("line2"));
        }

        // Every LED is reset to false first, so the list is the complete set of lit LEDs. For
        // example, ["armed","stay"] leaves led_armed and led_stay true and the other eight false.
        // An empty array, or a "lights" value that is not an array, turns all ten off.
        if (data.has("lights"))
        {
            values.put("led_armed", false);
            values.put("led_bypass", false);
            values.put("led_cancel", false);
            values.put("led_chime", false);
            values.put("led_exit", false);
            values.put("led_fire", false);
            values.put("led_power", false);
            values.put("led_ready", false);
            values.put("led_stay", false);
            values.put("led_trouble", false);

            final JSONArray array = data.optJSONArray("lights");

            if (array != null)
            {
                String value;

                for (int i = 0; i < array.length(); i++)
                {
                    value = array.optString(i);

                    // Empty entries and unknown names are skipped, and matching is case-sensitive,
                    // so "Armed" sets nothing. Duplicate names only set the same column true
                    // again.
                    if (!TextUtils.isEmpty(value))
                    {
                        if (value.equals("armed"))
                        {
                            values.put("led_armed", true);
                        }
                        else if (value.equals("ready"))
                        {
                            values.put("led_ready", true);
                        }
                        else if (value.equals("chime"))
                        {
                            values.put("led_chime", true);
                        }
                        else if (value.equals("power"))
                        {
                            values.put("led_power", true);
                        }
                        else if (value.equals("stay"))
                        {
                            values.put("led_stay", true);
                        }
                        else if (value.equals("exit"))
                        {
                            values.put("led_exit", true);
                        }
                        else if (value.equals("bypass"))
                        {
                            values.put("led_bypass", true);
                        }
                        else if (value.equals("cancel"))
                        {
                            values.put("led_cancel", true);
                        }
                        else if (value.equals("fire"))
                        {
                            values.put("led_fire", true);
                        }
                        else if (value.equals("trouble"))
                        {
                            values.put("led_trouble", true);
                        }
                    }
                }

            }//if (array != null)

        }//if (data.has("lights"))

        // A message with "data" but none of the three keys leaves values empty, and this check
        // skips the update in that case.
        if (values.keySet().size() > 0)
        {
            App.getInstance().getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);
        }

    }//processEvent

}//class KeypadResponse
