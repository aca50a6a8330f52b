/*
 * Wraps one peer-to-peer camera identified by its DID. A static registry hands out one
 * JswP2PCamera per DID, and connect() starts a P2PTunnelThread whose callbacks, through
 * mTunnelListener, update the connection flags and state code, store the session id and key on
 * login, and pass each event to the registered IP2PCamera listeners. Almost every public command
 * method returns silently unless mIsLoggedIn is set; otherwise it builds a command with
 * BasicCmdUtil and sends it over the tunnel with the stored session id and key. Live view and
 * intercom run on their own threads, built from the same session values, and the nested enums map
 * user choices to the values sent to or parsed from the device.
 */
package com.norromex.module;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.jsw.ipcamapi.R;
import com.norromex.beans.IPCCmdBean;
import com.norromex.command.BasicCmdUtil;
import com.norromex.globol.Constant;
import com.norromex.globol.JSWException;
import com.norromex.provider.IAVTunnel;
import com.norromex.provider.IP2PCamera;
import com.norromex.provider.IP2PTunnel;
import com.norromex.threads.IntercomThread;
import com.norromex.threads.P2PAVTunnelThread;
import com.norromex.threads.P2PTunnelThread;
import com.p2p.extend.Ex_SWifiAp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Instances are normally obtained through getJswCamera so that each DID shares one object, its
 * listeners and its tunnel; the public constructor bypasses that registry.
 */
public class JswP2PCamera {
    // instance variables
    private P2PAVTunnelThread mAVTunnelThread;
    /**
     * Created by startInterCom only while none exists, and shut down and cleared by stopInterCom
     * or disconnect.
     */
    private IntercomThread mIntercomThread;
    /**
     * Raw bytes kept from setObjectDetectionData and appended to every later
     * setObjectDetectionOptions command; they stay null until that setter is called.
     */
    private byte[] mObjectDetection;
    /**
     * Session id from loginSuccess; it is passed with every command and to the live view and
     * intercom threads.
     */
    private int mSessionId;
    /**
     * Tunnel for commands and status, replaced on each connect() and set to null by disconnect();
     * sendP2PCommand dereferences it, so commands need it to be non-null.
     */
    private P2PTunnelThread mTunnelThread;
    // flags
    private final AtomicBoolean mIsConnecting = new AtomicBoolean();
    /**
     * Only ever set to false, by startLiveView and stopLiveView.
     */
    private final AtomicBoolean mIsHardwareEnabled = new AtomicBoolean();
    /**
     * Guards startLiveView against a second start; it is set before the AV thread is built and
     * cleared by stopLiveView.
     */
    private final AtomicBoolean mIsInLiveView = new AtomicBoolean();
    /**
     * Set only by loginSuccess or setLoggedIn and cleared by disconnect; it is the gate checked by
     * nearly every command method.
     */
    private final AtomicBoolean mIsLoggedIn = new AtomicBoolean();
    // constants
    private static final String TAG = JswP2PCamera.class.getSimpleName();
    // protected instance variables
    protected String mDID;
    // matches DIDs of doorbell devices
    private static final Pattern sPattern;
    // cameras by DID
    private static final ConcurrentHashMap<String, JswP2PCamera> sJswP2PCameras;
    // list of camera listeners
    private final CopyOnWriteArrayList<IP2PCamera> mListeners = new CopyOnWriteArrayList<>();
    // Tunnel listener to handle streams
    private final IAVTunnel mAVTunnelListener = new IAVTunnel() {
        // Tunnel setup notifications need no action here.
        @Override
        public void initTunnel(boolean init) {
        }

        // Status codes from the AV stream are passed unchanged to every listener.
        @Override
        public void onAVStatus(int status) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener that adds or
            // removes listeners inside its callback causes no ConcurrentModificationException; the
            // same holds for every loop below.
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onAVStatus(status))
                continue;
        }

        // AV errors are dropped here, whatever the notify flag says.
        @Override
        public void onException(String message, boolean notify) {
        }

        // Each decoded preview frame goes to every listener, tagged with this camera's DID.
        @Override
        public void onPreview(Bitmap bitmap) {
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceLiveView(mDID, bitmap))
                continue;
        }
    };
    // status
    protected int mConnectionState;
    // session key
    private byte[] mSessionKey = new byte[32];
    // Tunnel listener to handle commands and status
    private final IP2PTunnel mTunnelListener = new IP2PTunnel() {
        // A rejected login ends the connect attempt without setting mIsLoggedIn, so connect() may
        // be called again.
        @Override
        public void loginFail() {
            mConnectionState = Constant.CONN_INFO_AUTHORIZE_FAILED;
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_AUTHORIZE_FAILED))
                continue;
            // This flag is cleared only after the listeners have run, so isConnecting() still
            // reports true inside their callbacks.
            mIsConnecting.set(false);
        }

        // Successful login; the session id and key stored here are what every later command, live
        // view and intercom thread uses.
        @Override
        public void loginSuccess(int sessionId, byte[] sessionKey) {
            mSessionId = sessionId;
            // The array from the tunnel replaces the 32-byte placeholder the field was created
            // with.
            mSessionKey = sessionKey;
            mConnectionState = Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL;
            mIsConnecting.set(false);
            // Both flags are updated before the listeners are told, so a listener that calls
            // isLoggedIn() or sends a command from its callback is not turned away.
            mIsLoggedIn.set(true);
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL))
                continue;
        }

        // Device replies are passed on as JSON text, or as an empty string when the tunnel
        // supplies no JSON, along with any raw payload bytes.
        @Override
        public void onCommand(int command, JSONObject json, byte[] data) {
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceIOCommand(mDID, command, (json == null) ? "" : json.toString(), data))
                continue;
        }

        // The error code is not passed on; listeners receive only the generic
        // CONN_INFO_CONNECT_FAIL state.
        @Override
        public void onConnectFail(int errorCode) {
            mConnectionState = Constant.CONN_INFO_CONNECT_FAIL;
            mIsConnecting.set(false);
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_CONNECT_FAIL))
                continue;
        }

        @Override
        public void onConnectNotOnline() {
            mConnectionState = Constant.CONN_INFO_NOT_ONLINE;
            mIsConnecting.set(false);
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_NOT_ONLINE))
                continue;
        }

        // Reaching the device does not clear mIsConnecting; only a login result or a failure
        // callback ends the attempt, so connect() stays blocked until then.
        @Override
        public void onConnectSuccess() {
            mConnectionState = Constant.CONN_INFO_CONNECTED;
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_CONNECTED))
                continue;
        }

        // A timeout clears mIsConnecting, so the caller may retry with connect().
        @Override
        public void onConnectTimeout() {
            mConnectionState = Constant.CONN_INFO_SESSION_TIMEOUT;
            mIsConnecting.set(false);
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_SESSION_TIMEOUT))
                continue;
        }

        // The tunnel reports that the DID was rejected; the state code changes and the attempt
        // ends.
        @Override
        public void onConnectWrongDid() {
            mConnectionState = Constant.CONN_INFO_CONNECT_WRONG_DID;
            mIsConnecting.set(false);
            Iterator iterator;
            for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_CONNECT_WRONG_DID))
                continue;
        }

        // The state code and the connecting flag change on every exception, but listeners hear
        // about it only when notify is true, so with false the error is recorded silently.
        @Override
        public void onException(String message, boolean notify) {
            mConnectionState = Constant.CONN_INFO_ERROR;
            mIsConnecting.set(false);
            if (notify) {
                Iterator iterator;
                for (iterator = mListeners.iterator(); iterator.hasNext(); ((IP2PCamera) iterator.next()).onP2PDeviceStatus(mDID, Constant.CONN_INFO_ERROR))
                    continue;
            }
        }
    };

    static {
        // Matches a DID whose first character is d, whose second is g or r, and whose next two are
        // each a or x, in either case, followed by anything; for example "DGAX1234" matches and
        // "DGB1234" does not.
        sPattern = Pattern.compile("^[dD][grGR][axAX]{2}.*");
        sJswP2PCameras = new ConcurrentHashMap<>();
    }


    /**
     * Only records the DID; nothing connects until connect() is called.
     */
    public JswP2PCamera(String did) {
        mDID = did;
    }

    /**
     * Formats an epoch time in the device's default zone as fourteen digits, year to second; for
     * example, 0 ms with the default zone at UTC gives "19700101000000".
     */
    private String parseUtcToString(long utcMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(utcMillis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Callers check mIsLoggedIn first, because this dereferences mTunnelThread without a null
     * check and needs the session values set by loginSuccess.
     */
    private void sendP2PCommand(IPCCmdBean command) {
        mTunnelThread.getSendThread().sendCommand(mSessionId, mSessionKey, command);
    }

    /**
     * disconnect() removes each camera from this same map while the loop runs; ConcurrentHashMap
     * iterators tolerate that without throwing.
     */
    public static void disconnectAllJswCameras() {
        for (Iterator iterator = sJswP2PCameras.values().iterator(); iterator.hasNext(); ((JswP2PCamera) iterator.next()).disconnect())
            continue;
    }

    /**
     * Returns the cached camera for the DID, or creates and registers one, so repeated calls with
     * the same DID share listeners and connection state until disconnect() removes the entry.
     */
    public static JswP2PCamera getJswCamera(String did) {
        JswP2PCamera jswP2PCamera = sJswP2PCameras.get(did);
        if (jswP2PCamera == null) {
            jswP2PCamera = new JswP2PCamera(did);
            sJswP2PCameras.put(did, jswP2PCamera);
        }
        return jswP2PCamera;
    }

    /**
     * Duplicates are ignored, so each listener receives each event once.
     */
    public void addCameraListener(IP2PCamera listener) {
        if (mListeners.contains(listener))
            return;
        mListeners.add(listener);
    }

    /**
     * The passwords are turned into bytes with the platform default charset.
     */
    public void changePassword(String currentPassword, String newPassword) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.changePassword(currentPassword.getBytes(), newPassword.getBytes()));
    }

    /**
     * Does nothing while an attempt is running or a session is live; a fresh attempt shuts down
     * any earlier tunnel before replacing it, and its outcome arrives later through
     * mTunnelListener.
     */
    public void connect(String password) {
        if (mIsConnecting.get() || mIsLoggedIn.get())
            return;
        mIsConnecting.set(true);
        mIsLoggedIn.set(false);
        if (mTunnelThread != null)
            mTunnelThread.shutdown();
        mTunnelThread = new P2PTunnelThread(mDID, password, mTunnelListener);
    }

    public void deleteEvent(int type, long eventTime) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.deleteEvent(type, eventTime));
    }

    public void deleteEventList(int type, long startTime, long endTime) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.deleteEventList(type, startTime, endTime));
    }

    /**
     * stopLiveView only acts while still logged in, so it has to run before mIsLoggedIn is cleared
     * below, or the stop-video command would never be sent.
     */
    public void disconnect() {
        stopLiveView(0);
        if (mIntercomThread != null) {
            mIntercomThread.shutdown();
            mIntercomThread = null;
        }
        if (mTunnelThread != null) {
            mTunnelThread.shutdown();
            mTunnelThread = null;
        }
        mIsConnecting.set(false);
        mIsLoggedIn.set(false);
        // After removal, getJswCamera for this DID builds a new instance instead of returning this
        // one.
        sJswP2PCameras.remove(mDID);
        // The listeners are dropped last, so anything the shutdowns above report can still reach
        // them.
        removeAllCameraListeners();
    }

    public void enableIRLight(boolean enable) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.enableIRLight(enable));
    }

    public void enableMicrophone(boolean enable) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.enableMicrophone(enable));
    }

    public void formatSdCard() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.TFCardFormat());
    }

    public void getAudioSettings() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getAudioSettings());
    }

    public void getCloudServiceInfo() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getCloudServiceInfo());
    }

    /**
     * Returns the last Constant.CONN_INFO_* code set by the tunnel callbacks; it keeps its default
     * of 0 until the first callback arrives.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    public void getDeviceStatus() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.fetchDeviceStatus());
    }

    public void getDoorbellChime() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getDoorbellChime());
    }

    public void getEventList(int type, long startTime, long endTime) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getEventList(type, startTime, endTime));
    }

    public void getEventTimeline(int type, long startTime, long endTime) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getEventTimeLine(type, startTime, endTime));
    }

    /**
     * Requests every setting in turn; each getter checks the login flag itself, so nothing is sent
     * when logged out, and the chime is only asked of DIDs that isDoorbell() matches.
     */
    public void getEverything() {
        getAudioSettings();
        getCloudServiceInfo();
        if (isDoorbell())
            getDoorbellChime();
        getIRLightMode();
        getMotionMask();
        getMotionMode();
        getMotionSensitivity();
        getObjectDetectionOptions();
        getPrivacyMode();
        getSnapShot();
        getStatus();
        getTimestamp();
        getTimezone();
        getVideoBrightness();
        getVideoParameters();
        getWifiInfo(false);
    }

    public void getHeartbeat() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getHeartbeat());
    }

    public void getIRLightMode() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getIRLightMode());
    }

    public void getMotionMask() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getMotionMask());
    }

    public void getMotionMode() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getMotionMode());
    }

    public void getMotionSensitivity() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getMotionSensitivity());
    }

    public void getObjectDetectionOptions() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getObjectDetectionOptions());
    }

    public void getPanTiltAutoTrack() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getPTAutoTrack());
    }

    public void getPrivacyMask() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getPrivacyMask());
    }

    public void getPrivacyMode() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getPrivacyMode());
    }

    public void getPushStatus() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getEventNotification());
    }

    public void getSensorList() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getSensorList());
    }

    public void getSnapShot() {
        if (!mIsLoggedIn.get())
            return;
        // Zero arguments are passed for both snapshot parameters.
        sendP2PCommand(BasicCmdUtil.getSnapShot(0, 0L));
    }

    /**
     * Sends two commands, device status and then function status.
     */
    public void getStatus() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.fetchDeviceStatus());
        sendP2PCommand(BasicCmdUtil.fetchFunctionStatus());
    }

    public void getTimestamp() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getTimeStamp());
    }

    public void getTimezone() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getTimeZone());
    }

    public void getVideoBrightness() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getBrightness());
    }

    public void getVideoParameters() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getVideoParams());
    }

    /**
     * The refresh flag is handed unchanged to the Wi-Fi list command; getEverything passes false.
     */
    public void getWifiInfo(boolean refresh) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.getWifilist(refresh));
    }

    public boolean isConnecting() {
        return mIsConnecting.get();
    }

    /**
     * Decided by the DID alone, using the static pattern above, with no query to the device.
     */
    public boolean isDoorbell() {
        return sPattern.matcher(mDID).matches();
    }

    public boolean isInLiveView() {
        return mIsInLiveView.get();
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn.get();
    }

    public void reboot() {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.systemReboot());
    }

    /**
     * Also called by disconnect(); afterwards no callback from this camera reaches any earlier
     * listener.
     */
    public void removeAllCameraListeners() {
        mListeners.clear();
    }

    public void removeCameraListener(IP2PCamera listener) {
        mListeners.remove(listener);
    }

    /**
     * ptControl can throw JSWException; in that case the trace is printed and no command is sent.
     */
    public void sendPanTiltControl(PanTiltDirection direction, int speed) {
        if (!mIsLoggedIn.get())
            return;
        try {
            sendP2PCommand(BasicCmdUtil.ptControl(direction.getValue(), speed));
            return;
        } catch (JSWException exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Nothing is sent unless a live view thread exists, so callers that change audio around live
     * view must do so while mAVTunnelThread is still set.
     */
    public void setAudioEnable(boolean enable, int channel) {
        if (!mIsLoggedIn.get())
            return;
        if (mAVTunnelThread != null) {
            if (enable) {
                sendP2PCommand(BasicCmdUtil.playAudio(channel));
                return;
            }
            sendP2PCommand(BasicCmdUtil.stopAudio(channel));
        }
    }

    /**
     * All six values are handed unchanged to the cloud-service command.
     */
    public void setCloudServiceInfo(int type, int enabled, String host, String user, String password, String path) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setCloudServiceInfo(type, enabled, host, user, password, path));
    }

    /**
     * The chime is sent as its integer code, 0 to 2.
     */
    public void setDoorbellChime(DoorbellChime chime, int duration) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setDoorbellChime(chime.getIntValue(), duration));
    }

    /**
     * The policy is sent as its byte code, from 0 for NEVER to 4 for AFTER_30_DAYS.
     */
    public void setFileOverwritePolicy(FileOverwritePolicy policy) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setTFCardOverWrite(policy.getValue()));
    }

    public void setFirmwareUpgradeUrl(String url) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setFwUpgradeUrl(url));
    }

    /**
     * The frequency is sent as its string, such as "50hz".
     */
    public void setFrequency(Frequency frequency) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setEnvironment(frequency.getValue()));
    }

    public void setHeartbeat(boolean enable, int interval) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setHeartbeat(enable, interval));
    }

    /**
     * Sets the login gate directly, without touching the tunnel or the session values.
     */
    public void setLoggedIn(boolean loggedIn) {
        mIsLoggedIn.set(loggedIn);
    }

    /**
     * The mode is sent as its byte code, such as 0x30 for AI.
     */
    public void setMotionDetectionMode(MotionMode mode) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setMotionDetectionMode(mode.getValue()));
    }

    public void setMotionMask(int channel, int mask) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setMotionMask(channel, mask));
    }

    public void setMotionSensitivity(int channel, int sensitivity) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setMotionSensitivity(channel, sensitivity));
    }

    public void setNickname1(String nickname) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setNicknameType1(nickname));
    }

    public void setNickname2(String nickname) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setNicknameType2(nickname));
    }

    public void setObjectDetectionData(byte[] data) {
        mObjectDetection = data;
    }

    /**
     * Each detection slot is sent with its own flag, the overall enabled flag and its value, in
     * that order, followed by the bytes last given to setObjectDetectionData.
     */
    public void setObjectDetectionOptions(boolean enabled, boolean firstEnabled, int firstValue, boolean secondEnabled, int secondValue, boolean thirdEnabled, int thirdValue) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setObjectDetectionOptions(firstEnabled, enabled, firstValue, secondEnabled, enabled, secondValue, thirdEnabled, enabled, thirdValue, mObjectDetection));
    }

    public void setPanTiltAutoTrack(boolean enable) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setPTAutoTrack(enable));
    }

    public void setPrivacyMode(boolean enable) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setPrivacyMode(enable));
    }

    public void setPushStatus(boolean enable) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setEventNotification(enable));
    }

    public void setTimestamp(boolean enable, int first, int second, int third, int fourth) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setTimeStamp(enable, first, second, third, fourth));
    }

    /**
     * Builds a "GMT±HH:mm" string from the zone's raw offset, without daylight saving, plus a flag
     * saying whether daylight time is in effect now.
     */
    public void setTimezone(TimeZone timeZone) {
        if (!mIsLoggedIn.get())
            return;
        // Formatting in GMT turns an offset in milliseconds into clock time; for example,
        // 19,800,000 ms prints as "05:30".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long offset = timeZone.getRawOffset();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("GMT");
        // The sign is taken before Math.abs, so an offset of -18,000,000 ms becomes "GMT-"
        // followed by "05:00".
        stringBuilder.append((offset < 0L) ? "-" : "+");
        offset = Math.abs(offset);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The offset is treated as a moment after the epoch, so its hour and minute fields are the
        // offset's own hours and minutes.
        calendar.setTimeInMillis(offset);
        stringBuilder = stringBuilder.append(simpleDateFormat.format(calendar.getTime()));
        // The calendar is then moved to the current time in the target zone, so inDaylightTime
        // reports the daylight state at the moment of sending.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(timeZone);
        sendP2PCommand(BasicCmdUtil.setTimeZone(stringBuilder.toString(), timeZone.inDaylightTime(calendar.getTime())));
    }

    public void setVideoBrightness(int brightness) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setBrightness(brightness));
    }

    public void setVideoOrientation(VideoOrientation orientation) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setVideoFlip(orientation.getValue()));
    }

    /**
     * setVideoQuality can throw JSWException; in that case the trace is printed and no command is
     * sent.
     */
    public void setVideoQuality(VideoQuality quality) {
        if (!mIsLoggedIn.get())
            return;
        try {
            sendP2PCommand(BasicCmdUtil.setVideoQuality(quality.getValue()));
            return;
        } catch (JSWException exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * The security type is narrowed to a byte, so only its low eight bits are sent.
     */
    public void setWifiInfo(String ssid, int security, String password) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setWifi(ssid, (byte) security, password));
    }

    public void setWifiInfo(Ex_SWifiAp accessPoint, String password) {
        if (!mIsLoggedIn.get())
            return;
        sendP2PCommand(BasicCmdUtil.setWifi(accessPoint, password));
    }

    /**
     * Playback audio is stopped first, then talk is started; the intercom thread is built once
     * from the current session and reused on later calls, and false means nothing was sent.
     */
    public boolean startInterCom(int channel) {
        if (!mIsLoggedIn.get())
            return false;
        setAudioEnable(false, channel);
        sendP2PCommand(BasicCmdUtil.startIntercom(channel));
        if (mIntercomThread == null)
            mIntercomThread = new IntercomThread(mSessionId, mSessionKey);
        return true;
    }

    /**
     * The AV thread is built before setAudioEnable runs, because audio commands are sent only
     * while that thread exists.
     */
    public void startLiveView(boolean audioEnabled, int channel, SurfaceHolder holder) {
        if (!mIsLoggedIn.get() || mIsInLiveView.get())
            return;
        // The flag is set before any work, so a second call during setup returns at once.
        mIsInLiveView.set(true);
        mIsHardwareEnabled.set(false);
        if (mAVTunnelThread != null)
            mAVTunnelThread.shutdown();
        mAVTunnelThread = new P2PAVTunnelThread(mSessionId, mSessionKey, holder, mAVTunnelListener);
        setAudioEnable(audioEnabled, channel);
        sendP2PCommand(BasicCmdUtil.playVideo(channel));
    }

    /**
     * Restores playback audio, which is sent only if live view is still running, then ends talk
     * and releases the intercom thread.
     */
    public void stopInterCom(int channel) {
        if (!mIsLoggedIn.get())
            return;
        setAudioEnable(true, channel);
        sendP2PCommand(BasicCmdUtil.stopIntercom(channel));
        if (mIntercomThread != null) {
            mIntercomThread.shutdown();
            mIntercomThread = null;
        }
    }

    /**
     * Audio is stopped before the AV thread is released, because setAudioEnable sends nothing once
     * mAVTunnelThread is null.
     */
    public void stopLiveView(int channel) {
        if (!mIsLoggedIn.get())
            return;
        mIsInLiveView.set(false);
        mIsHardwareEnabled.set(false);
        setAudioEnable(false, channel);
        sendP2PCommand(BasicCmdUtil.stopVideo(channel));
        if (mAVTunnelThread != null) {
            mAVTunnelThread.shutdown();
            mAVTunnelThread = null;
        }
    }

    /**
     * Each chime has an integer code for commands, a string form and a string resource for
     * display.
     */
    public enum DoorbellChime {
        NONE(0, "none", R.string.none),
        MECHANICAL(1, "mechanical", R.string.mechanical),
        ELECTRONIC(2, "electronic", R.string.electronic);

        private final int mIntValue;
        private final String mValue;
        private final int mStringResId;

        /**
         * Code 1 gives MECHANICAL and 2 reaches ELECTRONIC through the break; 0 and any other
         * number give NONE.
         */
        public static DoorbellChime getFromValue(int value) {
            switch (value) {
                default:
                    return NONE;
                case 1:
                    return MECHANICAL;
                case 2:
                    break;
            }
            return ELECTRONIC;
        }

        /**
         * Only "mechanical" and "digital" are recognised, the second giving ELECTRONIC; null,
         * empty and any other text give NONE.
         */
        public static DoorbellChime getFromValue(String value) {
            if (TextUtils.isEmpty(value))
                return NONE;
            if (value.equals("mechanical"))
                return MECHANICAL;
            if (value.equals("digital"))
                return ELECTRONIC;
            return NONE;
        }

        DoorbellChime(int intValue, String value, int stringResId) {
            mIntValue = intValue;
            mValue = value;
            mStringResId = stringResId;
        }

        public int getIntValue() {
            return mIntValue;
        }

        public int getStringResId() {
            return mStringResId;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Byte codes sent by setFileOverwritePolicy.
     */
    public enum FileOverwritePolicy {
        /**
         * File overwrite options
         */
        NEVER((byte) 0),
        AFTER_SD_CARD_IS_FULL((byte) 1),
        AFTER_3_DAYS((byte) 2),
        AFTER_7_DAYS((byte) 3),
        AFTER_30_DAYS((byte) 4);

        private final byte mValue;

        FileOverwritePolicy(byte byteValue) {
            mValue = byteValue;
        }

        public byte getValue() {
            return mValue;
        }
    }

    /**
     * String values sent by setFrequency.
     */
    public enum Frequency {
        FIFTY_HZ("50hz"),
        SIXTY_HZ("60hz"),
        OUTDOOR("Outdoor");

        private final String mValue;

        Frequency(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Each mode has a byte code for commands, a JSON name and a string resource; the codes run 0
     * to 10, then 0x30 for AI.
     */
    public enum MotionMode {
        OFF((byte) 0, "off", R.string.off),
        PIR((byte) 1, "pir", R.string.pir),
        PIR_NO_SOFTWARE((byte) 2, "pir_no_software", R.string.pir_no_software),
        SOFTWARE((byte) 3, "software", R.string.software),
        VOICE((byte) 4, "voice", R.string.voice),
        VOICE_PIR_DISABLED((byte) 5, "voice_pir_disabled", R.string.voice_pir_disabled),
        SOFT_VOICE_TEMP_HUM_DISABLED((byte) 6, "software_voice_temp_humidity_disabled", R.string.software_voice_temp_humidity_disabled),
        TEMP_HUMIDITY((byte) 7, "temp_humid", R.string.temp_humidity),
        HUMIDITY_VOICE_DISABLED((byte) 8, "humidity_voice_disabled", R.string.humidity_voice_disabled),
        HUMIDITY((byte) 9, "humidity", R.string.humidity),
        TEMP((byte) 10, "temperature", R.string.temp),
        AI((byte) 0x30, "ai", R.string.ai);


        private final byte mValue;
        private final String mJsonValue;
        private final int mStringResourceId;

        /**
         * Maps JSON names back to modes; "manual", null, empty and any unknown name give OFF.
         */
        public static MotionMode getFromValue(String jsonValue) {
            if (TextUtils.isEmpty(jsonValue))
                return OFF;
            switch (jsonValue) {
                case "manual":
                    return OFF;
                case "voice_pir_disabled":
                    return VOICE_PIR_DISABLED;
                case "ai":
                    return AI;
                case "pir":
                    return PIR;
                case "voice":
                    return VOICE;
                case "temperature":
                    return TEMP;
                case "humidity":
                    return HUMIDITY;
                case "software_voice_temp_humidity_disabled":
                    return SOFT_VOICE_TEMP_HUM_DISABLED;
                case "humidity_voice_disabled":
                    return HUMIDITY_VOICE_DISABLED;
                case "temp_humid":
                    return TEMP_HUMIDITY;
                case "pir_no_software":
                    return PIR_NO_SOFTWARE;
                case "software":
                    return SOFTWARE;
                default:
                    return OFF;
            }
        }

        /**
         * Inverse of the byte codes; any number other than 0 to 10 or 0x30 (48) gives OFF.
         */
        public static MotionMode getFromValue(int value) {
            switch (value) {
                case 0:
                    return OFF;
                case 1:
                    return PIR;
                case 2:
                    return PIR_NO_SOFTWARE;
                case 3:
                    return SOFTWARE;
                case 4:
                    return VOICE;
                case 5:
                    return VOICE_PIR_DISABLED;
                case 6:
                    return SOFT_VOICE_TEMP_HUM_DISABLED;
                case 7:
                    return TEMP_HUMIDITY;
                case 8:
                    return HUMIDITY_VOICE_DISABLED;
                case 9:
                    return HUMIDITY;
                case 10:
                    return TEMP;
                case 0x30:
                    return AI;
                default:
                    return OFF;
            }
        }

        MotionMode(byte byteValue, String jsonValue, int stringResourceId) {
            mValue = byteValue;
            mJsonValue = jsonValue;
            mStringResourceId = stringResourceId;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        public int getStringResourceId() {
            return mStringResourceId;
        }

        public byte getValue() {
            return mValue;
        }
    }

    /**
     * The string is what sendPanTiltControl passes to the pan-tilt command.
     */
    public enum PanTiltDirection {
        /**
         * Pan-tilt movement directions
         */
        LEFT("left"),
        RIGHT("right"),
        UP("up"),
        DOWN("down"),
        CALIBRATE("cal"),
        SAVE_POINT("save_point"),
        GOTO_SAVED_POINT("goto_point");

        private final String mValue;

        PanTiltDirection(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * The string is what setVideoOrientation sends.
     */
    public enum VideoOrientation {
        NORMAL("normal"),
        FLIP_VERTICALLY("flip"),
        FLIP_HORIZONTALLY("mirror"),
        FLIP_BOTH("both");

        private final String mValue;

        /**
         * "flip" and "both" return at once and "mirror" reaches FLIP_HORIZONTALLY through the
         * break; null, empty, "normal" and any other text give NORMAL.
         */
        public static VideoOrientation getOrientationFromValue(String value) {
            VideoOrientation from;
            if (TextUtils.isEmpty(value))
                return NORMAL;
            switch (value) {
                default:
                    return NORMAL;
                case "flip":
                    from = FLIP_VERTICALLY;
                    return from;
                case "both":
                    from = FLIP_BOTH;
                    return from;
                case "mirror":
                    break;
            }
            return FLIP_HORIZONTALLY;
        }

        VideoOrientation(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Each quality has a string and a number for the device and a bit-rate label for display.
     */
    public enum VideoQuality {
        HIGH("high", 5, "1536 kb/s"),
        LOW("low", 2, "256 kb/s");

        private final String mValue;
        private final int mIntValue;
        private final String mRateString;

        /**
         * Only "low" gives LOW; everything else, null included, gives HIGH, and calling equals on
         * the literal makes null safe here.
         */
        public static VideoQuality getQualityFromValue(String value) {
            if ("low".equals(value))
                return LOW;
            return HIGH;
        }

        /**
         * Only 2 gives LOW; any other number, including 5, gives HIGH.
         */
        public static VideoQuality getQualityFromValue(int value) {
            if (value == 2)
                return LOW;
            return HIGH;
        }

        VideoQuality(String value, int intValue, String rateString) {
            mValue = value;
            mIntValue = intValue;
            mRateString = rateString;
        }

        public int getIntValue() {
            return mIntValue;
        }

        public String getRateString() {
            return mRateString;
        }

        public String getValue() {
            return mValue;
        }
    }
}
