/*
 * Feeds cloud event JSON into EventResponse and HelixResponse and checks three kinds of output:
 * the broadcasts each handler sends, the timestamp kept per panel, and the rows written to the
 * Helix table, which ArmingLevel then reads. A receiver registered before each test turns every
 * matching local broadcast into an "action deviceId" string. Tests idle the main looper before
 * comparing that list, since local broadcasts are delivered through it. Tests that read rows back
 * first call storedPanel, so the device and Helix rows for panel 2001 exist.
 */
package com.telvilix.fragments.panels.helix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.remote.handlers.EventResponse;
import com.telvilix.network.remote.handlers.HelixResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the Helix screens rest on: alarm types from event codes, arming-level names, nak reasons. */
@RunWith(RobolectricTestRunner.class)
public class HelixRulesTest {

    /**
     * Filled by the receiver in arrival order, one "action deviceId" entry per broadcast; tests
     * compare the whole list, so an extra or reordered broadcast fails them.
     */
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.startProcess();
        // Drops receivers registered by earlier tests, so only the one registered below adds to
        // the list.
        TestHost.forgetReceivers();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "ACTION_INVALID_ACCESS_CODE", "ACTION_INSUFFICIENT_RESOURCES",
                "ACTION_INVALID_USER_NUMBER", "ACTION_BYPASS_NOT_ALLOWED", "ACTION_PROTEST_OPEN_ZONES",
                "ACTION_ZONE_BYPASS_FAILED", "ACTION_ALARM_CONFIRMED", "ACTION_ALARM_EVENT_RECEIVED" }) {
            filter.addAction(action);
        }
        // Registered on the application's local broadcast manager; a missing device id extra shows
        // up as "null" in the entry, because getStringExtra then returns null.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent.getAction() + " " + intent.getStringExtra("EXTRA_DEVICE_ID"));
            }
        }, filter);
    }

    /**
     * Wraps a Helix command response in the shape HelixResponse.processEvent reads: the device id
     * at the top, and the cmdrsp name with its payload under data.
     */
    private static JSONObject helixEvent(String cmdrsp, Object payload) throws Exception {
        return new JSONObject().put("deviceId", "2001")
                .put("data", new JSONObject().put("cmdrsp", cmdrsp).put("payload", payload));
    }

    /**
     * Nests a signal event as data.event.data, holding the device id, the event code as a string
     * and the entry date that EventResponse keeps per panel.
     */
    private static JSONObject signal(String code, String date) throws Exception {
        JSONObject data = new JSONObject().put("deviceId", "2001").put("signalEventCode", code).put("dateEntered", date);
        return new JSONObject().put("data", new JSONObject().put("event", new JSONObject().put("data", data)));
    }

    @Test
    public void alarmTypesFromEventCodes() throws Exception {
        assertEquals(AlarmType.FIRE, AlarmType.getFromEventCode(110));
        assertEquals(AlarmType.CARBON_MONO, AlarmType.getFromEventCode(162));
        assertEquals(AlarmType.INTRUSION, AlarmType.getFromEventCode(136));
        assertEquals(AlarmType.TAMPER, AlarmType.getFromEventCode(137));
        assertEquals(AlarmType.GENERIC, AlarmType.getFromEventCode(140));
        // a panic can't be cancelled or confirmed: it has no event code here
        assertNull(AlarmType.getFromEventCode(120));
        // Codes with no alarm type give null rather than GENERIC, so a caller gets no type at all
        // for them.
        assertNull(AlarmType.getFromEventCode(401));

        // the signal events: an alarm that can be confirmed, its confirmation, an opening, a panic
        EventResponse.processEvent(signal("130", "2026-12-17T10:00:00.000Z"));
        EventResponse.processEvent(signal("779", "2026-12-17T10:01:00.000Z"));
        EventResponse.processEvent(signal("120", "2026-12-17T10:02:00.000Z"));
        // Three events go in but only two broadcasts come out, because the 120 event sends none;
        // the first event's date is still the stored one afterwards, so the two later events did
        // not replace it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_ALARM_EVENT_RECEIVED 2001", "ACTION_ALARM_CONFIRMED 2001"), mBroadcasts);
        assertEquals("2026-12-17T10:00:00.000Z", EventResponse.sPanelEventTimestamps.get("2001"));
        // The timestamp is read straight after this call with no looper idle, so processEvent
        // stores it before returning; this event replaces the earlier date.
        EventResponse.processEvent(signal("401", "2026-12-17T10:03:00.000Z"));
        assertEquals("2026-12-17T10:03:00.000Z", EventResponse.sPanelEventTimestamps.get("2001"));
    }

    /** The account sync has stored panel 2001. */
    private static ContentResolver storedPanel() {
        // The Helix row refers to the device row through device_id_fkey; together they give the
        // queries by device id a row to read back.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put("device_id", "2001");
        resolver.insert(DevicesTable.CONTENT_URI, row);
        row = new ContentValues();
        row.put("device_id_fkey", "2001");
        resolver.insert(HelixesTable.CONTENT_URI, row);
        return resolver;
    }

    @Test
    public void armingLevelNamesFromThePanel() throws Exception {
        storedPanel();
        // the panel names levels 1-4; a name of several words is joined in camel case
        JSONArray items = new JSONArray();
        // Five items at indexes 0 to 4, where index i becomes level i + 1: index 3, "away", is
        // read back as level 4, and the empty fifth name is not stored, which leaves four levels.
        String[] names = { "disarm", "stay", "night", "away", "" };
        for (int i = 0; i < names.length; i++) {
            items.put(new JSONObject().put("index", i).put("value", names[i]));
        }
        // The panel status and the level names arrive in one sendMfd payload, and each entry is
        // picked out by its name field.
        HelixResponse.processEvent(helixEvent("sendMfd", new JSONArray()
                .put(new JSONObject().put("name", "panelStatus").put("value", new JSONObject().put("armingLevel", 1)))
                .put(new JSONObject().put("name", "armingLevelName").put("items", items))));
        String stored;
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, "2001"), new String[] { "arming_level_names" },
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            stored = cursor.getString(0);
        }
        // The column holds the levels as a JSON array of objects with level and name keys;
        // configureForPanel is given this same text below.
        JSONArray levels = new JSONArray(stored);
        assertEquals(4, levels.length());
        assertEquals(4, levels.getJSONObject(3).getInt("level"));
        assertEquals("away", levels.getJSONObject(3).getString("name"));

        // Sets up the levels from the stored names: LEVEL_5 had no name, so it is hidden, while
        // LEVEL_4 is shown.
        ArmingLevel.configureForPanel(stored);
        assertEquals(R.string.arm_stay, ArmingLevel.LEVEL_2.getButtonStringResourceId());
        assertEquals(R.string.armed_away, ArmingLevel.LEVEL_4.getStringResourceId());
        assertFalse(ArmingLevel.LEVEL_4.shouldHide());
        assertTrue(ArmingLevel.LEVEL_5.shouldHide());
        // the app asks for a level by its panel name; both names of a level lead to it
        assertEquals("stay", ArmingLevel.LEVEL_2.getJsonString());
        // getFromValue accepts a name or a number; the number 0 leads to LEVEL_1, just as the
        // panel's index 0 named the first level.
        assertEquals(ArmingLevel.LEVEL_3, ArmingLevel.getFromValue("motion"));
        assertEquals(ArmingLevel.LEVEL_1, ArmingLevel.getFromValue(0));
    }

    @Test
    public void nakReasonsBecomeBroadcasts() throws Exception {
        // Eight reasons give six broadcasts, in the order of the reasons. Only one of the two
        // access-code reasons leads to a broadcast, "Something Else" sends none, and the
        // Multi-field entry is matched by the reason nested in its data.
        JSONArray reasons = new JSONArray()
                .put(new JSONObject().put("reason", "Invalid Access Code"))
                // only this reason is matched with its case
                .put(new JSONObject().put("reason", "invalid access code"))
                .put(new JSONObject().put("reason", "protest open zones"))
                .put(new JSONObject().put("reason", "Multi-field")
                        .put("data", new JSONObject().put("reason", "Zone Bypass Failed")))
                .put(new JSONObject().put("reason", "Bypass Not Allowed"))
                .put(new JSONObject().put("reason", "Invalid User Number"))
                .put(new JSONObject().put("reason", "Insufficient Resources"))
                .put(new JSONObject().put("reason", "Something Else"));
        // The nak payload is an object whose nakReasons array is read entry by entry.
        HelixResponse.processEvent(helixEvent("nak", new JSONObject().put("nakReasons", reasons)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_INVALID_ACCESS_CODE 2001", "ACTION_PROTEST_OPEN_ZONES 2001",
                "ACTION_ZONE_BYPASS_FAILED 2001", "ACTION_BYPASS_NOT_ALLOWED 2001",
                "ACTION_INVALID_USER_NUMBER 2001", "ACTION_INSUFFICIENT_RESOURCES 2001"), mBroadcasts);
    }

    @Test
    public void aKeyfobStatusWithoutItemsLeavesTheRestOfThePayload() throws Exception {
        // The stored rows give the arming-level query below a row to read.
        ContentResolver resolver = storedPanel();
        // the keyfob entry carries no items; the panel status after it is still stored
        HelixResponse.processEvent(helixEvent("sendMfd", new JSONArray()
                .put(new JSONObject().put("name", "keyfobStatus"))
                .put(new JSONObject().put("name", "panelStatus").put("value", new JSONObject().put("armingLevel", 3)))));
        // Reading level 3 back shows that the entry after the item-less keyfobStatus was still
        // handled.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "2001"),
                new String[] { "arming_level" }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getInt(0));
        }
    }
}
