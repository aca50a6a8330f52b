/*
 * Stand-in for a JSW camera: the device at the far end of a P2P session of the JSW P2P library
 * (com.p2p.pppp_api.PPCS_APIs, which hands it the bytes through JswCameras). It keeps its own
 * settings and answers the app's packets from them: the login challenge (stream type 1), the
 * IOCTRL commands (stream type 4, a 16-byte head AES-encrypted with the session key, the payload
 * XORed with the head's key byte) and live video and audio (stream types 2 and 3 on channel 1).
 * The pictures it sends are drawn in code; the video frames are plain stand-ins that carry no
 * picture.
 */
package standin.jsw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class JswCamera {

    public static final int CHANNEL_IOCTRL = 0;
    public static final int CHANNEL_AV_OUT = 1;
    public static final int CHANNEL_AV_IN = 2;

    private static final int STREAM_AUTH = 1;
    private static final int STREAM_VIDEO = 2;
    private static final int STREAM_AUDIO = 3;
    private static final int STREAM_IOCTRL = 4;

    private static final int CODEC_H264 = 0x4E;
    private static final int CODEC_PCM = 0x4FF;
    /** Frames of live video and audio per second. */
    private static final int FRAME_RATE = 5;
    /** Live media waiting to be read beyond this is dropped, as a congested link does. */
    private static final int MAX_UNREAD_MEDIA = 256 * 1024;

    private static final SecureRandom sRandom = new SecureRandom();

    private final String mDid;
    private String mPassword;
    private boolean mOnline;
    private final List<Link> mLinks = new CopyOnWriteArrayList<>();

    // identity and storage
    private String mModel = "DC-X2L";
    private String mVendor = "JSW";
    private byte[] mFirmware = {3, 7, 2, 1};
    private int mTotalMb = 29800;
    private int mFreeMb = 21450;
    private String mNickname = "";
    // video
    private int mQuality = 5;
    private int mOrientation;
    private int mEnvironment;
    private int mBrightness = 50;
    private boolean mAutoTrack;
    private final List<String> mPanTilt = new ArrayList<>();
    // detection
    private int mMotionMode = 3;
    private int mSensitivityDay = 40;
    private int mSensitivityNight = 60;
    private int mMaskDay = 0x1ffffff;
    private int mMaskNight = 0x1ffffff;
    private final byte[] mObjectDetection = new byte[240];
    // other settings
    private boolean mIrLight = true;
    private boolean mMicrophone = true;
    private boolean mPrivacy;
    private boolean mNotify = true;
    private String mTimezone = "GMT+00:00";
    private boolean mDaylightSaving;
    private final byte[] mOsd = {1, 3, 1, 14, 0, 0, 0, 0};
    private final byte[] mChime = new byte[8];
    private final byte[] mCloud = new byte[512];
    private boolean mHeartbeat;
    private int mHeartbeatInterval = 60;
    private String mFirmwareUrl = "";
    // Wi-Fi: the access points in reach, and the one joined
    private final List<String> mAccessPoints = new ArrayList<>();
    private String mSsid = "";
    private String mWifiPassword = "";
    // what the camera saw
    private int mVideoFrames;
    private long mMediaBytesRead;
    private int mTalkBytes;
    private int mSnapshots;
    private int mReboots;
    private int mFormats;

    public JswCamera(String did, String password) {
        mDid = did;
        mPassword = password;
        mChime[5] = 1;
    }

    //region State
    public String getDid() {
        return mDid;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    public synchronized boolean isOnline() {
        return mOnline;
    }

    /** Powers the camera on a network (it can be reached) or takes it off (open sessions drop). */
    public void setOnline(boolean online) {
        synchronized (this) {
            mOnline = online;
        }
        if (!online) {
            for (Link link : mLinks) {
                link.close();
            }
        }
    }

    public synchronized void setModel(String model, String firmware) {
        mModel = model;
        String[] parts = firmware.split("\\.");
        for (int i = 0; i < 4; i++) {
            mFirmware[3 - i] = (byte) (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
    }

    public synchronized void setStorage(int totalMb, int freeMb) {
        mTotalMb = totalMb;
        mFreeMb = freeMb;
    }

    public synchronized void setNickname(String nickname) {
        mNickname = nickname;
    }

    public synchronized String getNickname() {
        return mNickname;
    }

    public synchronized void setVideo(int quality, boolean irLight, boolean microphone, boolean privacy) {
        mQuality = quality;
        mIrLight = irLight;
        mMicrophone = microphone;
        mPrivacy = privacy;
    }

    /** The sensitivities as the app shows them (0-100; the camera keeps 100 minus each). */
    public synchronized void setMotionSensitivity(int day, int night) {
        mSensitivityDay = 100 - day;
        mSensitivityNight = 100 - night;
    }

    public synchronized int getMotionSensitivityDay() {
        return 100 - mSensitivityDay;
    }

    public synchronized int getMotionSensitivityNight() {
        return 100 - mSensitivityNight;
    }

    public synchronized void setMotionMasks(int day, int night) {
        mMaskDay = day;
        mMaskNight = night;
    }

    public synchronized int getMotionMaskDay() {
        return mMaskDay;
    }

    public synchronized int getMotionMaskNight() {
        return mMaskNight;
    }

    public synchronized int getMotionMode() {
        return mMotionMode;
    }

    /** The object detection class (1 person, 2 vehicle, 3 pet): {enabled, sensitivity, visible}. */
    public synchronized int[] getObjectDetection(int classId) {
        return new int[] {mObjectDetection[80 + classId], mObjectDetection[96 + classId] & 0xff,
                mObjectDetection[160 + classId]};
    }

    public synchronized void setObjectDetection(int classId, boolean enabled, int sensitivity) {
        mObjectDetection[80 + classId] = (byte) (enabled ? 1 : 0);
        mObjectDetection[96 + classId] = (byte) sensitivity;
        mObjectDetection[160 + classId] = 1;
    }

    public synchronized void setTimezone(String gmtOffset, boolean daylightSaving) {
        mTimezone = gmtOffset;
        mDaylightSaving = daylightSaving;
    }

    public synchronized String getTimezone() {
        return mTimezone;
    }

    /** 0 year-month-day 12 h, 1 y-m-d 24 h, 2 month-day-year 12 h, 3 m-d-y 24 h. */
    public synchronized int getOsdFormat() {
        return mOsd[4];
    }

    public synchronized int getQuality() {
        return mQuality;
    }

    /** 0 normal, 1 flipped, 2 mirrored, 3 both. */
    public synchronized int getOrientation() {
        return mOrientation;
    }

    public synchronized boolean isIrLight() {
        return mIrLight;
    }

    public synchronized boolean isMicrophone() {
        return mMicrophone;
    }

    public synchronized boolean isPrivacy() {
        return mPrivacy;
    }

    public synchronized String getFirmwareUrl() {
        return mFirmwareUrl;
    }

    public synchronized String getCloudField(int offset, int length) {
        return text(mCloud, offset, length);
    }

    /** The pan/tilt moves in order ("up", "down", "left", "right"; one per command with speed > 0). */
    public synchronized List<String> getPanTilt() {
        return new ArrayList<>(mPanTilt);
    }

    public synchronized void addAccessPoint(String ssid) {
        mAccessPoints.add(ssid);
    }

    /** Joins an access point of the list; the camera is on the network (online) from then on. */
    public void joinWifi(String ssid, String password) {
        synchronized (this) {
            mSsid = ssid;
            mWifiPassword = password;
            if (!mAccessPoints.contains(ssid)) {
                mAccessPoints.add(ssid);
            }
        }
        setOnline(true);
    }

    public synchronized String getSsid() {
        return mSsid;
    }

    public synchronized String getWifiPassword() {
        return mWifiPassword;
    }

    /** The access points, as the 36-byte records of the Wi-Fi list (status 1 = joined). */
    synchronized List<byte[]> accessPointRecords() {
        List<byte[]> records = new ArrayList<>();
        for (int i = 0; i < mAccessPoints.size(); i++) {
            String ssid = mAccessPoints.get(i);
            byte[] record = new byte[36];
            put(record, 0, ssid, 32);
            record[32] = 1;
            record[33] = 6;
            record[34] = (byte) (90 - 10 * i);
            record[35] = (byte) (ssid.equals(mSsid) ? 1 : 0);
            records.add(record);
        }
        return records;
    }

    public synchronized int getVideoFrames() {
        return mVideoFrames;
    }

    /** The bytes of live video and audio the app has read. */
    public synchronized long getMediaBytesRead() {
        return mMediaBytesRead;
    }

    public synchronized int getTalkBytes() {
        return mTalkBytes;
    }

    public synchronized int getSnapshots() {
        return mSnapshots;
    }

    public synchronized int getReboots() {
        return mReboots;
    }

    public synchronized int getFormats() {
        return mFormats;
    }

    public int getOpenSessions() {
        int open = 0;
        for (Link link : mLinks) {
            open += link.isOpen() ? 1 : 0;
        }
        return open;
    }
    //endregion

    /** A new P2P session to this camera, or null when it is not on a network. */
    public Link connect() {
        if (!isOnline()) {
            return null;
        }
        Link link = new Link();
        mLinks.add(link);
        link.challenge();
        return link;
    }

    /** One P2P session: what the camera sends per channel, and the packets the app writes. */
    public final class Link {
        private final Pipe[] mOut = {new Pipe(), new Pipe()};
        private final ByteArrayOutputStream[] mIn = {new ByteArrayOutputStream(), null, new ByteArrayOutputStream()};
        private final byte[] mChallenge = new byte[16];
        private byte[] mSessionKey;
        private volatile boolean mOpen = true;
        private ScheduledFuture<?> mVideo;
        private ScheduledFuture<?> mAudio;
        private long mStarted = System.currentTimeMillis();

        public boolean isOpen() {
            return mOpen;
        }

        public void close() {
            mOpen = false;
            synchronized (this) {
                stopMedia();
            }
            for (Pipe pipe : mOut) {
                pipe.close();
            }
            mLinks.remove(this);
        }

        /**
         * Reads what the camera sent on a channel (0 or 1), up to want bytes, waiting up to
         * timeoutMs for some. Returns the bytes read, -1 on timeout, -2 once the session is closed.
         */
        public int read(int channel, byte[] buffer, int want, int timeoutMs) throws InterruptedException {
            if (channel != CHANNEL_IOCTRL && channel != CHANNEL_AV_OUT) {
                return -1;
            }
            int read = mOut[channel].read(buffer, want, timeoutMs);
            if (channel == CHANNEL_AV_OUT && read > 0) {
                synchronized (JswCamera.this) {
                    mMediaBytesRead += read;
                }
            }
            return read;
        }

        /** Takes bytes the app writes on a channel (0 or 2). Returns the count, or -2 when closed. */
        public int write(int channel, byte[] data, int length) {
            if (!mOpen) {
                return -2;
            }
            if (channel != CHANNEL_IOCTRL && channel != CHANNEL_AV_IN) {
                return -1;
            }
            synchronized (this) {
                ByteArrayOutputStream in = mIn[channel];
                in.write(data, 0, length);
                byte[] bytes = in.toByteArray();
                int at = 0;
                while (bytes.length - at >= 4) {
                    int size = (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16;
                    if (bytes.length - at - 4 < size) {
                        break;
                    }
                    byte[] body = Arrays.copyOfRange(bytes, at + 4, at + 4 + size);
                    int type = bytes[at + 3] & 0xff;
                    at += 4 + size;
                    if (channel == CHANNEL_IOCTRL) {
                        onPacket(type, body);
                    } else if (type == STREAM_AUDIO && mSessionKey != null && body.length >= 16) {
                        byte[] head = aes(Cipher.DECRYPT_MODE, mSessionKey, Arrays.copyOf(body, 16));
                        int codec = u16(head, 0);
                        int size2 = u32(head, 8);
                        // Talk audio on channel 2 is only decrypted far enough to check its head
                        // and then counted; nothing here plays it, whereas the camera's speaker
                        // plays what comes on channel 2 once the intercom is on.
                        if (codec == CODEC_PCM && size2 == body.length - 16) {
                            synchronized (JswCamera.this) {
                                mTalkBytes += size2;
                            }
                        }
                    }
                }
                in.reset();
                in.write(bytes, at, bytes.length - at);
            }
            return length;
        }

        private void challenge() {
            sRandom.nextBytes(mChallenge);
            byte[] body = new byte[32];
            putU16(body, 0, 1);
            putU16(body, 2, 16);
            System.arraycopy(mChallenge, 0, body, 16, 16);
            send(CHANNEL_IOCTRL, STREAM_AUTH, body);
        }

        private void onPacket(int type, byte[] body) {
            if (type == STREAM_AUTH && body.length >= 32 && u16(body, 0) == 2) {
                byte[] key = passwordKey();
                byte[] expected = aes(Cipher.ENCRYPT_MODE, key, mChallenge);
                byte[] reply = new byte[32];
                if (Arrays.equals(expected, Arrays.copyOfRange(body, 16, 32))) {
                    mSessionKey = new byte[16];
                    sRandom.nextBytes(mSessionKey);
                    putU16(reply, 0, 3);
                    putU16(reply, 2, 16);
                    System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, mSessionKey), 0, reply, 16, 16);
                } else {
                    putU16(reply, 0, 4);
                }
                send(CHANNEL_IOCTRL, STREAM_AUTH, reply);
            } else if (type == STREAM_IOCTRL && mSessionKey != null && body.length >= 16) {
                byte[] head = aes(Cipher.DECRYPT_MODE, mSessionKey, Arrays.copyOf(body, 16));
                int size = u16(head, 2);
                if (size != body.length - 16) {
                    return;
                }
                byte[] payload = Arrays.copyOfRange(body, 16, body.length);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= head[4];
                }
                onCommand(u16(head, 0), payload);
            }
        }

        private byte[] passwordKey() {
            return Arrays.copyOf(getPassword().getBytes(StandardCharsets.UTF_8), 16);
        }

        /** Answers one IOCTRL command from the camera's state. */
        private void onCommand(int type, byte[] data) {
            byte[] reply;
            synchronized (JswCamera.this) {
                reply = answer(type, data, this);
            }
            if (reply != null) {
                int replyType = type == 9 ? 9 : type == 540 ? 541 : type + 1;
                sendIoctrl(replyType, reply);
            }
            if (type == 79 && data.length > 0 && data[0] == 1) {
                // the camera restarts: its sessions drop
                for (Link link : mLinks) {
                    link.close();
                }
            }
        }

        void sendIoctrl(int type, byte[] payload) {
            byte xor = (byte) sRandom.nextInt(256);
            byte[] head = new byte[16];
            putU16(head, 0, type);
            putU16(head, 2, payload.length);
            head[4] = xor;
            byte[] body = new byte[16 + payload.length];
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, mSessionKey, head), 0, body, 0, 16);
            for (int i = 0; i < payload.length; i++) {
                body[16 + i] = (byte) (payload[i] ^ xor);
            }
            send(CHANNEL_IOCTRL, STREAM_IOCTRL, body);
        }

        private void send(int channel, int streamType, byte[] body) {
            byte[] packet = new byte[4 + body.length];
            packet[0] = (byte) body.length;
            packet[1] = (byte) (body.length >>> 8);
            packet[2] = (byte) (body.length >>> 16);
            packet[3] = (byte) streamType;
            System.arraycopy(body, 0, packet, 4, body.length);
            mOut[channel].write(packet);
        }

        /** One frame of live media (head: codec, flags, XOR key, size, timestamp) on channel 1. */
        private void sendFrame(int streamType, int codec, byte flags, byte[] payload) {
            if (!mOpen || mOut[CHANNEL_AV_OUT].available() > MAX_UNREAD_MEDIA) {
                return;
            }
            byte xor = (byte) sRandom.nextInt(256);
            byte[] head = new byte[16];
            putU16(head, 0, codec);
            head[3] = flags;
            head[4] = xor;
            putU32(head, 8, payload.length);
            putU32(head, 12, (int) (System.currentTimeMillis() - mStarted));
            byte[] body = new byte[16 + payload.length];
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, mSessionKey, head), 0, body, 0, 16);
            for (int i = 0; i < payload.length; i++) {
                body[16 + i] = (byte) (payload[i] ^ xor);
            }
            send(CHANNEL_AV_OUT, streamType, body);
        }

        synchronized void startVideo() {
            if (mVideo == null) {
                mVideo = JswCameras.timer().scheduleAtFixedRate(() -> {
                    int frame;
                    synchronized (JswCamera.this) {
                        frame = mVideoFrames++;
                    }
                    // an access unit delimiter and a stand-in slice that holds the frame number
                    byte[] unit = {0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1, 0x65,
                            (byte) (frame >>> 8), (byte) frame};
                    sendFrame(STREAM_VIDEO, CODEC_H264, (byte) (frame % FRAME_RATE == 0 ? 1 : 0), unit);
                }, 0, 1000 / FRAME_RATE, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void startAudio() {
            if (mAudio == null) {
                mAudio = JswCameras.timer().scheduleAtFixedRate(() -> {
                    // 40 ms of a quiet 500 Hz tone, 8 kHz mono 16-bit PCM
                    byte[] pcm = new byte[640];
                    for (int i = 0; i < 320; i++) {
                        int sample = (int) (800 * Math.sin(2 * Math.PI * 500 * i / 8000.0));
                        pcm[2 * i] = (byte) sample;
                        pcm[2 * i + 1] = (byte) (sample >> 8);
                    }
                    sendFrame(STREAM_AUDIO, CODEC_PCM, (byte) 0, pcm);
                }, 0, 1000 / FRAME_RATE, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void stopVideo() {
            if (mVideo != null) {
                mVideo.cancel(false);
                mVideo = null;
            }
        }

        synchronized void stopAudio() {
            if (mAudio != null) {
                mAudio.cancel(false);
                mAudio = null;
            }
        }

        private void stopMedia() {
            stopVideo();
            stopAudio();
        }
    }

    /** The reply payload to a command (its type is the command's + 1, 9 for 9), or null for none. */
    private byte[] answer(int type, byte[] data, Link link) {
        switch (type) {
            case 1: // live video on / off
                link.startVideo();
                return null;
            case 2:
                link.stopVideo();
                return null;
            case 3: // live audio on / off
                link.startAudio();
                return null;
            case 4:
                link.stopAudio();
                return null;
            case 19: // intercom on / off: the speaker takes what comes on channel 2
            case 20:
                return new byte[8];
            case 5:
                return deviceInfo();
            case 17:
                return new byte[] {0, (byte) (mNotify ? 1 : 0), 0, 1, 0, 1, 1, 0};
            case 83:
                return customName();
            case 81:
            case 540:
                mNickname = text(data, 0, 64);
                return type == 81 ? customName() : new byte[4];
            case 100: {
                byte[] onet = new byte[32];
                onet[0] = 1;
                onet[1] = 1;
                return onet;
            }
            case 21: { // password change: old at 0, new at 32
                boolean ok = text(data, 0, 32).equals(mPassword);
                if (ok) {
                    mPassword = text(data, 32, 32);
                }
                return new byte[] {(byte) (ok ? 0 : 1), 0, 0, 0};
            }
            case 23: // video: [1] says which of quality [2], orientation [3], environment [4]
                if (data.length >= 5) {
                    if (data[1] == 1) {
                        mQuality = data[2];
                    } else if (data[1] == 2) {
                        mOrientation = data[3];
                    } else if (data[1] == 4) {
                        mEnvironment = data[4];
                    }
                }
                return videoParameters();
            case 25:
                return videoParameters();
            case 128:
            case 130: {
                if (type == 130 && data.length >= 5) {
                    mBrightness = u32(data, 1);
                }
                byte[] brightness = new byte[8];
                putU32(brightness, 1, mBrightness);
                return brightness;
            }
            case 9: // pan/tilt: [0] command, [1] speed (or the auto-track flag)
                if (data.length >= 2) {
                    String[] moves = {null, "up", "down", "left", "right"};
                    if (data[0] >= 1 && data[0] <= 4) {
                        if (data[1] > 0) {
                            mPanTilt.add(moves[data[0]]);
                        }
                        return null;
                    }
                    if (data[0] == 14) {
                        mAutoTrack = data[1] == 1;
                    }
                    if (data[0] == 14 || data[0] == 15) {
                        return new byte[] {data[0], (byte) (mAutoTrack ? 1 : 0), 0, 0, 0, 0, 0, 0};
                    }
                }
                return null;
            case 27:
                return wifiList();
            case 29: // join: SSID at 0 (32), password at 32 (64)
                if (data.length >= 96) {
                    mSsid = text(data, 0, 32);
                    mWifiPassword = text(data, 32, 64);
                    if (!mAccessPoints.contains(mSsid)) {
                        mAccessPoints.add(mSsid);
                    }
                }
                return wifiList();
            case 39: // format the SD card: storage at 0, result at 4 (0 = done)
                mFormats++;
                mFreeMb = mTotalMb;
                return new byte[8];
            case 54: // time zone "GMT±HH:mm", daylight saving at 14
            case 56:
                if (type == 54 && data.length >= 15) {
                    mTimezone = text(data, 0, 14);
                    mDaylightSaving = data[14] == 1;
                }
                byte[] zone = new byte[16];
                put(zone, 0, mTimezone, 14);
                zone[14] = (byte) (mDaylightSaving ? 1 : 0);
                return zone;
            case 65: // motion detection mode at 4
            case 67: {
                if (type == 65 && data.length >= 5) {
                    mMotionMode = data[4] & 0xff;
                }
                byte[] mode = new byte[8];
                mode[4] = (byte) mMotionMode;
                return mode;
            }
            case 69:
            case 71:
                if (type == 69 && data.length >= 1) {
                    mNotify = data[0] == 1;
                }
                return new byte[] {(byte) (mNotify ? 1 : 0), 1};
            case 75: // sensitivity: day at 0, night at 1 (each 100 minus what the app shows)
            case 77:
                if (type == 75 && data.length >= 2) {
                    mSensitivityDay = data[0] & 0xff;
                    mSensitivityNight = data[1] & 0xff;
                }
                return new byte[] {(byte) mSensitivityDay, (byte) mSensitivityNight};
            case 79: // [0] 1 = reboot, 0 = start the firmware update from the set URL
                mReboots += data.length > 0 && data[0] == 1 ? 1 : 0;
                return null;
            case 112: // time stamp on the picture (8 bytes, format at 4)
            case 114:
                if (type == 112 && data.length >= 8) {
                    System.arraycopy(data, 0, mOsd, 0, 8);
                }
                return mOsd.clone();
            case 160: // motion areas: day at 0, night at 4
            case 162: {
                if (type == 160 && data.length >= 8) {
                    mMaskDay = u32(data, 0);
                    mMaskNight = u32(data, 4);
                }
                byte[] masks = new byte[16];
                putU32(masks, 0, mMaskDay);
                putU32(masks, 4, mMaskNight);
                return masks;
            }
            case 164: // cloud upload service (512 bytes)
            case 166:
                if (type == 164 && data.length >= 512) {
                    System.arraycopy(data, 0, mCloud, 0, 512);
                }
                return mCloud.clone();
            case 192: // infrared light: [7] = 1 asks, else [0] sets
                if (data.length >= 8 && data[7] != 1) {
                    mIrLight = data[0] == 1;
                }
                return new byte[] {(byte) (mIrLight ? 1 : 0), 0, 0, 0, 0, 0, 0, 0};
            case 194: // chime: [2] duration, [5] 1 = none
            case 196:
                if (type == 194 && data.length >= 8) {
                    System.arraycopy(data, 0, mChime, 0, 8);
                }
                return mChime.clone();
            case 198: // microphone: [14] 0 = on
            case 200: {
                if (type == 198 && data.length >= 15) {
                    mMicrophone = data[14] == 0;
                }
                byte[] audio = new byte[16];
                audio[4] = 1;
                audio[14] = (byte) (mMicrophone ? 0 : 3);
                return audio;
            }
            case 534: { // snapshot: the asked time (8 bytes), the size at 8, then the JPEG
                mSnapshots++;
                byte[] jpeg = picture();
                byte[] snapshot = new byte[12 + jpeg.length];
                System.arraycopy(data, 0, snapshot, 0, Math.min(8, data.length));
                putU32(snapshot, 8, jpeg.length);
                System.arraycopy(jpeg, 0, snapshot, 12, jpeg.length);
                return snapshot;
            }
            case 576: // privacy mode at 0
            case 578:
                if (type == 576 && data.length >= 1) {
                    mPrivacy = data[0] == 1;
                }
                return new byte[] {(byte) (mPrivacy ? 1 : 0), 0, 0, 0};
            case 32782: // object detection (240 bytes)
            case 32784:
                if (type == 32782 && data.length >= 240) {
                    System.arraycopy(data, 0, mObjectDetection, 0, 240);
                }
                return mObjectDetection.clone();
            case 37892: // heartbeat: [0] on, interval (s) at 4
            case 37894: {
                if (type == 37892 && data.length >= 6) {
                    mHeartbeat = data[0] == 1;
                    mHeartbeatInterval = u16(data, 4);
                }
                byte[] heartbeat = new byte[8];
                putU32(heartbeat, 0, mHeartbeat ? 1 : 0);
                putU32(heartbeat, 4, mHeartbeatInterval);
                return heartbeat;
            }
            case 38402: // firmware URL (256 bytes)
                mFirmwareUrl = text(data, 0, data.length);
                return new byte[4];
            default:
                return null;
        }
    }

    private byte[] deviceInfo() {
        byte[] info = new byte[56];
        put(info, 0, mModel, 16);
        put(info, 16, mVendor, 16);
        System.arraycopy(mFirmware, 0, info, 32, 4);
        putU32(info, 36, 1);
        putU32(info, 40, mTotalMb);
        putU32(info, 44, mFreeMb);
        info[48] = 0;
        info[49] = 0;
        System.arraycopy(mFirmware, 0, info, 50, 4);
        return info;
    }

    private byte[] customName() {
        byte[] name = new byte[132];
        putU32(name, 0, 1);
        put(name, 4, mNickname, 64);
        put(name, 68, mNickname, 64);
        return name;
    }

    private byte[] videoParameters() {
        return new byte[] {0, 0, (byte) mQuality, (byte) mOrientation, (byte) mEnvironment, 0, 0, 0};
    }

    private byte[] wifiList() {
        List<byte[]> records = accessPointRecords();
        byte[] list = new byte[4 + 36 * records.size()];
        putU32(list, 0, records.size());
        for (int i = 0; i < records.size(); i++) {
            System.arraycopy(records.get(i), 0, list, 4 + 36 * i, 36);
        }
        return list;
    }

    /** What the lens sees: a JPEG drawn from the camera's state (flipped and mirrored as set). */
    private byte[] picture() {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(mIrLight ? new Color(0x404850) : new Color(0x3a6ea5));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        int x = (mOrientation & 2) != 0 ? 110 : 10;
        int y = (mOrientation & 1) != 0 ? 60 : 10;
        g.fillRect(x, y, 40, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    //region Bytes
    static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    static int u32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static void putU16(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >>> 8);
    }

    static void putU32(byte[] b, int at, int value) {
        putU16(b, at, value);
        putU16(b, at + 2, value >>> 16);
    }

    static void put(byte[] b, int at, String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b, at, Math.min(bytes.length, max));
    }

    static String text(byte[] b, int at, int max) {
        int end = at;
        while (end < Math.min(b.length, at + max) && b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, StandardCharsets.UTF_8);
    }
    //endregion

    /** Bytes one side has sent and the other not yet read. */
    static final class Pipe {
        private final ArrayDeque<byte[]> mChunks = new ArrayDeque<>();
        private int mOffset;
        private int mAvailable;
        private boolean mClosed;

        synchronized void write(byte[] bytes) {
            if (!mClosed) {
                mChunks.add(bytes);
                mAvailable += bytes.length;
                notifyAll();
            }
        }

        synchronized int available() {
            return mAvailable;
        }

        synchronized void close() {
            mClosed = true;
            notifyAll();
        }

        synchronized int read(byte[] buffer, int want, int timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (mAvailable == 0 && !mClosed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                wait(left);
            }
            if (mAvailable == 0) {
                return -2;
            }
            int read = 0;
            while (read < want && !mChunks.isEmpty()) {
                byte[] chunk = mChunks.peek();
                int n = Math.min(want - read, chunk.length - mOffset);
                System.arraycopy(chunk, mOffset, buffer, read, n);
                read += n;
                mOffset += n;
                if (mOffset == chunk.length) {
                    mChunks.poll();
                    mOffset = 0;
                }
            }
            mAvailable -= read;
            return read;
        }
    }
}
