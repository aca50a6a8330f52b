/*
 * Drives the app under Robolectric against a cloud server started by TestHost and camera objects
 * looked up in JswCameras, then checks both what the screens show and what the camera object
 * recorded. Before and after each test, CamerasTest.newProcess resets process state, and tearDown
 * stops any server a test started. The UI tests share helpers: garageOnline opens the list and
 * waits for the Garage row to show an empty status, openSettings opens the settings screen from a
 * row, and column reads the stored camera row through the content resolver. The protocol tests
 * call the SDK classes directly: readPacket pulls one framed packet off a PPCS session, aes
 * recomputes the login crypto, ioctrl builds decoded reply packets, and Processor records what
 * BaseCmdProcessor passes to its listener.
 */
package com.telvilix.fragments.cameras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.norromex.JSWSmartCameraSDK;
import com.norromex.beans.IPCCmdBean;
import com.norromex.command.BasicCmdUtil;
import com.norromex.ipcProtocol.BaseIO;
import com.norromex.ipcProtocol.ProtocolCoder;
import com.norromex.processor.BaseCmdProcessor;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Packet;
import com.p2p.pppp_api.PPCS_APIs;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.JSWLivePlayerActivity;
import com.telvilix.branding.BrandableSeekBarPreference;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.fragments.cameras.jsw.JSWSettingsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.time.Duration;

import standin.cloud.CloudServer;
import standin.jsw.JswCamera;
import standin.jsw.JswCameras;

/**
 * The JSW camera "Garage" of the seeded owner, over the P2P stand-in: the list keeps it connected
 * and stores its state; live view; settings; adding one over Bluetooth. Then the rules they rest
 * on (packet framing, the AES login, the IOCTRL structs' byte layouts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class JswCamerasTest {

    /**
     * The camera's id on the cloud side: the key of its entry in the server's "cameras" state, and
     * the device id the camera receives at byte 2 of the cloud struct.
     */
    static final String GARAGE = "2004";
    /**
     * The camera's serial: JswCameras looks the camera object up by it, and it is the path segment
     * of the camera's row under CamerasTable.CONTENT_URI.
     */
    static final String GARAGE_SERIAL = "DGAX-200004-KQWNX";

    /**
     * Set only by tests that call TestHost.start. It stays null in the protocol tests, which never
     * start a server, and tearDown still passes it to TestHost.stop.
     */
    private CloudServer mCloud;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh process state, so no connection or stored row carries over
        // from an earlier test.
        CamerasTest.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before the second reset, so the reset does not run while the
        // server is still up.
        TestHost.stop(mCloud);
        CamerasTest.newProcess();
    }

    /** The list's row of the camera with that name as it is shown now, or null. */
    static View shownRow(CameraListFragment list, String name) {
        // Only the children the RecyclerView has attached are scanned, so a row that is not laid
        // out yet gives null. The callers poll inside waitFor for that reason.
        RecyclerView recycler = list.getListView();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            // contentEquals compares the shown CharSequence, which may be a Spanned, without
            // turning it into a String.
            if (name.contentEquals(((TextView) child.findViewById(R.id.name)).getText())) {
                return child;
            }
        }
        return null;
    }

    /** A column of the camera's row in the cameras table. */
    static String column(String serial, String name) {
        // The serial appended to the content URI selects one camera, and the projection asks for
        // the named column only. try-with-resources closes the cursor, and Java skips the close
        // when query returned null.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(CamerasTable.CONTENT_URI, serial), new String[] {name}, null, null, null)) {
            // Gives null both when there is no cursor and when the camera has no row, so waitFor
            // checks on a column simply keep polling until the row is written.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Logs in, opens the cameras and waits until the list shows the JSW camera online. */
    static View garageOnline(CloudServer cloud, MainActivity[] activity) throws Exception {
        // The array is an out parameter, so the caller also gets the MainActivity and can follow
        // the intents it starts.
        activity[0] = CamerasTest.openCameras(cloud);
        CameraListFragment list = CamerasTest.cameraList(activity[0]);
        View[] row = new View[1];
        // The row is looked up again on each poll because the list may rebind its views. An empty
        // camera_status text is what the list shows for a camera that is online.
        TestHost.waitFor("the camera online", () -> {
            row[0] = shownRow(list, "Garage");
            return row[0] != null && "".equals(CamerasTest.text(row[0], R.id.camera_status));
        });
        return row[0];
    }

    static void touch(View view, int action) {
        // The event goes to view position (1,1) with down time, event time and meta state all 0.
        // Only the action matters to the buttons pressed here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        // Idling the main looper runs the handlers the touch posted before the test goes on and
        // checks the camera.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's surface view has no surface; the window gives it one, as the platform does. */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewOnScreen extends ShadowSurfaceView {
        /**
         * One holder per shadow instance, so each getHolder call returns the same holder and the
         * same Surface. The surface is backed by a SurfaceTexture with texture name 0.
         */
        private final SurfaceHolder mHolder = new FakeSurfaceHolder() {
            private final Surface mSurface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }

    @Test
    @Config(shadows = ShadowSurfaceViewOnScreen.class)
    public void liveViewPlaysTalksTakesASnapshotAndSetsTheCamera() throws Exception {
        // The server must be running before the camera list logs in. The camera object found by
        // serial is the one the app then talks to, and it counts the bytes and frames it serves.
        mCloud = TestHost.start();
        JswCamera camera = JswCameras.find(GARAGE_SERIAL);
        MainActivity[] main = new MainActivity[1];
        View garage = garageOnline(mCloud, main);

        garage.findViewById(R.id.live_capture).performClick();
        // The click starts the player through an intent. TestHost.next takes that intent, and
        // TestHost.open creates the activity from it.
        Intent intent = TestHost.next(main[0]);
        assertEquals(JSWLivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        JSWLivePlayerActivity player = TestHost.open(intent);
        // playback starts a moment after the screen opens: the camera streams, the app reads it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.waitFor("the live video", () -> camera.getMediaBytesRead() > 2000);
        // on a metered network the camera sends low quality
        TestHost.waitFor("the video parameters", () -> player.findViewById(R.id.flipImage).isEnabled()
                && "256 kb/s".equals(((TextView) player.findViewById(R.id.flow_rate)).getText().toString()));
        // Quality 2 is the low level, shown as 256 kb/s. The reply test below decodes byte value 2
        // as "low".
        assertEquals(2, camera.getQuality());

        // push to talk: the camera's speaker gets the phone's microphone while the button is held
        View talk = player.findViewById(R.id.talk_btn);
        touch(talk, MotionEvent.ACTION_DOWN);
        // The camera must receive at least 640 bytes of voice while the button is held down.
        TestHost.waitFor("the voice at the camera", () -> camera.getTalkBytes() >= 640);
        touch(talk, MotionEvent.ACTION_UP);

        // snapshot: the camera's picture is saved in the pictures folder
        File folder = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                player.getString(R.string.app_name)), "Garage");
        player.findViewById(R.id.capture).performClick();
        TestHost.waitFor("the saved snapshot", () -> {
            File[] files = folder.listFiles();
            return files != null && files.length == 1 && files[0].length() > 0;
        });

        // flip, then mirror: the camera's picture turns
        player.findViewById(R.id.flipImage).performClick();
        // After flip the camera's orientation is 1, and after mirror it is 3. 3 is also the byte
        // setVideoFlip("both") writes. Each next click is made only once the mirror button is
        // enabled again.
        TestHost.waitFor("the flipped picture", () -> camera.getOrientation() == 1 && player.findViewById(R.id.mirrorImage).isEnabled());
        player.findViewById(R.id.mirrorImage).performClick();
        TestHost.waitFor("the mirrored picture", () -> camera.getOrientation() == 3 && player.findViewById(R.id.mirrorImage).isEnabled());

        // the user picks high quality
        player.findViewById(R.id.video_level).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click on video_level opens a list dialog, and idling lets it show. Item 0 is the
        // high choice: afterwards the camera reports quality 5 and the screen shows 1536 kb/s.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the high quality", () -> camera.getQuality() == 5
                && "1536 kb/s".equals(((TextView) player.findViewById(R.id.flow_rate)).getText().toString()));

        // pan left while the arrow is held
        View left = player.findViewById(R.id.pan_left);
        touch(left, MotionEvent.ACTION_DOWN);
        TestHost.waitFor("the camera turning left", () -> camera.getPanTilt().contains("left"));
        touch(left, MotionEvent.ACTION_UP);

        player.findViewById(R.id.player_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The frame count is taken after the toggle click has been handled. The wait then passes
        // once the camera's count equals that number.
        int frames = camera.getVideoFrames();
        TestHost.waitFor("the stream stopped", () -> camera.getVideoFrames() == frames);
    }

    static JSWSettingsFragment openSettings(MainActivity main, View row) throws Exception {
        row.findViewById(R.id.settings).performClick();
        // The settings click starts CameraSettingsActivity, and the JSW fragment inside it is
        // added under the tag "camera_settings".
        CameraSettingsActivity settings = TestHost.open(TestHost.next(main));
        JSWSettingsFragment[] fragment = new JSWSettingsFragment[1];
        TestHost.waitFor("the camera's settings", () -> {
            fragment[0] = (JSWSettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("camera_settings");
            // The wait passes only once the fragment exists and its view is created, because
            // preferences read before then may not hold the camera's values.
            return fragment[0] != null && fragment[0].getView() != null;
        });
        return fragment[0];
    }

    @Test
    public void settingsChangeTheCameraAndHold() throws Exception {
        mCloud = TestHost.start();
        JswCamera camera = JswCameras.find(GARAGE_SERIAL);
        MainActivity[] main = new MainActivity[1];
        View garage = garageOnline(mCloud, main);
        // the settings show what the camera reported (its row is written every 5 s)
        TestHost.waitFor("the camera's sensitivities", () -> "40".equals(column(GARAGE_SERIAL, "detect_sensitivity_night")));
        JSWSettingsFragment settings = openSettings(main[0], garage);
        BrandableSeekBarPreference day = settings.findPreference("motion_detection_sensitivity");
        BrandableSeekBarPreference night = settings.findPreference("motion_detection_sensitivity_night");
        assertEquals(60, day.getValue());
        assertEquals(40, night.getValue());

        // day motion sensitivity 80: the camera takes it, and the screen shows what the camera reports
        assertTrue(day.callChangeListener(80));
        day.setValue(80);
        TestHost.waitFor("the camera's new sensitivity", () -> camera.getMotionSensitivityDay() == 80);
        // Only the day value changes. The night value stays at the 40 the camera reported.
        assertEquals(40, camera.getMotionSensitivityNight());

        // person detection on, the picture's time in 24 hours
        SwitchPreference person = settings.findPreference("person_detect");
        assertTrue(person.callChangeListener(true));
        TestHost.waitFor("person detection on the camera", () -> camera.getObjectDetection(1)[0] == 1);
        ListPreference timeFormat = settings.findPreference("time_format");
        // Time format "1" from the list becomes OSD format 1 on the camera.
        assertTrue(timeFormat.callChangeListener("1"));
        TestHost.waitFor("the camera's time format", () -> camera.getOsdFormat() == 1);

        // it holds: the settings opened again show the camera's value
        TestHost.waitFor("the stored sensitivity", () -> "80".equals(column(GARAGE_SERIAL, "detect_sensitivity")));
        settings.requireActivity().finish();
        // The row is looked up again because the list may have rebound its views while the
        // settings screen was open.
        JSWSettingsFragment again = openSettings(main[0], shownRow(CamerasTest.cameraList(main[0]), "Garage"));
        BrandableSeekBarPreference dayAgain = again.findPreference("motion_detection_sensitivity");
        TestHost.waitFor("the sensitivity shown again", () -> dayAgain.getValue() == 80);
        assertEquals(80, camera.getMotionSensitivityDay());
    }

    @Test
    public void theListKeepsTheJswCameraConnectedAndStoresItsState() throws Exception {
        mCloud = TestHost.start();
        JswCamera camera = JswCameras.find(GARAGE_SERIAL);
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Garage");

        // logged in over P2P: the row shows the camera online, with the picture it sent
        TestHost.waitFor("the camera online with its picture", () -> {
            View row = shownRow(list, "Garage");
            return row != null && "".equals(CamerasTest.text(row, R.id.camera_status))
                    && ((ImageView) row.findViewById(R.id.live_capture)).getDrawable() != null;
        });
        // what the camera reported is stored in its row
        TestHost.waitFor("the camera's state", () -> "DC-X2L".equals(column(GARAGE_SERIAL, "model")));
        assertEquals("CAM-360-JS1", column(GARAGE_SERIAL, "hardware_id"));
        assertEquals("60", column(GARAGE_SERIAL, "detect_sensitivity"));
        assertEquals("40", column(GARAGE_SERIAL, "detect_sensitivity_night"));
        // the camera got upload credentials from the cloud
        TestHost.waitFor("the upload credentials", () -> {
            // The server keeps the credentials it issued under the camera's cloud id, in the
            // entry's "serverCredentials".
            JSONObject creds = mCloud.state().getJSONObject("cameras").getJSONObject(GARAGE)
                    .optJSONObject("serverCredentials");
            // The camera keeps the URL at byte 386 of its 512-byte cloud struct, in a 126-byte
            // field. The layout test checks that offset.
            return creds != null && creds.getString("url").equals(camera.getCloudField(386, 126));
        });
        // The device id sits in the 128-byte field at byte 2 of the same struct.
        assertEquals(GARAGE, camera.getCloudField(2, 128));
    }

    // ---- the rules: packet framing, the AES login, the IOCTRL structs ----

    /** What the command processor hands on: the commands it sends and the replies it decodes. */
    static final class Processor implements BaseCmdProcessor.BaseCmdListener {
        /**
         * Commands the processor sends, in order. The login test reads the login answer and then
         * the follow-up requests from this list.
         */
        final List<IPCCmdBean> mSent = new ArrayList<>();
        /**
         * Each entry pairs the decoded command number with its JSON. The raw data array is
         * dropped.
         */
        final List<Object[]> mCommands = new ArrayList<>();
        /**
         * Set only by onLoginSuccess, so it stays null after a refused login.
         */
        byte[] mSessionKey;
        boolean mFailed;

        @Override
        public void onLoginSuccess(byte[] session) {
            mSessionKey = session;
        }

        @Override
        public void onLoginFail() {
            mFailed = true;
        }

        @Override
        public void onSendCommand(IPCCmdBean cmdBean) {
            mSent.add(cmdBean);
        }

        @Override
        public void onCommand(int command, JSONObject jsonObject, byte[] data) {
            mCommands.add(new Object[] {command, jsonObject});
        }
    }

    /** Reads one packet of the session's IOCTRL channel: {stream type, body size}; the body is in buffer. */
    static int[] readPacket(int session, byte[] buffer) throws Exception {
        // The 4-byte stream head is read into the start of the buffer. The body is then read over
        // it, also from index 0, so the head's bytes are gone once this returns.
        BaseIO.readIOData(session, (byte) 0, buffer, 4, 500);
        AVStreamIOHead head = new AVStreamIOHead();
        head.setData(buffer);
        BaseIO.readIOData(session, (byte) 0, buffer, head.getDataSize(), 500);
        return new int[] {head.getStreamIOType(), head.getDataSize()};
    }

    static byte[] aes(int mode, String key, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // copyOf pads the password with zero bytes or cuts it to the 16 bytes of an AES-128 key,
        // so "s3cret-9" (8 bytes) gets 8 zero bytes added. The block is cut or padded to 16 bytes
        // as well, which ECB with no padding needs for one block.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(), 16), "AES"));
        return cipher.doFinal(Arrays.copyOf(block, 16));
    }

    @Test
    public void theLoginAnswersTheChallengeWithAesAndCommandsAreFramedAndCoded() throws Exception {
        // The camera is registered with the password the login must match. The sensitivities set
        // here are what the 77 request reads back later as 70 and 30.
        JswCamera camera = JswCameras.add(new JswCamera("DGAX-300001-ABCDE", "s3cret-9"));
        camera.setOnline(true);
        camera.setMotionSensitivity(70, 30);
        JSWSmartCameraSDK.getInstance().init();
        // A connect result of 0 or more is a session handle. The offline case below gets -6.
        int session = PPCS_APIs.PPCS_Connect("DGAX-300001-ABCDE", (byte) 1, 0);
        assertTrue(session >= 0);
        Processor listener = new Processor();
        BaseCmdProcessor processor = new BaseCmdProcessor(listener, "s3cret-9");
        byte[] buffer = new byte[4096];

        // the challenge: stream type 1, a 16-byte auth head (type 1, 16 bytes) and 16 bytes
        assertArrayEquals(new int[] {1, 32}, readPacket(session, buffer));
        byte[] challenge = Arrays.copyOfRange(buffer, 16, 32);
        processor.loginProcess(session, buffer);
        // the answer: the challenge AES-128-encrypted with the password, sent as auth type 2, unencrypted
        IPCCmdBean answer = listener.mSent.remove(0);
        assertEquals(2, answer.getCommandType());
        assertEquals(1, answer.getStreamIOType());
        assertEquals(16, answer.getDataLength());
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, "s3cret-9", challenge), Arrays.copyOf(answer.getData(), 16));
        // The answer goes out as auth type 2 on stream type 1 with no session key, since no key
        // exists yet.
        BaseIO.sendIOData(session, 2, answer.getData(), 16, 1, true, null);

        // accepted: the session key comes encrypted with the password; then 17, 5, 83 and 100 are asked
        assertArrayEquals(new int[] {1, 32}, readPacket(session, buffer));
        // Auth type 3 in the first head byte means the camera accepted the answer.
        assertEquals(3, buffer[0]);
        processor.loginProcess(session, buffer);
        // The session key is the AES decryption, with the password, of the 16 bytes after the
        // head.
        assertArrayEquals(aes(Cipher.DECRYPT_MODE, "s3cret-9", Arrays.copyOfRange(buffer, 16, 32)),
                Arrays.copyOf(listener.mSessionKey, 16));
        List<Integer> asked = new ArrayList<>();
        for (IPCCmdBean bean : listener.mSent) {
            asked.add(bean.getCommandType());
        }
        // Once login succeeds, the processor asks for commands 17, 5, 83 and 100, in this order.
        assertEquals(Arrays.asList(17, 5, 83, 100), asked);

        // a command: a 4-byte stream head (size + 16, LE; type 4 in byte 3), a 16-byte IOCTRL head
        // (type, size, XOR key) encrypted with the session key, the payload XORed with the key
        byte[] key = listener.mSessionKey;
        // Command 77 with a 2-byte zero payload, on stream type 4, coded with the session key.
        BaseIO.sendIOData(session, 77, new byte[2], 2, 4, true, key);
        int[] reply = readPacket(session, buffer);
        assertEquals(4, reply[0]);
        // Body size 18: the 16-byte IOCTRL head plus the 2-byte payload.
        assertEquals(18, reply[1]);
        assertEquals(0, ProtocolCoder.DecryptPacket(reply[0], buffer, reply[1], key));
        AVIOCtrlHead head = new AVIOCtrlHead();
        head.setData(buffer, 0);
        // The camera answers 77 with type 78, one more than the request.
        assertEquals(78, head.getIOCtrlType());
        assertEquals(2, head.getDataSize());
        processor.baseProcess(session, Arrays.copyOf(buffer, reply[1]));
        JSONObject sensitivity = (JSONObject) listener.mCommands.get(0)[1];
        // baseProcess turns reply 78 into listener command 12, carrying the sensitivities set on
        // the camera.
        assertEquals(12, listener.mCommands.get(0)[0]);
        assertEquals(70, sensitivity.getInt("motionSensitivityDay"));
        assertEquals(30, sensitivity.getInt("motionSensitivityNight"));
        // a body whose head does not give its size is dropped
        BaseIO.sendIOData(session, 77, new byte[2], 2, 4, true, key);
        reply = readPacket(session, buffer);
        // Passing a size one byte short of the body (17, not 18) makes DecryptPacket return -2.
        assertEquals(-2, ProtocolCoder.DecryptPacket(reply[0], buffer, reply[1] - 1, key));
        PPCS_APIs.PPCS_Close(session);

        // a wrong password: the camera refuses the answer (auth type 4)
        session = PPCS_APIs.PPCS_Connect("DGAX-300001-ABCDE", (byte) 1, 0);
        Processor wrong = new Processor();
        BaseCmdProcessor wrongProcessor = new BaseCmdProcessor(wrong, "guess-00");
        readPacket(session, buffer);
        wrongProcessor.loginProcess(session, buffer);
        // The processor's answer is sent as it comes out, so the camera checks it against its own
        // password.
        BaseIO.sendIOData(session, 2, wrong.mSent.get(0).getData(), 16, 1, true, null);
        readPacket(session, buffer);
        wrongProcessor.loginProcess(session, buffer);
        assertTrue(wrong.mFailed);
        assertEquals(null, wrong.mSessionKey);
        PPCS_APIs.PPCS_Close(session);
        // a camera on no network can't be reached
        camera.setOnline(false);
        // After setOnline(false), connecting to the camera returns -6.
        assertEquals(-6, PPCS_APIs.PPCS_Connect("DGAX-300001-ABCDE", (byte) 1, 0));
    }

    /** A decoded IOCTRL packet: the 16-byte head (type, size), then the payload. */
    static byte[] ioctrl(int type, byte[] payload) {
        // The head takes 16 bytes: type and payload length, each 16-bit little-endian, in bytes 0
        // to 3, and the rest zero. A 512-byte payload gives data[2] = 0 and data[3] = 2.
        byte[] data = new byte[16 + payload.length];
        data[0] = (byte) type;
        data[1] = (byte) (type >> 8);
        data[2] = (byte) payload.length;
        data[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, data, 16, payload.length);
        return data;
    }

    @Test
    public void ioctrlStructsHaveTheirByteLayouts() throws Exception {
        // requests
        assertArrayEquals(new byte[] {30, 70}, BasicCmdUtil.setMotionSensitivity(30, 70).getData());
        // The zone name is written as text from byte 0 of a 16-byte struct, and the true flag is
        // written as 1 in byte 14.
        byte[] zone = BasicCmdUtil.setTimeZone("GMT-08:00", true).getData();
        assertEquals(16, zone.length);
        assertEquals("GMT-08:00", new String(zone, 0, 9));
        assertEquals(1, zone[14]);
        byte[] flip = BasicCmdUtil.setVideoFlip("both").getData();
        assertEquals(2, flip[1]);
        assertEquals(3, flip[3]);
        byte[] quality = BasicCmdUtil.setVideoQuality("low").getData();
        assertEquals(1, quality[1]);
        assertEquals(2, quality[2]);
        // Two masks as 32-bit little-endian ints at bytes 0 and 4.
        byte[] masks = BasicCmdUtil.setMotionMask(0x1f, 0x3e0).getData();
        assertEquals(0x1f, Packet.byteArrayToInt_Little(masks, 0));
        assertEquals(0x3e0, Packet.byteArrayToInt_Little(masks, 4));
        // The 512-byte struct holds the two leading ints in bytes 0 and 1, the device id from byte
        // 2 (128 bytes) and the URL from byte 386 (126 bytes). 386 + 126 = 512, so the URL field
        // ends the struct.
        byte[] cloud = BasicCmdUtil.setCloudServiceInfo(8, 4, "2004", "pw-1", "cam-2004", "https://u.example/up").getData();
        assertEquals(512, cloud.length);
        assertEquals(8, cloud[0]);
        assertEquals(4, cloud[1]);
        // trim strips the padding after the text in the fixed-size field.
        assertEquals("2004", Packet.byteArrayToString(cloud, 2, 128).trim());
        assertEquals("https://u.example/up", Packet.byteArrayToString(cloud, 386, 126).trim());

        // replies, as the listeners get them
        Processor listener = new Processor();
        // The password does not matter here: baseProcess decodes replies that are already
        // decrypted, so no login runs, and the session is 0.
        BaseCmdProcessor processor = new BaseCmdProcessor(listener, "");
        processor.baseProcess(0, ioctrl(167, cloud));
        // Here byte 2 is 2, byte 3 is 3 and byte 4 is 1. The listener gets "low", "both" and
        // "60hz" for them.
        processor.baseProcess(0, ioctrl(26, new byte[] {0, 0, 2, 3, 1, 0, 0, 0}));
        // Reply 78 bytes {20, 70} decode as day 80 and night 30, each 100 minus its byte. With
        // {70, 30} held by the camera in the login test, the reply comes back as 70 and 30.
        processor.baseProcess(0, ioctrl(78, new byte[] {20, 70}));
        byte[] mode = new byte[8];
        mode[4] = 0x30;
        // The only nonzero byte of the mode reply is byte 4, 0x30, which decodes as "ai".
        processor.baseProcess(0, ioctrl(68, mode));
        JSONObject creds = (JSONObject) listener.mCommands.get(0)[1];
        // The replies arrive in the order they were processed, so index 0 is the cloud reply 167,
        // which becomes command 50.
        assertEquals(50, listener.mCommands.get(0)[0]);
        assertEquals("alula", creds.getString("service"));
        assertEquals("Basic Auth", creds.getString("auth"));
        assertEquals("2004", creds.getString("deviceId"));
        assertEquals("pw-1", creds.getString("password"));
        assertEquals("cam-2004", creds.getString("username"));
        assertEquals("https://u.example/up", creds.getString("url"));
        JSONObject video = (JSONObject) listener.mCommands.get(1)[1];
        // Reply 26 becomes command 3.
        assertEquals(3, listener.mCommands.get(1)[0]);
        assertEquals("low", video.getString("video_quality"));
        assertEquals("both", video.getString("video_flip"));
        assertEquals("60hz", video.getString("environment"));
        JSONObject sensitivity = (JSONObject) listener.mCommands.get(2)[1];
        assertEquals(80, sensitivity.getInt("motionSensitivityDay"));
        assertEquals(30, sensitivity.getInt("motionSensitivityNight"));
        assertEquals("ai", ((JSONObject) listener.mCommands.get(3)[1]).getString("motionDetectMode"));
    }
}
