/*
 * Checks which fragment classes the app's factory methods pick for a legacy panel, using rows
 * inserted through the app's content resolver. PanelFragment.newInstance is driven by a devices
 * row's program_id and auto_cfg. LegacyStatusFragment.getInstance is driven by a helixes row's
 * sub_panel_type. Each helper inserts its rows and returns the id, so an insert can be nested
 * straight inside the factory call.
 */
package com.telvilix.fragments.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.telvilix.TestHost;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.panels.concord.ConcordPanelFragment;
import com.telvilix.fragments.panels.concord.ConcordStatusFragment;
import com.telvilix.fragments.panels.dsc.DscPanelFragment;
import com.telvilix.fragments.panels.dsc.DscStatusFragment;
import com.telvilix.fragments.panels.helix.BatFirePanelFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellStatusFragment;
import com.telvilix.fragments.panels.networx.NetworxPanelFragment;
import com.telvilix.fragments.panels.networx.NetworxStatusFragment;
import com.telvilix.fragments.panels.usig.UsigPanelFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which screen a legacy panel gets: by DeviceType from the devices row, by SubPanelType from the helixes row. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRulesTest {

    private ContentResolver mResolver;

    /**
     * TestHost.startProcess runs before the application's resolver is taken, once per test.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.startProcess();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The name column is filled with the id itself; only device_id, program_id and auto_cfg vary
     * between calls.
     */
    private String device(String id, int programId, int autoCfg) {
        ContentValues values = new ContentValues();
        values.put("device_id", id);
        values.put("name", id);
        values.put("program_id", programId);
        values.put("auto_cfg", autoCfg);
        mResolver.insert(DevicesTable.CONTENT_URI, values);
        return id;
    }

    /**
     * Inserts the devices row first, with program_id 34 and auto_cfg 0, then the helixes row that
     * points to it through device_id_fkey. A null type is stored as given.
     */
    private String subPanel(String id, String subPanelType) {
        device(id, 34, 0);
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", id);
        values.put("sub_panel_type", subPanelType);
        mResolver.insert(HelixesTable.CONTENT_URI, values);
        return id;
    }

    /**
     * Only the class of the returned fragment is compared.
     */
    private static Class<?> screen(String deviceId) {
        return PanelFragment.newInstance(deviceId).getClass();
    }

    /**
     * The codes map as follows: 4 and 7 give DSC, 3 Honeywell, 8 USIG and 9 Concord. 0x0105 is 261
     * and its low byte is 5, so it gives Networx. 10, 11, 12 and 200 give the unsupported screen,
     * and program id 35 gives the BAT fire screen despite auto_cfg 5.
     */
    @Test
    public void thePanelScreenFollowsTheProgramIdThenTheLowByteOfAutoCfg() {
        assertEquals(DscPanelFragment.class, screen(device("dsc4", 0, 4)));
        assertEquals(DscPanelFragment.class, screen(device("dsc7", 0, 7)));
        assertEquals(HoneywellPanelFragment.class, screen(device("hw3", 0, 3)));
        // only the low byte of auto_cfg names the panel
        assertEquals(NetworxPanelFragment.class, screen(device("networx", 0, 0x0105)));
        assertEquals(UsigPanelFragment.class, screen(device("usig", 0, 8)));
        assertEquals(ConcordPanelFragment.class, screen(device("concord", 0, 9)));
        // a program id wins over auto_cfg
        assertEquals(BatFirePanelFragment.class, screen(device("fire", 35, 5)));
        // types the app knows but has no screen for, and unknown panel bytes
        assertEquals(UnsupportedPanelFragment.class, screen(device("simon", 0, 12)));
        assertEquals(UnsupportedPanelFragment.class, screen(device("gateway", 0, 11)));
        assertEquals(UnsupportedPanelFragment.class, screen(device("unknown", 0, 10)));
        assertEquals(UnsupportedPanelFragment.class, screen(device("high", 0, 200)));
        // a device not stored reads as panel byte 0: Honeywell
        assertEquals(HoneywellPanelFragment.class, screen("missing"));

        // legacy panels take the keypad channel; a BAT fire panel keeps the Helix one
        assertEquals("device.keypad", PanelFragment.newInstance("dsc4").mChannelName);
        assertEquals("device.helix", PanelFragment.newInstance("fire").mChannelName);
        assertNull(PanelFragment.newInstance("unknown").mChannelName);
    }

    /**
     * getInstance is given null as its first argument throughout.
     */
    @Test
    public void theKeypadScreenFollowsTheSubPanelTypeOfTheHelixesRow() {
        assertEquals(HoneywellStatusFragment.class, LegacyStatusFragment.getInstance(null, subPanel("b1", "HW")).getClass());
        assertEquals(DscStatusFragment.class, LegacyStatusFragment.getInstance(null, subPanel("b2", "DSC")).getClass());
        assertEquals(ConcordStatusFragment.class, LegacyStatusFragment.getInstance(null, subPanel("b3", "GE Concord")).getClass());
        LegacyStatusFragment networx = LegacyStatusFragment.getInstance(null, subPanel("b4", "Networx"));
        assertEquals(NetworxStatusFragment.class, networx.getClass());
        // The Networx screen keeps the id it was created for.
        assertEquals("b4", networx.getDeviceId());
        // the name must match exactly; panels without a keypad screen and unknown rows get none
        assertNull(LegacyStatusFragment.getInstance(null, subPanel("b5", "hw")));
        assertNull(LegacyStatusFragment.getInstance(null, subPanel("b6", "SimonXT")));
        assertNull(LegacyStatusFragment.getInstance(null, subPanel("b7", null)));
        // b8 has a devices row but no helixes row, and still gets no screen.
        assertNull(LegacyStatusFragment.getInstance(null, device("b8", 34, 0)));
    }
}
