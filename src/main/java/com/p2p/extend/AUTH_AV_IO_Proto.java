/*
 * Gives names to the integer codes that both ends of a camera session exchange: the kind of
 * message on a session, authentication states, frame and codec ids, audio format codes, camera
 * channel indices, a large table of I/O-control request and response type codes, and the
 * enumerated values carried inside those commands. The interface holds constants and no behavior,
 * so nothing here checks a value; a receiver compares an incoming number against these names. Each
 * group is its own number space, and within the I/O-control type group several names share one
 * value.
 */
package com.p2p.extend;

/**
 * Every field is a compile-time constant of a primitive type, so javac copies its value into each
 * class that reads it; a changed number here reaches compiled callers only after they are rebuilt.
 * Interface fields are implicitly public, static and final, so a class can implement the interface
 * to use the names unqualified, or write AUTH_AV_IO_Proto.NAME.
 */
public interface AUTH_AV_IO_Proto {

    /*******************************************************/
    // Session I/O getMsg type
    /*******************************************************/

    public static final int SIO_TYPE_UNKN = 0;
    /**
     * Session message kinds run 0 to 6 with no gaps, and SIO_TYPE_UNKN holds 0, so a Java int
     * field left at its default value reads as the unknown kind rather than as a real message
     * kind.
     */
    public static final int SIO_TYPE_AUTH = 1;
    public static final int SIO_TYPE_VIDEO = 2;
    public static final int SIO_TYPE_AUDIO = 3;
    public static final int SIO_TYPE_IOCTRL = 4;
    public static final int SIO_TYPE_FILE = 5;
    /**
     * SIO_TYPE_AUTH_REQ is 6, after FILE, not next to SIO_TYPE_AUTH (1); a range test such as type
     * <= SIO_TYPE_FILE leaves it out.
     */
    public static final int SIO_TYPE_AUTH_REQ = 6;


    /*******************************************************/
    // Auth session authentication result
    /*******************************************************/

    public static final int AUTH_TYPE_UNKN = 0;
    /**
     * Values follow the order REQ, RESP, OK, FAILED from 1 to 4, with 0 for unknown, so among the
     * named values a test such as state >= AUTH_TYPE_OK selects exactly OK (3) and FAILED (4).
     */
    public static final int AUTH_TYPE_REQ = 1;
    public static final int AUTH_TYPE_RESP = 2;
    public static final int AUTH_TYPE_OK = 3;
    public static final int AUTH_TYPE_FAILED = 4;


    /*******************************************************/
    // Video frame flag type
    /*******************************************************/

    public static final int VFRAME_FLAG_I = 0;
    public static final int VFRAME_FLAG_P = 1;
    public static final int VFRAME_FLAG_B = 2;


    /*******************************************************/
    // Audio frame encode type
    /*******************************************************/

    public static final int ACHANNEL_MONO = 0;
    /**
     * Channel layout, sample width and sample rate are small ordinal codes, not physical
     * quantities: ACHANNEL_STERO is 1, not a channel count of 2.
     */
    public static final int ACHANNEL_STERO = 1;

    /**
     * Only 8-bit and 16-bit samples have a code, and the code is 0 or 1, so ADATABITS_16 travels
     * as 1, not as 16.
     */
    public static final int ADATABITS_8 = 0;
    public static final int ADATABITS_16 = 1;

    /**
     * Rate codes 0 to 8 are ordinals in ascending order of the named rates: ASAMPLE_RATE_8K is 0
     * and ASAMPLE_RATE_44K is 7, so a stream is labelled with its code, never with the rate
     * itself.
     */
    public static final int ASAMPLE_RATE_8K = 0;
    public static final int ASAMPLE_RATE_11K = 1;
    public static final int ASAMPLE_RATE_12K = 2;
    public static final int ASAMPLE_RATE_16K = 3;
    public static final int ASAMPLE_RATE_22K = 4;
    public static final int ASAMPLE_RATE_24K = 5;
    public static final int ASAMPLE_RATE_32K = 6;
    public static final int ASAMPLE_RATE_44K = 7;
    /**
     * ASAMPLE_RATE_48K (8) is the highest rate code; any value above 8 matches no name in this
     * group.
     */
    public static final int ASAMPLE_RATE_48K = 8;

    /**
     * Camera channels are zero-based: CAMERA_CHANNEL_n equals n - 1, so CAMERA_CHANNEL_1 is 0 and
     * the ninth channel travels as 8. A one-based channel number has to be decremented before it
     * is used as this code.
     */
    public static final int CAMERA_CHANNEL_1 = 0;
    public static final int CAMERA_CHANNEL_2 = 1;
    public static final int CAMERA_CHANNEL_3 = 2;
    public static final int CAMERA_CHANNEL_4 = 3;
    public static final int CAMERA_CHANNEL_5 = 4;
    public static final int CAMERA_CHANNEL_6 = 5;
    public static final int CAMERA_CHANNEL_7 = 6;
    public static final int CAMERA_CHANNEL_8 = 7;
    public static final int CAMERA_CHANNEL_9 = 8;

    /*******************************************************/
    // Video & Audio code ID
    /*******************************************************/

    public static final int CODECID_UNKN = 0;

    /**
     * Video codec ids run 1 to 3 while audio ids start at 1279 (0x4FF), so the two ranges never
     * meet and an id alone tells a video codec from an audio one; both kinds share CODECID_UNKN at
     * 0.
     */
    public static final int CODECID_V_MJPEG = 1;
    public static final int CODECID_V_MPEG4 = 2;
    public static final int CODECID_V_H264 = 3;

    /**
     * Audio codec ids are consecutive from 1279 to 1283, so CODECID_A_AAC - CODECID_A_PCM is 4 and
     * a range check of 1279..1283 covers all five names.
     */
    public static final int CODECID_A_PCM = 1279;
    public static final int CODECID_A_ADPCM = 1280;
    public static final int CODECID_A_SPEEX = 1281;
    public static final int CODECID_A_AMR = 1282;
    public static final int CODECID_A_AAC = 1283;


    /*******************************************************/
    // IOCTRL Quality type
    /*******************************************************/

    public static final int IOCTRL_QUALITY_UNKNOWN = 0;
    /**
     * Base quality levels rise from 1 to 6 as QVGA, VGA and HD, each with a LOW then a HIGH step,
     * so the HIGH step of a size is one above its LOW step: QVGA 1 and 2, VGA 3 and 4, HD 5 and 6.
     */
    public static final int IOCTRL_QUALITY_QVGA_LOW = 1;
    public static final int IOCTRL_QUALITY_QVGA_HIGH = 2;
    public static final int IOCTRL_QUALITY_VGA_LOW = 3;
    public static final int IOCTRL_QUALITY_VGA_HIGH = 4;
    public static final int IOCTRL_QUALITY_HD_LOW = 5;
    public static final int IOCTRL_QUALITY_HD_HIGH = 6;
    /**
     * The GM_ names reuse numbers from the base scale: GM_VGA_LOW is 2 like QVGA_HIGH, GM_VGA_HIGH
     * is 4 like VGA_HIGH, GM_HD_LOW is 5 like HD_LOW and GM_HD_LOW5 is 6 like HD_HIGH. A received
     * value alone does not say which scale it belongs to, and Java rejects a switch that lists two
     * names with the same value as case labels.
     */
    public static final int IOCTRL_QUALITY_GM_VGA_LOW = 2;
    public static final int IOCTRL_QUALITY_GM_VGA_HIGH = 4;
    public static final int IOCTRL_QUALITY_GM_HD_LOW = 5;
    public static final int IOCTRL_QUALITY_GM_HD_LOW5 = 6;
    /**
     * GM_HD_LOW8 (7) and GM_HD_LOW12 (8) lie above the base scale's top value of 6, so they are
     * the two GM values with no base-scale name sharing their number.
     */
    public static final int IOCTRL_QUALITY_GM_HD_LOW8 = 7;
    public static final int IOCTRL_QUALITY_GM_HD_LOW12 = 8;

    /*******************************************************/
    // IOCTRL PTZ command
    /*******************************************************/

    public static final int IOCTRL_PTZ_STOP = 0;
    /**
     * PTZ commands form one contiguous range from 0 to 16 with STOP at 0: the eight moves take 1
     * to 8, the two lens zoom codes 9 and 10, and the scan, preset, motion-tracking and
     * calibration codes 11 to 16.
     */
    public static final int IOCTRL_PTZ_UP = 1;
    public static final int IOCTRL_PTZ_DOWN = 2;
    public static final int IOCTRL_PTZ_LEFT = 3;
    public static final int IOCTRL_PTZ_RIGHT = 4;
    /**
     * The diagonal moves follow the four straight moves in the order left-up, left-down, right-up,
     * right-down, taking 5 to 8.
     */
    public static final int IOCTRL_PTZ_LEFT_UP = 5;
    public static final int IOCTRL_PTZ_LEFT_DOWN = 6;
    public static final int IOCTRL_PTZ_RIGHT_UP = 7;
    public static final int IOCTRL_PTZ_RIGHT_DOWN = 8;
    public static final int IOCTRL_LENS_ZOOM_IN = 9;
    public static final int IOCTRL_LENS_ZOOM_OUT = 10;
    public static final int IOCTRL_PTZ_AUTO_SCAN = 11;
    public static final int IOCTRL_PTZ_PRESET_POINT = 12;
    public static final int IOCTRL_PTZ_SET_PRESET_POINT = 13;
    public static final int IOCTRL_PTZ_SET_MOTION_TRACKING = 14;
    public static final int IOCTRL_PTZ_GET_MOTION_TRACKING = 15;
    public static final int IOCTRL_PTZ_CALIBRATION = 16;

    /*******************************************************/
    // IO Control event type
    /*******************************************************/

    public static final byte IOCTRL_EVENT_ALL = 0x00;
    /**
     * Event types are declared as byte, so they can be put into a byte buffer without a cast;
     * every value in this byte group, up to SIREN_STOP at 0x42 (66), fits the signed byte range of
     * -128 to 127.
     */
    public static final byte IOCTRL_EVENT_MD = 0x01;
    public static final byte IOCTRL_EVENT_IOALARM = 0x02;
    public static final byte IOCTRL_EVENT_VIDEOLOST = 0x03;
    public static final byte IOCTRL_EVENT_VIDEORESUME = 0x04;
    public static final byte IOCTRL_EVENT_SD_EXCEP = 0x05;
    /**
     * The siren start and stop events sit at 0x41 and 0x42, apart from the others, leaving 0x06 to
     * 0x40 without a name.
     */
    public static final byte IOCTRL_EVENT_SIREN_START = 0x41;
    public static final byte IOCTRL_EVENT_SIREN_STOP = 0x42;

    /**
     * IOCTRL_EVENT_DEVICE_OFFLINE is an int because 0xB0 (176) is above the byte maximum of 127;
     * stored in a byte it becomes -80, and Java keeps -80 when the byte is widened for a
     * comparison, so b == IOCTRL_EVENT_DEVICE_OFFLINE is false for that byte while (b & 0xFF) ==
     * IOCTRL_EVENT_DEVICE_OFFLINE is true.
     */
    public static final int IOCTRL_EVENT_DEVICE_OFFLINE = 0xB0;

    /*******************************************************/
    // Push stream IoCtrl message type
    /*******************************************************/

    public static final int IOCTRL_TYPE_PUSH_CamIndex = 0x0000;
    /**
     * Most I/O-control type codes below come in pairs whose _RESP is one above the _REQ, for
     * example SETPASSWORD_REQ 0x0015 and SETPASSWORD_RESP 0x0016. DOWNLOAD_EVENT_RESP takes
     * 0x0001, the same value as VIDEO_START on the next line.
     */
    public static final int IOCTRL_TYPE_DOWNLOAD_EVENT_RESP = 0x0001;
    /**
     * VIDEO_START and DOWNLOAD_EVENT_RESP are both 0x0001, so the type code alone cannot tell them
     * apart and the two cannot both be case labels in one Java switch. The start and stop commands
     * 1 to 4 have no response one above them; their _RESP names sit at 0xC0 to 0xC3.
     */
    public static final int IOCTRL_TYPE_VIDEO_START = 0x0001;
    public static final int IOCTRL_TYPE_VIDEO_STOP = 0x0002;
    public static final int IOCTRL_TYPE_AUDIO_START = 0x0003;
    public static final int IOCTRL_TYPE_AUDIO_STOP = 0x0004;
    public static final int IOCTRL_TYPE_DEVINFO_REQ = 0x0005;
    public static final int IOCTRL_TYPE_DEVINFO_RESP = 0x0006;
    public static final int IOCTRL_TYPE_RECORD_PLAYCONTROL_REQ = 0x0007;
    public static final int IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP = 0x0008;
    public static final int IOCTRL_TYPE_PTZ_COMMAND = 0x0009;
    public static final int IOCTRL_TYPE_LISTEVENT_REQ = 0x000A;
    public static final int IOCTRL_TYPE_LISTEVENT_RESP = 0x000B;
    public static final int IOCTRL_TYPE_EVENT_NOTIFY = 0x000C;
    public static final int IOCTRL_TYPE_EMAIL_ON_OFF_REQ = 0x000D;
    public static final int IOCTRL_TYPE_EMAIL_ON_OFF_RESP = 0x000E;
    public static final int IOCTRL_TYPE_EVENT_NOTIFY_ON_OFF_REQ = 0x000F;
    public static final int IOCTRL_TYPE_EVENT_NOTIFY_ON_OFF_RESP = 0x0010;
    /**
     * SPEAKER_START and SPEAKER_STOP take 0x0013 and 0x0014, above GET_ON_OFF_VALUE (0x0011 and
     * 0x0012) declared after them; the numbers, not the order of lines, fix each code.
     */
    public static final int IOCTRL_TYPE_SPEAKER_START = 0x0013;
    public static final int IOCTRL_TYPE_SPEAKER_STOP = 0x0014;
    public static final int IOCTRL_TYPE_GET_ON_OFF_VALUE_REQ = 0x0011;
    public static final int IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP = 0x0012;

    /**
     * From here to 0x0039 most names pair as _REQ and _RESP one apart; MANU_REC_START and STOP
     * (0x0029, 0x002A) and PUSH_APP_UTC_TIME (0x0035) stand alone, and 0x0023 to 0x0026 have no
     * name.
     */
    public static final int IOCTRL_TYPE_SETPASSWORD_REQ = 0x0015;
    public static final int IOCTRL_TYPE_SETPASSWORD_RESP = 0x0016;
    public static final int IOCTRL_TYPE_SET_VIDEO_PARAMETER_REQ = 0x0017;
    public static final int IOCTRL_TYPE_SET_VIDEO_PARAMETER_RESP = 0x0018;
    public static final int IOCTRL_TYPE_GET_VIDEO_PARAMETER_REQ = 0x0019;
    public static final int IOCTRL_TYPE_GET_VIDEO_PARAMETER_RESP = 0x001A;
    public static final int IOCTRL_TYPE_LISTWIFIAP_REQ = 0x001B;
    public static final int IOCTRL_TYPE_LISTWIFIAP_RESP = 0x001C;
    public static final int IOCTRL_TYPE_SETWIFI_REQ = 0x001D;
    public static final int IOCTRL_TYPE_SETWIFI_RESP = 0x001E;
    public static final int IOCTRL_TYPE_SETMOTIONDETECT_REQ = 0x001F;
    public static final int IOCTRL_TYPE_SETMOTIONDETECT_RESP = 0x0020;
    public static final int IOCTRL_TYPE_GETMOTIONDETECT_REQ = 0x0021;
    public static final int IOCTRL_TYPE_GETMOTIONDETECT_RESP = 0x0022;
    public static final int IOCTRL_TYPE_FORMATEXTSTORAGE_REQ = 0x0027;
    public static final int IOCTRL_TYPE_FORMATEXTSTORAGE_RESP = 0x0028;
    public static final int IOCTRL_TYPE_MANU_REC_START = 0x0029;
    public static final int IOCTRL_TYPE_MANU_REC_STOP = 0x002A;
    public static final int IOCTRL_TYPE_SET_EMAIL_REQ = 0x002B;
    public static final int IOCTRL_TYPE_SET_EMAIL_RESP = 0x002C;
    public static final int IOCTRL_TYPE_GET_EMAIL_REQ = 0x002D;
    public static final int IOCTRL_TYPE_GET_EMAIL_RESP = 0x002E;
    public static final int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_REQ = 0x002F;
    public static final int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP = 0x0030;
    public static final int IOCTRL_TYPE_SET_ADMIN_PASSWORD_REQ = 0x0031;
    public static final int IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP = 0x0032;
    public static final int IOCTRL_TYPE_GETWIFI_REQ = 0x0033;
    public static final int IOCTRL_TYPE_GETWIFI_RESP = 0x0034;
    public static final int IOCTRL_TYPE_PUSH_APP_UTC_TIME = 0x0035;
    /**
     * The timezone get pair (0x0038 and 0x0039) is declared before the set pair (0x0036 and
     * 0x0037), one of several places where a get pair is listed ahead of the set pair it follows
     * numerically.
     */
    public static final int IOCTRL_TYPE_GET_TIMEZONE_REQ = 0x0038;
    public static final int IOCTRL_TYPE_GET_TIMEZONE_RESP = 0x0039;
    public static final int IOCTRL_TYPE_SET_TIMEZONE_REQ = 0x0036;
    public static final int IOCTRL_TYPE_SET_TIMEZONE_RESP = 0x0037;

    public static final int IOCTRL_TYPE_APNS_SET_TOKENID_REQ = 0x003A;
    public static final int IOCTRL_TYPE_APNS_SET_TOKENID_RESP = 0x003B;

    public static final int IOCTRL_TYPE_SET_MOTION_MODE_REQ = 0x0041;
    public static final int IOCTRL_TYPE_SET_MOTION_MODE_RESP = 0x0042;
    public static final int IOCTRL_TYPE_GET_MOTION_MODE_REQ = 0x0043;
    public static final int IOCTRL_TYPE_GET_MOTION_MODE_RESP = 0x0044;

    /**
     * The push-server get pair (0x0047 and 0x0048) sits above the set pair (0x0045 and 0x0046) in
     * number but before it in the listing.
     */
    public static final int IOCTRL_TYPE_GET_APNS_SERVER_PUSH_REQ = 0x0047;
    public static final int IOCTRL_TYPE_GET_APNS_SERVER_PUSH_RESP = 0x0048;
    public static final int IOCTRL_TYPE_SET_APNS_SERVER_PUSH_REQ = 0x0045;
    public static final int IOCTRL_TYPE_SET_APNS_SERVER_PUSH_RESP = 0x0046;


    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_STATUS_REQ = 0x0055;
    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_STATUS_RESP = 0x0056;
    /**
     * SEND_FIRMWARE_IMAGE_REQ (0x0057) has no response name; the FIRMWARE_IMAGE_SEND_ values at
     * the end of the interface form a separate group and are not type codes.
     */
    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_REQ = 0x0057;


    /**
     * Custom-info codes fill 0x0051 to 0x0054, set below get, between the reboot request (0x004F)
     * and the firmware image status pair (0x0055 and 0x0056).
     */
    public static final int IOCTRL_TYPE_GET_DEVICE_CUSTOM_INFO_REQ = 0x0053;
    public static final int IOCTRL_TYPE_GET_DEVICE_CUSTOM_INFO_RESP = 0x0054;
    public static final int IOCTRL_TYPE_SET_DEVICE_CUSTOM_INFO_REQ = 0x0051;
    public static final int IOCTRL_TYPE_SET_DEVICE_CUSTOM_INFO_RESP = 0x0052;

    public static final int IOCTRL_TYPE_SET_RVDP_MELODY_VOLUME_REQ = 0x0049;
    public static final int IOCTRL_TYPE_SET_RVDP_MELODY_VOLUME_RESP = 0x004A;

    public static final int IOCTRL_TYPE_SET_MOTION_SENSITIVITY_REQ = 0x004B;
    public static final int IOCTRL_TYPE_SET_MOTION_SENSITIVITY_RESP = 0x004C;
    public static final int IOCTRL_TYPE_GET_MOTION_SENSITIVITY_REQ = 0x004D;
    public static final int IOCTRL_TYPE_GET_MOTION_SENSITIVITY_RESP = 0x004E;

    /**
     * SET_SYSTEM_REBOOT_REQ (0x004F) has no response name.
     */
    public static final int IOCTRL_TYPE_SET_SYSTEM_REBOOT_REQ = 0x004F;



    //定时录像使能开关和保存天数设置
    public static final int  IOCTRL_TYPE_AUTO_DEL_REC_ON_OFF_REQ = 0x0040;


    /*******************************************************/
    // event list report

    public static final int IOCTRL_TYPE_NETWORK_EXTEND_INFO = 0X8000;

    /**
     * The ONET codes fill 0x0064 to 0x0069 in three pairs, with the get pair (0x0064 and 0x0065)
     * below the two set pairs.
     */
    public static final int IOCTRL_TYPE_SET_ONET_DEVINFO_REQ = 0x0066;
    public static final int IOCTRL_TYPE_SET_ONET_DEVINFO_RESP = 0x0067;
    public static final int IOCTRL_TYPE_SET_ONET_STATUS_REQ = 0x0068;
    public static final int IOCTRL_TYPE_SET_ONET_STATUS_RESP = 0x0069;
    public static final int IOCTRL_TYPE_GET_ONET_DEVINFO_REQ = 0x0064;
    public static final int IOCTRL_TYPE_GET_ONET_DEVINFO_RESP = 0x0065;

    /**
     * Timeline and snapshot event-list codes (0x210 to 0x217) exceed 0xFF, so unlike most codes
     * above they do not fit in one unsigned byte.
     */
    public static final int IOCTRL_TYPE_LISTEVENT_TIMELINE_REQ = 0x210;
    public static final int IOCTRL_TYPE_LISTEVENT_TIMELINE_RESP = 0x211;
    public static final int IOCTRL_TYPE_LISTEVENT_SNAPSHOT_REQ = 0x216;
    public static final int IOCTRL_TYPE_LISTEVENT_SNAPSHOT_RESP = 0x217;

    /**
     * Heartbeat codes sit far from the rest at 0x9404 to 0x9407, with the set pair below the get
     * pair.
     */
    public static final int IOCTRL_TYPE_GET_HEARTBEAT_REQ = 0x9406;
    public static final int IOCTRL_TYPE_GET_HEARTBEAT_RESP = 0x9407;
    public static final int IOCTRL_TYPE_SET_HEARTBEAT_REQ = 0x9404;
    public static final int IOCTRL_TYPE_SET_HEARTBEAT_RESP = 0x9405;

    public static final int IOCTRL_TYPE_UPGRADE_FIRMWARE_REQ = 0x006E;
    public static final int IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP = 0x006F;

    public static final int IOCTRL_TYPE_REMOVE_EVENT_REQ = 0x006C;
    public static final int IOCTRL_TYPE_REMOVE_EVENT_RESP = 0x006D;
    public static final int IOCTRL_TYPE_REMOVE_EVENTLIST_REQ = 0x006A;
    public static final int IOCTRL_TYPE_REMOVE_EVENTLIST_RESP = 0x006B;

    /**
     * Two-digit hex such as 0x70 and four-digit hex such as 0x0070 denote the same int, so the
     * mixed spellings in this table do not change any value.
     */
    public static final int IOCTRL_TYPE_SET_TIMESTAMP_SWITCH_REQ = 0x70;
    public static final int IOCTRL_TYPE_SET_TIMESTAMP_SWITCH_RESP = 0x71;

    public static final int IOCTRL_TYPE_GET_TIMESTAMP_SWITCH_REQ = 0x72;
    public static final int IOCTRL_TYPE_GET_TIMESTAMP_SWITCH_RESP = 0x73;

    public static final int IOCTRL_TYPE_SET_VD_SENSITIVITY_REQ = 0x78;
    public static final int IOCTRL_TYPE_SET_VD_SENSITIVITY_RESP = 0x79;
    public static final int IOCTRL_TYPE_GET_VD_SENSITIVITY_REQ = 0x7A;
    public static final int IOCTRL_TYPE_GET_VD_SENSITIVITY_RESP = 0x7B;

    /**
     * Brightness and contrast alternate get and set pairs: GET_VIDEO_BRIGHTNESS 0x80 and 0x81, SET
     * 0x82 and 0x83, GET_VIDEO_CONTRAST 0x84 and 0x85, SET 0x86 and 0x87.
     */
    public static final int IOCTRL_TYPE_SET_VIDEO_BRIGHTNESS_REQ = 0x82;
    public static final int IOCTRL_TYPE_SET_VIDEO_BRIGHTNESS_RESP = 0x83;
    public static final int IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_REQ = 0x80;
    public static final int IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_RESP = 0x81;

    public static final int IOCTRL_TYPE_SET_VIDEO_CONTRAST_REQ = 0x86;
    public static final int IOCTRL_TYPE_SET_VIDEO_CONTRAST_RESP = 0x87;
    public static final int IOCTRL_TYPE_GET_VIDEO_CONTRAST_REQ = 0x84;
    public static final int IOCTRL_TYPE_GET_VIDEO_CONTRAST_RESP = 0x85;

    public static final int IOCTRL_TYPE_SET_VIDEO_FRAME_RATE_REQ = 0x96;
    public static final int IOCTRL_TYPE_SET_VIDEO_FRAME_RATE_RESP = 0x97;

    public static final int IOCTRL_TYPE_SET_VIDEO_RESOLUTION_REQ = 0x94;
    public static final int IOCTRL_TYPE_SET_VIDEO_RESOLUTION_RESP = 0x95;

    /**
     * SET_VIDEO_BITRATE (0x98 and 0x99) has the same values as the GET_RVDP_DOOR_BELL pair further
     * down.
     */
    public static final int IOCTRL_TYPE_SET_VIDEO_BITRATE_REQ = 0x98;
    public static final int IOCTRL_TYPE_SET_VIDEO_BITRATE_RESP = 0x99;

    /**
     * 0xA4 and 0xA6 each carry three names: these record requests, the CLOUD_SET_SERVICE and
     * CLOUD_GET_SERVICE requests, and SET_CLOUD_SERVICE_REQ and GET_CLOUD_SERVICE_REQ.
     */
    public static final int IOCTRL_TYPE_SET_VIDEO_RECORD_MODE_REQ = 0xA4;
    public static final int IOCTRL_TYPE_SET_VIDEO_RECORD_CYCLE_TIME_REQ = 0xA6;

    /**
     * SET_POWER_OFF_TIME (0xB8 and 0xB9) has the same values as the GET_TIMELAPSE pair below.
     */
    public static final int IOCTRL_TYPE_SET_POWER_OFF_TIME_REQ = 0xB8;
    public static final int IOCTRL_TYPE_SET_POWER_OFF_TIME_RESP = 0xB9;



    //人体感应器
    public static final int IOCTRL_TYPE_SENSOR_FREQ_REQ = 0xCE;
    public static final int IOCTRL_TYPE_SENSOR_FREQ_RESP = 0xCF;

    public static final int IOCTRL_TYPE_SET_LIGHTING_SETTING_REQ = 0xD0;
    public static final int IOCTRL_TYPE_SET_LIGHTING_SETTING_RESP = 0xD1;
    public static final int IOCTRL_TYPE_GET_LIGHTING_SETTING_REQ = 0xD2;
    public static final int IOCTRL_TYPE_GET_LIGHTING_SETTING_RESP = 0xD3;

    /**
     * The DOOR_OPEN and DOOR_OPEN_WITHOUT_POWER pairs reuse 0xD0 to 0xD3 from the lighting setting
     * set and get pairs just above, so 0xD0 matches both SET_LIGHTING_SETTING_REQ and
     * DOOR_OPEN_REQ.
     */
    public static final int IOCTRL_TYPE_DOOR_OPEN_REQ = 0xD0;
    public static final int IOCTRL_TYPE_DOOR_OPEN_RESP = 0xD1;
    public static final int IOCTRL_TYPE_DOOR_OPEN_WITHOUT_POWER_REQ = 0xD2;
    public static final int IOCTRL_TYPE_DOOR_OPEN_WITHOUT_POWER_RESP = 0xD3;

    /**
     * SET_TIMELAPSE (0xB6 and 0xB7) has the same values as the AUTH_ADMIN_PASSWORD_UNLOCK pair
     * further down.
     */
    public static final int IOCTRL_TYPE_SET_TIMELAPSE_REQ = 0xB6;
    public static final int IOCTRL_TYPE_SET_TIMELAPSE_RESP = 0xB7;
    public static final int IOCTRL_TYPE_GET_TIMELAPSE_REQ = 0xB8;
    public static final int IOCTRL_TYPE_GET_TIMELAPSE_RES = 0xB9;

    /**
     * SET_ARM (0xBA and 0xBB) shares its values with SET_WHITE_LED, and GET_ARM_REQ (0xBC) with
     * DOWNLOAD_EVENT_REQ two lines down.
     */
    public static final int IOCTRL_TYPE_SET_ARM_REQ = 0xBA;
    public static final int IOCTRL_TYPE_SET_ARM_RESP = 0xBB;
    public static final int IOCTRL_TYPE_GET_ARM_REQ = 0xBC;
    public static final int IOCTRL_TYPE_GET_ARM_RESP = 0xBD;

    public static final int IOCTRL_TYPE_DOWNLOAD_EVENT_REQ = 0xBC;

    /**
     * SET_RING and SYNC_EVENT both use 0xBE and 0xBF.
     */
    public static final int IOCTRL_TYPE_SET_RING_REQ = 0xBE;
    public static final int IOCTRL_TYPE_SET_RING_RESP = 0xBF;

    public static final int IOCTRL_TYPE_SYNC_EVENT_REQ = 0xBE;
    public static final int IOCTRL_TYPE_SYNC_EVENT_RESP = 0xBF;

    public static final int IOCTRL_TYPE_CLOUD_SET_SERVICE_REQ = 0xA4;
    public static final int IOCTRL_TYPE_CLOUD_SET_SERVICE_RESP = 0xA5;
    public static final int IOCTRL_TYPE_CLOUD_GET_SERVICE_REQ = 0xA6;
    public static final int IOCTRL_TYPE_CLOUD_GET_SERVICE_RESP = 0xA7;

    /**
     * RECORD_START and RECORD_STOP (0xB4 and 0xB5) are single codes without response names.
     */
    public static final int IOCTRL_TYPE_RECORD_START = 0xB4;
    public static final int IOCTRL_TYPE_RECORD_STOP = 0xB5;
    public static final int IOCTRL_TYPE_MPTEST_GPIO_REQ = 0x90;
    public static final int IOCTRL_TYPE_MPTEST_GPIO_RESP = 0x91;
    /**
     * SET_STA_SSID_REQ (0xB0) equals IOCTRL_EVENT_DEVICE_OFFLINE, but the two belong to different
     * groups, so 0xB0's meaning depends on whether it is read as a type code or as an event type.
     */
    public static final int IOCTRL_TYPE_SET_STA_SSID_REQ = 0xB0;
    public static final int IOCTRL_TYPE_SET_STA_SSID_RESP = 0xB1;
    public static final int IOCTRL_TYPE_SET_STA_PASSWORD_REQ = 0xB2;
    public static final int IOCTRL_TYPE_SET_STA_PASSWORD_RESP = 0xB3;
    /**
     * The busy responses, 0xCD for audio and 0xCC for video, share their values with the
     * GET_WIFI_EXTERNAL pair further down.
     */
    public static final int IOCTRL_TYPE_AUDIO_BUSY_RESP = 0xCD;
    public static final int IOCTRL_TYPE_VIDEO_BUSY_RESP = 0xCC;
    /**
     * The start and stop response names fill 0xC0 to 0xC5; EXTERN_GPIO_CTRL reuses 0xC0 and 0xC1,
     * and the RVDP extern relay set and get pairs reuse 0xC2 to 0xC5.
     */
    public static final int IOCTRL_TYPE_VIDEO_START_RESP = 0xC0;
    public static final int IOCTRL_TYPE_VIDEO_STOP_RESP = 0xC1;
    public static final int IOCTRL_TYPE_AUDIO_START_RESP = 0xC2;
    public static final int IOCTRL_TYPE_AUDIO_STOP_RESP = 0xC3;
    public static final int IOCTRL_TYPE_SPEAKER_START_RESP = 0xC4;
    public static final int IOCTRL_TYPE_SPEAKER_STOP_RESP = 0xC5;


    public static final int IOCTRL_TYPE_SET_LED_REQ = 0xDC;
    public static final int IOCTRL_TYPE_SET_LED_RESP = 0xDD;

    public static final int IOCTRL_TYPE_APP_LINK_REQ = 0xDE;
    public static final int IOCTRL_TYPE_APP_LINK_RESP = 0xDF;

    public static final int IOCTRL_TYPE_POWER_TYPE_REQ = 0xE0;
    public static final int IOCTRL_TYPE_POWER_TYPE_RESP = 0xE1;

    public static final int IOCTRL_TYPE_GET_EXT_SETTING_REQ = 0xEA;
    public static final int IOCTRL_TYPE_GET_EXT_SETTING_RESP = 0xEB;
    /**
     * Codes 0xE2 to 0xEA chain into one another: SET_SENSOR_SETTING_RESP (0xE3) equals
     * SET_VIDEO_PRIVACY_MASK_REQ, the PIR pair (0xE4 and 0xE5) equals SET_VIDEO_PRIVACY_MASK_RESP
     * and GET_VIDEO_PRIVACY_MASK_REQ, and GET_EXT_SETTING_REQ (0xEA) equals
     * GET_PD_SENSITIVITY_RESP.
     */
    public static final int IOCTRL_TYPE_SET_SENSOR_SETTING_REQ = 0xE2;
    public static final int IOCTRL_TYPE_SET_SENSOR_SETTING_RESP = 0xE3;
    public static final int IOCTRL_TYPE_SET_PIR_SETTING_REQ = 0xE4;
    public static final int IOCTRL_TYPE_SET_PIR_SETTING_RESP = 0xE5;
    /**
     * GET_PD_SENSITIVITY_REQ (0xE9) equals SET_WAKEUP_SETTING_RESP, and the SET_PD_SENSITIVITY
     * pair (0xE7 and 0xE8) equals SET_DOORBELL_SETTING_RESP and SET_WAKEUP_SETTING_REQ.
     */
    public static final int IOCTRL_TYPE_GET_PD_SENSITIVITY_REQ = 0xE9;
    public static final int IOCTRL_TYPE_GET_PD_SENSITIVITY_RESP = 0xEA;
    public static final int IOCTRL_TYPE_SET_PD_SENSITIVITY_REQ = 0xE7;
    public static final int IOCTRL_TYPE_SET_PD_SENSITIVITY_RESP = 0xE8;
    public static final int IOCTRL_TYPE_SET_DOORBELL_SETTING_REQ = 0xE6;
    public static final int IOCTRL_TYPE_SET_DOORBELL_SETTING_RESP = 0xE7;
    public static final int IOCTRL_TYPE_SET_WAKEUP_SETTING_REQ = 0xE8;
    public static final int IOCTRL_TYPE_SET_WAKEUP_SETTING_RESP = 0xE9;

    /*******************************************************/
    //RVDP
    public static final int IOCTRL_TYPE_SET_RF433_DOOR_CHIME_TRACK_REQ = 0x100;
    /**
     * The block from 0x100 to 0x113 runs as consecutive request and response pairs, each response
     * one above its request, starting with the door chime track pair at 0x100 and 0x101.
     */
    public static final int IOCTRL_TYPE_SET_RF433_DOOR_CHIME_TRACK_RESP = 0x101;

    public static final int IOCTRL_TYPE_SET_WIFI_WAKE_UP_SWITCH_REQ = 0x102;
    public static final int IOCTRL_TYPE_SET_WIFI_WAKE_UP_SWITCH_RESP = 0x103;

    /**
     * The OPTEX RF codes are eight pairs from 0x104 through 0x113 with no gaps.
     */
    public static final int IOCTRL_TYPE_OPTEX_RF_GET_DC_INFO_REQ = 0x104;
    public static final int IOCTRL_TYPE_OPTEX_RF_GET_DC_INFO_RESP = 0x105;
    public static final int IOCTRL_TYPE_OPTEX_RF_PAIRING_REQ = 0x106;
    public static final int IOCTRL_TYPE_OPTEX_RF_PAIRING_RESP = 0x107;
    public static final int IOCTRL_TYPE_OPTEX_RF_LEARNING_REQ = 0x108;
    public static final int IOCTRL_TYPE_OPTEX_RF_LEARNING_RESP = 0x109;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_TRACK_REQ = 0x10A;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_TRACK_RESP = 0x10B;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_RELAY_TIME_REQ = 0x10C;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_RELAY_TIME_RESP = 0x10D;
    public static final int IOCTRL_TYPE_OPTEX_RF_OPEN_DC_LOCK_REQ = 0x10E;
    public static final int IOCTRL_TYPE_OPTEX_RF_OPEN_DC_LOCK_RESP = 0x10F;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_NAME_REQ = 0x110;
    public static final int IOCTRL_TYPE_OPTEX_RF_SET_DC_NAME_RESP = 0x111;
    public static final int IOCTRL_TYPE_OPTEX_RF_DELETE_DEVICE_REQ = 0x112;
    public static final int IOCTRL_TYPE_OPTEX_RF_DELETE_DEVICE_RESP = 0x113;


    /**
     * Motion mask get (0xA2 and 0xA3) sits above set (0xA0 and 0xA1); privacy mode uses 0x240 to
     * 0x243, again with set below get.
     */
    public static final int IOCTRL_TYPE_GET_MOTION_MASK_REQ =0xa2;
    public static final int IOCTRL_TYPE_GET_MOTION_MASK_RESP =0xa3;
    public static final int IOCTRL_TYPE_SET_MOTION_MASK_REQ =0xa0;
    public static final int IOCTRL_TYPE_SET_MOTION_MASK_RESP =0xa1;
    public static final int IOCTRL_TYPE_GET_PRIVACY_MODE_REQ =0x242;
    public static final int IOCTRL_TYPE_GET_PRIVACY_MODE_RESP =0x243;
    public static final int IOCTRL_TYPE_SET_PRIVACY_MODE_REQ =0x240;
    public static final int IOCTRL_TYPE_SET_PRIVACY_MODE_RESP =0x241;


    public static final int IOCTRL_TYPE_GET_VIDEO_PRIVACY_MASK_REQ =0xe5;
    public static final int IOCTRL_TYPE_GET_VIDEO_PRIVACY_MASK_RESP =0xe6;
    public static final int IOCTRL_TYPE_SET_VIDEO_PRIVACY_MASK_REQ =0xe3;
    public static final int IOCTRL_TYPE_SET_VIDEO_PRIVACY_MASK_RESP =0xe4;
    public static final int IOCTRL_TYPE_EXTERN_GPIO_CTRL_REQ =0xc0;
    public static final int IOCTRL_TYPE_EXTERN_GPIO_CTRL_RESP =0xc1;

    /**
     * DEBUG_MESSAGE (0x8001) is one above NETWORK_EXTEND_INFO (0x8000).
     */
    public static final int IOCTRL_TYPE_DEBUG_MESSAGE = 0x8001;

    public static final int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_UNLOCK_REQ = 0xB6;
    public static final int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_UNLOCK_RESP = 0xB7;

    /**
     * GET_PICTURE_RESP (0xAD) has the same value as SET_CLOUD_PARM_RESP, and no request name in
     * this group pairs with it.
     */
    public static final int IOCTRL_TYPE_GET_PICTURE_RESP= 0xad;
    public static final int IOCTRL_TYPE_SET_FW_UPGRADE_URL= 0x9602;

    /**
     * EXT_POWER_STATUS_RESP (0x119) lies just above the RF block that ends at 0x113, and
     * FACTORY_TEST takes 0xF000.
     */
    public static final int IOCTRL_TYPE_EXT_POWER_STATUS_RESP= 0x119;
    public static final int IOCTRL_TYPE_FACTORY_TEST= 0xf000;

    /**
     * The multi-device codes 0xA000 to 0xA005 name one code per operation; no separate _REQ or
     * _RESP codes are defined for them.
     */
    public static final int IOCTRL_TYPE_MULTI_DEVICE_ADD = 0xA000;
    public static final int IOCTRL_TYPE_MULTI_DEVICE_REMOVE = 0xA001;
    public static final int IOCTRL_TYPE_MULTI_DEVICE_GET_LIST = 0xA002;
    public static final int IOCTRL_TYPE_MULTI_DEVICE_SET_PARAMETER = 0xA003;
    public static final int IOCTRL_TYPE_MULTI_DEVICE_GET_PARAMETER= 0xA004;
    public static final int IOCTRL_TYPE_MULTI_DEVICE_GET_NEW_FW_INFO = 0xA005;

    /**
     * Battery codes take 0xA080 to 0xA082, with only the history query split into request and
     * response.
     */
    public static final int IOCTRL_TYPE_REMOTE_CAMERA_BATTERY_INFO= 0xA080;
    public static final int IOCTRL_TYPE_REMOTE_CAMERA_BATTERY_HISTORY_REQ= 0xA081;
    public static final int IOCTRL_TYPE_REMOTE_CAMERA_BATTERY_HISTORY_RESP= 0xA082;

    public static final int IOCTRL_TYPE_VOICE_GET_SWITCH= 0xA200;
    public static final int IOCTRL_TYPE_VOICE_SET_SWITCH= 0xA201;

    public static final int IOCTRL_TYPE_RECORDER_GET_DURATION= 0x8600;
    public static final int IOCTRL_TYPE_RECORDER_SET_DURATION= 0x8601;

    /**
     * ROI codes use 0x800A to 0x800D, set below get, and the object detection pairs continue the
     * same block at 0x800E to 0x8011.
     */
    public static final int IOCTRL_TYPE_GET_ROI_REQ= 0x800C;
    public static final int IOCTRL_TYPE_GET_ROI_RESP= 0x800D;
    public static final int IOCTRL_TYPE_SET_ROI_REQ= 0x800A;
    public static final int IOCTRL_TYPE_SET_ROI_RESP= 0x800B;


    //新事件存储管理
    public static final int IOCTRL_TYPE_GET_EVENT_FILE_LIST_REQ= 0xFA;
    /**
     * The transfer codes fill 0xEE to 0xFD in pairs: upload start 0xEE, upload transfer 0xF0,
     * upload stop 0xF2, firmware upgrade start 0xF4, download 0xF6, download stop 0xF8, event file
     * list 0xFA and SET_CLOUD_BLINDED 0xFC, each response one above; SET_RELAY_TIME takes 0xFE and
     * 0xFF.
     */
    public static final int IOCTRL_TYPE_GET_EVENT_FILE_LIST_RESP= 0xFB;
    public static final int IOCTRL_TYPE_SET_CLOUD_BLINDED_REQ= 0xFC;
    public static final int IOCTRL_TYPE_SET_CLOUD_BLINDED_RESP= 0xFD;
    public static final int IOCTRL_TYPE_DOWNLOAD_FILE_REQ= 0xF6;
    public static final int IOCTRL_TYPE_DOWNLOAD_FILE_RESP= 0xF7;
    public static final int IOCTRL_TYPE_DOWNLOAD_FILE_STOP_REQ= 0xF8;
    public static final int IOCTRL_TYPE_DOWNLOAD_FILE_STOP_RESP= 0xF9;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_START_REQ= 0xEE;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_START_RESP= 0xEF;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_STOP_REQ= 0xF2;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_STOP_RESP= 0xF3;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_TRANSFER_REQ= 0xF0;
    public static final int IOCTRL_TYPE_UPLOAD_FILE_TRANSFER_RESP= 0xF1;
    public static final int IOCTRL_TYPE_UPLOAD_START_FW_UPGRADE_REQ= 0xF4;
    public static final int IOCTRL_TYPE_UPLOAD_START_FW_UPGRADE_RESP= 0xF5;


    /**
     * GET_CLOUD_PARM_REQ (0xAE) has the same value as SET_DID_REQ a few lines down.
     */
    public static final int IOCTRL_TYPE_SET_CLOUD_SN_REQ= 0xA8;
    public static final int IOCTRL_TYPE_SET_CLOUD_SN_RESP= 0xA9;
    public static final int IOCTRL_TYPE_SET_CLOUD_PARM_REQ= 0xAC;
    public static final int IOCTRL_TYPE_SET_CLOUD_PARM_RESP= 0xAD;
    public static final int IOCTRL_TYPE_GET_CLOUD_PARM_REQ= 0xAE;
    public static final int IOCTRL_TYPE_GET_CLOUD_PARM_RESP= 0xAF;

    public static final int IOCTRL_TYPE_SET_DID_REQ = 0xAE;


    public static final int IOCTRL_TYPE_GET_RVDP_SWITCH_STATUS_REQ = 0x9C;
    public static final int IOCTRL_TYPE_GET_RVDP_SWITCH_STATUS_RESP = 0x9D;
    /**
     * The RVDP switch enable and type requests (0x9F and 0x9E) have no response names, and enable
     * is declared before type though its value is higher.
     */
    public static final int IOCTRL_TYPE_SET_RVDP_SWITCH_ENABLE_REQ = 0x9F;
    public static final int IOCTRL_TYPE_SET_RVDP_SWITCH_TYPE_REQ = 0x9E;

    public static final int IOCTRL_TYPE_GET_RVDP_DOOR_BELL_REQ = 0x98;
    public static final int IOCTRL_TYPE_GET_RVDP_DOOR_BELL_RESP = 0x99;
    /**
     * SET_RVDP_DOOR_BELL uses 0x61 and 0x62, far from its get pair at 0x98 and 0x99.
     */
    public static final int IOCTRL_TYPE_SET_RVDP_DOOR_BELL_REQ = 0x61;
    public static final int IOCTRL_TYPE_SET_RVDP_DOOR_BELL_RESP = 0x62;

    public static final int IOCTRL_TYPE_SET_RVDP_MELODY_TRACK_REQ = 0x9A;
    public static final int IOCTRL_TYPE_SET_RVDP_MELODY_TRACK_RESP = 0x9B;

    public static final int IOCTRL_TYPE_SET_RVDP_GATE_DOOR_REQ = 0x8E;
    public static final int IOCTRL_TYPE_SET_RVDP_GATE_DOOR_RESP = 0x8F;

    public static final int IOCTRL_TYPE_SET_RVDP_EXTERN_RELAY_REQ = 0xC2;
    public static final int IOCTRL_TYPE_SET_RVDP_EXTERN_RELAY_RESP = 0xC3;
    /**
     * SET_RELAY_TIME takes 0xFE and 0xFF, the highest pair that still fits in one unsigned byte.
     */
    public static final int IOCTRL_TYPE_SET_RELAY_TIME_REQ = 0xFE;
    public static final int IOCTRL_TYPE_SET_RELAY_TIME_RESP = 0xFF;

    public static final int IOCTRL_TYPE_GET_RVDP_EXTERN_RELAY_REQ = 0xC4;
    public static final int IOCTRL_TYPE_GET_RVDP_EXTERN_RELAY_RESP = 0xC5;

    /**
     * Audio setting codes fill 0xC6 to 0xC9 with set below get; these four values are not shared
     * with any other name.
     */
    public static final int IOCTRL_TYPE_SET_AUDIO_SETTING_REQ = 0xC6;
    public static final int IOCTRL_TYPE_SET_AUDIO_SETTING_RESP = 0xC7;
    public static final int IOCTRL_TYPE_GET_AUDIO_SETTING_REQ = 0xC8;
    public static final int IOCTRL_TYPE_GET_AUDIO_SETTING_RESP = 0xC9;

    public static final int IOCTRL_TYPE_SET_SYSTEM_SETTING_REQ = 0xEC;
    public static final int IOCTRL_TYPE_SET_SYSTEM_SETTING_RESP = 0xED;

    public static final int IOCTRL_TYPE_SET_SPEAKER_MODE_REQ = 0xD4;

    /**
     * SIREN_SING and SET_SPEAKER_MODE_REQ are both 0xD4, so one received value answers to either
     * name.
     */
    public static final int IOCTRL_TYPE_SIREN_SING = 0xD4;
    public static final int IOCTRL_TYPE_SIREN_GET_STATUS_REQ = 0xD5;
    public static final int IOCTRL_TYPE_SIREN_GET_STATUS_RESP = 0xD6;

    /**
     * Work-light get (0x21A and 0x21B) sits above set (0x218 and 0x219), and
     * SET_DEVICENAME_OSD_IMAGE_REQ (0x21C) has no response name.
     */
    public static final int IOCTRL_TYPE_GET_WK_LIGHTING_SETTING_REQ = 0x21A;
    public static final int IOCTRL_TYPE_GET_WK_LIGHTING_SETTING_RESP = 0x21B;

    public static final int IOCTRL_TYPE_SET_WK_LIGHTING_SETTING_REQ = 0x218;
    public static final int IOCTRL_TYPE_SET_WK_LIGHTING_SETTING_RESP = 0x219;

    public static final int IOCTRL_TYPE_SET_DEVICENAME_OSD_IMAGE_REQ = 0x21C;

    /**
     * SET_WHITE_LED (0xBA and 0xBB) shares its values with SET_ARM.
     */
    public static final int IOCTRL_TYPE_SET_WHITE_LED_REQ = 0xBA;
    public static final int IOCTRL_TYPE_SET_WHITE_LED_RESP = 0xBB;

    public static final int IOCTRL_TYPE_SET_CLOUD_SERVICE_REQ = 0xA4;
    public static final int IOCTRL_TYPE_SET_CLOUD_SERVICE_RESP = 0xA5;

    public static final int IOCTRL_TYPE_GET_CLOUD_SERVICE_REQ = 0xA6;        //获取云服务信息
    public static final int IOCTRL_TYPE_GET_CLOUD_SERVICE_RESP = 0xA7;

    public static final int IOCTRL_TYPE_GET_CLOUD_LIMIT_REQ = 0xAA;          //获取云存在和流量
    public static final int IOCTRL_TYPE_GET_CLOUD_LIMIT_RESP = 0xAB;

    public static final int IOCTRL_TYPE_GET_WIFI_EXTERNAL_REQ = 0xCC;        //外部获取wifi信息
    public static final int IOCTRL_TYPE_GET_WIFI_EXTERNAL_RESP = 0xCD;

    public static final int IOCTRL_TYPE_SET_WIFI_EXTERNAL_REQ = 0xCA;        //外部设置wifi
    public static final int IOCTRL_TYPE_SET_WIFI_EXTERNAL_RESP = 0xCB;

    public static final int IOCTRL_TYPE_SET_OBJECT_DETECTION_REQ = 0x800E;   //设置物体识别
    public static final int IOCTRL_TYPE_SET_OBJECT_DETECTION_RESP = 0x800F;

    public static final int IOCTRL_TYPE_GET_OBJECT_DETECTION_REQ = 0x8010;   //获取物体识别
    public static final int IOCTRL_TYPE_GET_OBJECT_DETECTION_RESP = 0x8011;




    /*******************************************************/
    // IOCTRL record type
    /*******************************************************/
    public static final int IOCTRL_RECORDTYPE_OFF = 0x00;
    /**
     * Record types run 0 to 3, with OFF at 0.
     */
    public static final int IOCTRL_RECORDTYPE_FULLTIME = 0x01;
    public static final int IOCTRL_RECORDTYPE_ALARM = 0x02;
    public static final int IOCTRL_RECORDTYPE_MANUAL = 0x03;




    /*******************************************************/
    // IP camera recording control command
    /*******************************************************/

    public static final int IOCTRL_RECORD_PLAY_START = 0;
    /**
     * Playback and download states fall in three bands: play states 0 to 4, download states 15 to
     * 22, and error states 240, 241 and 255. As a signed Java byte 240, 241 and 255 read as -16,
     * -15 and -1, so a byte from a buffer needs & 0xFF before it is compared with these values.
     */
    public static final int IOCTRL_RECORD_PLAY_PAUSE = 1;
    public static final int IOCTRL_RECORD_PLAY_RESUME = 2;
    public static final int IOCTRL_RECORD_PLAY_STOP = 3;
    public static final int IOCTRL_RECORD_PLAY_END = 4;
    public static final int IOCTRL_RECORD_DOWNLOAD_UPDATE_STATE = 15;
    public static final int IOCTRL_RECORD_DOWNLOAD_START = 16;
    public static final int IOCTRL_RECORD_DOWNLOAD_PAUSE = 17;
    public static final int IOCTRL_RECORD_DOWNLOAD_RESUME = 18;
    /**
     * SD_BUSY (241) is declared before VOID_FILE (240), and DOWNLOAD_CANCEL (19) after both, so
     * the download band 15 to 22 is contiguous only by value: UPDATE_STATE 15, START 16, PAUSE 17,
     * RESUME 18, CANCEL 19, END 20, FAILURE 21, WROTE_STATE 22.
     */
    public static final int IOCTRL_RECORD_PLAY_SD_BUSY = 241;
    public static final int IOCTRL_RECORD_PLAY_VOID_FILE = 240;
    public static final int IOCTRL_RECORD_DOWNLOAD_CANCEL = 19;
    public static final int IOCTRL_RECORD_DOWNLOAD_END = 20;
    public static final int IOCTRL_RECORD_DOWNLOAD_FAILURE = 21;
    public static final int IOCTRL_RECORD_WROTE_STATE = 22;
    public static final int IOCTRL_RECORD_PLAY_UNKNOWN_ERROR = 255;

    /*******************************************************/
    // wifi encryption type
    /*******************************************************/

    public static final int IOCTRL_WIFIAPENC_INVALID = 0;
    /**
     * INVALID takes 0 and NONE takes 1, so an open network travels as 1, not 0; the WPA and WPA2
     * variants run 3 to 6.
     */
    public static final int IOCTRL_WIFIAPENC_NONE = 1;
    public static final int IOCTRL_WIFIAPENC_WEP = 2;
    public static final int IOCTRL_WIFIAPENC_WPA_TKIP = 3;
    public static final int IOCTRL_WIFIAPENC_WPA_AES = 4;
    public static final int IOCTRL_WIFIAPENC_WPA2_TKIP = 5;
    public static final int IOCTRL_WIFIAPENC_WPA2_AES = 6;


    // wifi mode type
    public static final int IOCTRL_WIFIAPMODE_NULL = 0;
    public static final int IOCTRL_WIFIAPMODE_MANAGED = 1;
    public static final int IOCTRL_WIFIAPMODE_ADHOC = 2;


    /**
     * These environment codes are ordinals 0 to 2: INDOOR_60_HZ is 1, not 60.
     */
    public static final int INDOOR_50_HZ = 0;
    public static final int INDOOR_60_HZ = 1;
    public static final int OUTDOOR = 2;

    public static final int VIDEO_NORMAL = 0;
    /**
     * VIDEO_FLIP_AND_MIRROR (3) numerically equals VIDEO_FLIP | VIDEO_MIRROR (1 | 2), and
     * VIDEO_NORMAL is 0.
     */
    public static final int VIDEO_FLIP = 1;
    public static final int VIDEO_MIRROR = 2;
    public static final int VIDEO_FLIP_AND_MIRROR = 3;

    /**
     * Saving-time levels carry their own number as the code: SAVING_TIME_LEVELn equals n for 0 to
     * 3.
     */
    public static final int SAVING_TIME_LEVEL0 = 0;
    public static final int SAVING_TIME_LEVEL1 = 1;
    public static final int SAVING_TIME_LEVEL2 = 2;
    public static final int SAVING_TIME_LEVEL3 = 3;

    /**
     * Brightness LEVELn equals n - 1 only for levels 1 to 5 (LEVEL5 is 4); LEVEL6 is 6 and LEVEL7
     * is 7, and no name uses 5, so n - 1 does not give the code for the top two levels.
     */
    public static final int BRIGHTNESS_LEVEL1 = 0;
    public static final int BRIGHTNESS_LEVEL2 = 1;
    public static final int BRIGHTNESS_LEVEL3 = 2;
    public static final int BRIGHTNESS_LEVEL4 = 3;
    public static final int BRIGHTNESS_LEVEL5 = 4;
    public static final int BRIGHTNESS_LEVEL6 = 6;
    public static final int BRIGHTNESS_LEVEL7 = 7;

    /**
     * Siren duration codes run opposite to the number in each name: for a name ending in n the
     * code is 5 - n, so 5_MAX is 0, 4 is 1, 3 is 2, 2 is 3 and 1_MIN is 4, while SILENT takes 5.
     */
    public static final int SIREN_DURING_5_MAX = 0;
    public static final int SIREN_DURING_1_MIN = 4;
    public static final int SIREN_DURING_2 = 3;
    public static final int SIREN_DURING_3 = 2;
    public static final int SIREN_DURING_4 = 1;
    public static final int SIREN_DURING_SILENT = 5;

    /*******************************************************/
    // IOCTRL object detection
    /*******************************************************/

    public static final int IOCTRL_OBJECT_MOTION_OFF = 0;
    /**
     * Motion levels run 0 to 2 with OFF at 0, so a larger code means a higher named level.
     */
    public static final int IOCTRL_OBJECT_MOTION_LOW= 1;
    public static final int IOCTRL_OBJECT_MOTION_HIGH = 2;

    /**
     * Detect modes are not contiguous: the named codes are 0, 1, 3, 4, 7, 9, 10, 11 and 0x30 (48),
     * and 2, 5, 6 and 8 have no name, so a loop over 0 to 11 steps through unnamed codes.
     */
    public static final int IOCTRL_OBJECT_DETECT_MODE_OFF = 0;
    public static final int IOCTRL_OBJECT_DETECT_MODE_PIR= 1;
    public static final int IOCTRL_OBJECT_DETECT_MODE_SW = 3;
    public static final int IOCTRL_OBJECT_DETECT_MODE_VOICE = 4;
    public static final int IOCTRL_OBJECT_DETECT_MODE_TEMP_HUMIDITY = 7;
    public static final int IOCTRL_OBJECT_DETECT_MODE_HUMIDITY = 9;
    public static final int IOCTRL_OBJECT_DETECT_MODE_TEMP = 10;
    public static final int IOCTRL_OBJECT_DETECT_MODE_IPD = 11;

    public static final int IOCTRL_OBJECT_DETECT_MODE_ROI = 0x30;

    /**
     * Firmware send states: STOP 0, START 1, FINISH 2, REQUEST 6, and the three failure names
     * FILEIO, TIMEOUT and WRONG_MD5 at 3 to 5, so value >= 3 && value <= 5 picks out exactly the
     * failures.
     */
    public static final int FIRMWARE_IMAGE_SEND_STOP = 0;
    public static final int FIRMWARE_IMAGE_SEND_START= 1;
    public static final int FIRMWARE_IMAGE_SEND_FINISH = 2;
    public static final int FIRMWARE_IMAGE_SEND_FAIL_FILEIO = 3;
    public static final int FIRMWARE_IMAGE_SEND_FAIL_TIMEOUT = 4;
    public static final int FIRMWARE_IMAGE_SEND_FAIL_WRONG_MD5 = 5;
    public static final int FIRMWARE_IMAGE_SEND_REQUEST = 6;

    /**
     * Door chime types run 0 to 2, with OFF at 0.
     */
    public static final int DOOR_CHIME_TYPE_OFF = 0;
    public static final int DOOR_CHIME_TYPE_TRADITIONAL= 1;
    public static final int DOOR_CHIME_TYPE_DIGITAL = 2;
}
