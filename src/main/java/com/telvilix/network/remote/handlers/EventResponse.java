/*
 * Reads a signal event pushed from the server and turns selected event codes into local broadcasts
 * or recorded timestamps. Code "779" broadcasts ACTION_ALARM_CONFIRMED for the device. Codes 100
 * to 199 whose AlarmType supports cancel/confirm record the event time and broadcast
 * ACTION_ALARM_EVENT_RECEIVED, while codes 400 to 499 only record the time. No timestamp is
 * recorded while StatusFragment.sInAlarm is set.
 */
package com.telvilix.network.remote.handlers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.fragments.panels.StatusFragment;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EventResponse
{

    private static final String TAG = "EventResponse";

    /**
     * Maps a device id to the dateEntered string of its latest recorded event. It is public and
     * concurrent, so other classes can read it, and a later event for the same device replaces the
     * earlier one.
     */
    public static final ConcurrentHashMap<String, String> sPanelEventTimestamps = new ConcurrentHashMap<String, String>();

    private EventResponse()
    {
    }

    /**
     * A missing key along data.event.data, a missing deviceId or signalEventCode, or a non-numeric
     * code throws. The catch swallows it, so nothing is recorded or broadcast.
     */
    public static void processEvent(final JSONObject json)
    {
        try
        {
            final JSONObject data = json.getJSONObject("data");
            final JSONObject event = data.getJSONObject("event");
            final JSONObject eventData = event.getJSONObject("data");
            final String deviceId = eventData.getString("deviceId");
            final String eventCode = eventData.getString("signalEventCode");

            if ("779".equalsIgnoreCase(eventCode))
            {
                final Intent intent = new Intent("ACTION_ALARM_CONFIRMED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
            else
            {
                final int eventCodeValue = Integer.parseInt(eventCode);

                // The ranges are half-open: 100 falls in this branch but 200 does not. Codes
                // outside both ranges are ignored.
                if (eventCodeValue >= 100 && eventCodeValue < 200)
                {
                    final AlarmType alarmType = AlarmType.getFromEventCode(eventCodeValue);

                    if (alarmType != null && alarmType.supportsCancelConfirm() && !StatusFragment.sInAlarm)
                    {
                        final String dateEntered = eventData.getString("dateEntered");
                        sPanelEventTimestamps.put(deviceId, dateEntered);
                        final Intent intent = new Intent("ACTION_ALARM_EVENT_RECEIVED");
                        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    }
                }
                else if (eventCodeValue >= 400 && eventCodeValue < 500)
                {
                    if (!StatusFragment.sInAlarm)
                    {
                        final String dateEntered = eventData.getString("dateEntered");
                        sPanelEventTimestamps.put(deviceId, dateEntered);
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }

    }//processEvent

}//class EventResponse
