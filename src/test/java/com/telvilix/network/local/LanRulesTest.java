/*
 * Checks the LAN link's framing through a Connection subclass that records each frame instead of
 * sending it. HelixRequest queues commands and sends the next one only after acknowledge is called
 * with the type it is waiting for. Each frame starts with a length byte that counts the whole
 * frame, then a type byte and the body. Authentication seals the session key with 3DES under a key
 * taken from the password's SHA-256 digest. HelixProtocol.processResponse decodes a panel status
 * frame into the Helix row for the link's device id.
 */
package com.telvilix.network.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.TestHost;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The rules of the LAN link: frame lengths and types, 3DES, the panel status bit map. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {

    /** A link that keeps what it sends instead of putting it on the wire. */
    private static final class Link extends Connection {
        /**
         * The bytes of each frame in send order; index 0 is the first command sent.
         */
        final List<byte[]> mSent = new ArrayList<>();

        Link(String deviceId) {
            setDeviceId(deviceId);
            // Marked connected at once, so queued requests go out without any connection step.
            setConnected();
        }

        @Override
        public void send(ByteBuffer frame) {
            // Copies everything from the buffer's position to its limit, which also moves the
            // position to the end.
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);
            mSent.add(bytes);
        }

        /**
         * receive and reconnect do nothing; the tests call acknowledge and processResponse
         * themselves.
         */
        @Override
        public void receive(ByteBuffer frame) {
        }

        @Override
        protected void reconnect() {
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startProcess();
    }

    private static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        // ECB with no padding decrypts whole 8-byte blocks and leaves any zero padding in the
        // result, which the block check below depends on.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    @Test
    public void commandFramesCarryTheirLengthAndTypeAndGoOneAtATime() {
        Link link = new Link("lan-frames");
        HelixRequest.requestPanelStatus(link);
        HelixRequest.requestZoneConfigurations(link, 3, 5);
        HelixRequest.requestSetArmingLevel(link, 4, true, true, 7);

        // only the first is on its way until the panel answers it
        assertEquals(1, link.mSent.size());
        // The first byte, 3, is the frame's full length: the length byte, COMMAND and
        // PANEL_STATUS.
        assertArrayEquals(new byte[] { 3, HelixProtocol.COMMAND, HelixProtocol.PANEL_STATUS }, link.mSent.get(0));
        // an answer of another type (one the panel sends by itself) moves nothing
        link.acknowledge(HelixProtocol.HIGHEST_USED_INDICES);
        assertEquals(1, link.mSent.size());

        link.acknowledge(HelixProtocol.PANEL_STATUS);
        // Length 5 is the three header bytes plus the zone request's two arguments, 3 and 5.
        assertArrayEquals(new byte[] { 5, HelixProtocol.COMMAND, HelixProtocol.ZONE_CONFIGURATIONS, 3, 5 },
                link.mSent.get(1));
        // In the arming frame, the flags true and true give 1 + 2 = 3 in the fifth byte, and the
        // frame is six bytes long.
        link.acknowledge(HelixProtocol.ZONE_CONFIGURATIONS);
        // level, flags (skip entry delay 1, arm silently 2), user number
        assertArrayEquals(new byte[] { 6, HelixProtocol.COMMAND, HelixProtocol.SET_ARMING_LEVEL, 4, 3, 7 },
                link.mSent.get(2));
    }

    @Test
    public void authenticationSealsTheSessionKeyWithThePasswordAnd3desPadsToBlocks() throws Exception {
        // The 24 bytes 3, 14, 25 and so on come from i * 11 + 3; 24 is the key length 3DES takes.
        byte[] sessionKey = new byte[24];
        for (int i = 0; i < sessionKey.length; i++) {
            sessionKey[i] = (byte) (i * 11 + 3);
        }
        // The sequence 0x0102 is written big-endian, so frame[2] is 1 and frame[3] is 2. The
        // five-byte name fills indexes 5 to 9, and the sealed key starts at index 10.
        byte[] frame = HelixProtocol.assemblePrivateAuthenticationData("owner", "owner-lan-1", 0x0102, sessionKey);

        // [length, AUTHENTICATE, sequence (big-endian), name length, name, sealed key]
        assertEquals(frame.length, frame[0] & 0xFF);
        assertEquals(HelixProtocol.AUTHENTICATE, frame[1]);
        assertEquals(1, frame[2]);
        assertEquals(2, frame[3]);
        assertEquals(5, frame[4]);
        assertEquals("owner", new String(frame, 5, 5, StandardCharsets.US_ASCII));
        // The password key is the first 24 of the 32 bytes of the SHA-256 digest of the password's
        // UTF-8 bytes.
        byte[] passwordKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest("owner-lan-1".getBytes(StandardCharsets.UTF_8)), 24);
        assertArrayEquals(sessionKey, decrypt(Arrays.copyOfRange(frame, 10, frame.length), passwordKey));

        // a command's 3 bytes become one 8-byte block: the length byte tells where the data ends
        byte[] sealed = Encryption.encrypt3DES(new byte[] { HelixProtocol.SET_ARMING_LEVEL, 2, 0 }, sessionKey);
        // Data is zero-padded up to a multiple of 8 bytes: 3 bytes give 8, and 9 bytes give 16.
        assertEquals(8, sealed.length);
        assertArrayEquals(new byte[] { HelixProtocol.SET_ARMING_LEVEL, 2, 0, 0, 0, 0, 0, 0 }, decrypt(sealed, sessionKey));
        assertEquals(16, Encryption.encrypt3DES(new byte[9], sessionKey).length);
    }

    @Test
    public void panelStatusBitsFillThePanelsRowAndABadLengthIsRefused() throws Exception {
        Link link = new Link("lan-status");
        ContentValues device = new ContentValues();
        device.put("device_id", "lan-status");
        device.put("program_id", 32);
        App.getInstance().getContentResolver().insert(DevicesTable.CONTENT_URI, device);
        // Only the bits set below are raised; every other bit, including bytes 6 to 9, stays zero,
        // which is why low battery and silent arming read back as 0.
        byte[] payload = new byte[14];
        payload[0] = 0b0000_0001;                  // AC failure
        // (4 << 3) | 0b010 is 34, with the alarm type in bits 3 and up and the entry-delay flag in
        // bit 1.
        payload[1] = (byte) ((4 << 3) | 0b010);    // intrusion alarm, in entry delay
        payload[2] = 1;                            // fire in the alarm memory
        payload[3] = 0b0100_0001;                  // open zones, a zone protests arming
        payload[4] = 30;                           // delay timer
        payload[5] = (byte) (0b0100_0000 | 3);     // chime on, level 3
        // ByteBuffer writes big-endian, so bytes 10 and 11 hold 0x12, 0x34 and bytes 12 and 13
        // hold 0xBE, 0xEF; reading 0xBEEF back as 48879 shows the version is taken as unsigned.
        ByteBuffer.wrap(payload, 10, 4).putShort((short) 0x1234).putShort((short) 0xBEEF);
        // 16 is the length byte plus the type byte plus the 14 payload bytes; rewind puts the
        // position back on the length byte for the parser.
        ByteBuffer frame = ByteBuffer.allocate(16).put((byte) 16).put(HelixProtocol.PANEL_STATUS).put(payload);
        frame.rewind();

        HelixProtocol.processResponse(App.getInstance(), frame, link);

        try (Cursor row = App.getInstance().getContentResolver().query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, "lan-status"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3, row.getInt(row.getColumnIndexOrThrow("arming_level")));
            assertEquals("Intrusion", row.getString(row.getColumnIndexOrThrow("alarm_type")));
            assertEquals("Fire", row.getString(row.getColumnIndexOrThrow("alarm_type_memory")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("ac_failure")));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("low_battery")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("in_entry_delay")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("open_zones")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("arming_protest")));
            assertEquals(30, row.getInt(row.getColumnIndexOrThrow("delay_timer")));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("chime_mode_enabled")));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("arming_silent")));
            assertEquals(0x1234, row.getInt(row.getColumnIndexOrThrow("config_data_version")));
            assertEquals(0xBEEF, row.getInt(row.getColumnIndexOrThrow("status_version")));
        }
        // a new configuration version: the panel's entry counts are asked for
        assertArrayEquals(new byte[] { 3, HelixProtocol.COMMAND, HelixProtocol.HIGHEST_USED_INDICES },
                link.mSent.get(0));

        // a frame shorter than its length byte says is refused (the link sends its command again)
        ByteBuffer cut = ByteBuffer.allocate(10).put((byte) 16).put(HelixProtocol.PANEL_STATUS);
        // The buffer holds 10 bytes while its length byte says 16, so processResponse throws
        // IllegalArgumentException instead of reading past the end.
        cut.rewind();
        try {
            HelixProtocol.processResponse(App.getInstance(), cut, link);
            fail("a cut frame was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
