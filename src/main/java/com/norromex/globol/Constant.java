/*
 * Holds the integer codes the app shares for connection mode, device command responses, setting
 * groups and items, live view items, setup states, SD-card status, exception types, error states
 * and connection info. It also has one helper that turns a UTC offset string into "GMT±HH:MM". The
 * annotations declare no values, and the int constants are compared by value alone. Codes from
 * different groups therefore overlap (EX_TIMEOUT, Photo, Base and Admin are all 1), and a value
 * only has meaning together with the group it was read from. Several groups are built by adding
 * one to the previous constant, so their numbers depend on declaration order.
 */
package com.norromex.globol;

import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class Constant {
    /**
     * CONN GROUP
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswConnMode {
    }

    /**
     * P2P is 0 and RLY is 1, while -1 marks a mode not yet known, so any value >= 0 is a known
     * mode.
     */
    public static final int CONN_MODE_P2P = 0;
    public static final int CONN_MODE_RLY = 1;
    public static final int CONN_MODE_UNKNOWN = -1;

    /**
     * Command Group
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswRevCommandType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface JswCommand {
    }

    /**
     * response for magicCmd
     */
    public static final int RESP_OtherCommand = 0;

    /**
     * Camera service result
     * RESULT_SP_XXXX
     */
    public static final int RESP_SetPassword = 1;

    /**
     * Response codes are matched by value and are not in declaration order (MotionMode 8 is listed
     * before ObjectDetectMode 7). The values 6, 9, 11, 20, 22, 38, 41 and 47 have no name here.
     */
    public static final int RESP_SetAdminPassword = 2;

    public static final int RESP_VideoParam = 3;

    public static final int RESP_VideoBrightness = 4;

    public static final int RESP_WifiList = 5;

    public static final int RESP_MotionMode = 8;

    public static final int RESP_ObjectDetectMode = 7;

    public static final int RESP_DeviceCustomInfo = 10;

    public static final int RESP_MotionSensitivity = 12;

    public static final int RESP_Email = 13;

    public static final int RESP_FormatSDCard = 14;

    public static final int RESP_SendFWImageStatus = 15;

    public static final int RESP_UpgradeFW = 16;

    public static final int RESP_GetApnsServerPush = 17;

    /**
     * SetApnsTokenID is 19 and AuthAdminPassword is 18, the reverse of their listed order;
     * TimeZone 23 and RecordDuration 21 are swapped the same way.
     */
    public static final int RESP_SetApnsTokenID = 19;

    public static final int RESP_AuthAdminPassword = 18;

    public static final int RESP_TimeZone = 23;

    public static final int RESP_RecordDuration = 21;

    public static final int RESP_DebugMessage = 24;

    public static final int RESP_DeviceVerInfo = 25;

    public static final int RESP_GetListEvent = 26;

    public static final int RESP_RemoveListEvent = 27;

    public static final int RESP_ListEventTimeline = 28;

    public static final int RESP_ListEventSnapshot = 29;

    public static final int RESP_RemoveEvent = 30;

    public static final int RESP_EventNotify = 31;

    public static final int RESP_RecordPlayControl = 32;

    public static final int RESP_OnOffInfo = 33;

    public static final int RESP_DeviceHWInfo = 34;

    public static final int RESP_PrivacyMask = 35;

    public static final int RESP_PrivacyMode = 36;

    public static final int RESP_TimeStampFormat = 37;

    public static final int RESP_SirenInfo = 39;

    public static final int RESP_AudioSetting = 40;

    public static final int RESP_MotionMask = 42;

    public static final int RESP_DownloadStart = 43;

    public static final int RESP_DownloadCancel = 44;

    public static final int RESP_DownloadEnd = 45;

    public static final int RESP_GetRFList = 46;

    public static final int RESP_Autotrack = 48;

    public static final int RESP_SystemBusy = 49;

    public static final int RESP_GetCloudService = 50;

    public static final int RESP_SetCloudService = 51;

    public static final int RESP_Heartbeat = 52;

    public static final int RESP_IR_Light = 53;

    /**
     * Doorbell_Chime is the highest response code, 54.
     */
    public static final int RESP_Doorbell_Chime = 54;


    /**
     * Image Setting Content detail
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SettingGroupTYPE {
    }

    /**
     * All Setting Group
     */
    public static final int Base = 1;

    /**
     * Image Setting Group
     */
    public static final int Image = 2;

    /**
     * Sensor Setting Group
     */
    public static final int Sensor = 3;

    /**
     * Security Setting Group
     */
    public static final int Security = 6;

    /**
     * Photo Setting Group
     */
    public static final int Photo = 1;

    /**
     * Record Setting Group
     */
    public static final int Record = 2;

    /**
     * Playback Setting Group
     */
    public static final int Playback = 3;

    /**
     * TFCard Setting Group
     */
    public static final int TFCard = 4;

    /**
     * Album Setting Group
     */
    public static final int Album = 4;

    /**
     * TFCard format setting
     */
    public static final int TFCardFormat = 14;

    /**
     * WIFI Setting Group
     */
    public static final int WIFI = 6;


    /**
     * TIME Setting Group
     */
    public static final int TIMETitle = 7;


    /**
     * TFCard Group
     */
    public static final int TFCardCover = 15;

    /**
     * This setting code 17 has no link to RESP_TimeZone, which is 23.
     */
    public static final int TimeZone = 17;

    /**
     * SnapShot shares 1 with Base, Photo and Admin, so code that reads it must already know which
     * group it is handling.
     */
    public static final int SnapShot = 1;

    public static final int AlarmVOL = 4;

    /**
     * Alarm and AlarmTIME are both 5 and cannot be told apart by value.
     */
    public static final int Alarm = 5;

    public static final int AlarmTIME = 5;


    /**
     * All Setting Content
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SettingItemTYPE {
    }

    /**
     * admin password setting
     */
    public static final int Admin = 1;

    /**
     * connection password setting
     */
    public static final int ConnectPWD = 2;

    /**
     * detect setting in custom type
     */
    public static final int Detect = 3;

    /**
     * environment mode setting
     */
    public static final int EnviMode = 9;

    /**
     * image flip setting
     */
    public static final int ImageTurnOver = 11;

    /**
     * Detect Mode
     */
    public static final int DetectMode = 12;

    /**
     * Detect Zone
     */
    public static final int DetectZone = 13;

    /**
     * DEVICE ABOUT INFO
     */
    public static final int AboutInfo = 16;


    /**
     * live view item
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswLiveItem {
    }

    /**
     * about items
     */
    public static final int About = 5;

    /**
     * live view item
     */
    public static final int ImageQuality = 8;

    /**
     * live view item
     */
    public static final int LightCom = 10;


    /**
     * Like the other groups, this annotation only documents intent; the setup states below are
     * plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswSetupState {
    }

    /**
     * AP 设备热点设置状态
     */
    public static final int AP_FOUNDWIFIFAIL = 1;

    /**
     * AP states count up from 1: FOUNDWIFIFAIL 1, P2PFAIL 2, P2PUNKNOWNFAIL 3, SETUPING 4.
     * Inserting a constant in the chain shifts every later value.
     */
    public static final int AP_P2PFAIL = AP_FOUNDWIFIFAIL + 1;

    public static final int AP_P2PUNKNOWNFAIL = AP_P2PFAIL + 1;

    public static final int AP_SETUPING = AP_P2PUNKNOWNFAIL + 1;


    /**
     * BLE 设备热点设置状态
     */
    public static final int BLE_NOTSUPPORT = AP_SETUPING + 1;
    /**
     * BLE states continue the AP chain: NOTSUPPORT 5, SCANFAIL 6, CONNECTFAIL 7, SETUPING 8.
     * CONNECT_NETWORK_FAIL then becomes 9.
     */
    public static final int BLE_SCANFAIL = BLE_NOTSUPPORT + 1;
    public static final int BLE_CONNECTFAIL = BLE_SCANFAIL + 1;
    public static final int BLE_SETUPING = BLE_CONNECTFAIL + 1;

    /**
     * 连接设备失败
     */
    public static final int CONNECT_NETWORK_FAIL = BLE_SETUPING + 1;

    /**
     * Camera service Status
     * STATUS_XXXXX
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswAVStatus {
    }

    /**
     * SD Card Do Not record
     */
    public static final int STATUS_DONT_RECORD = 0;

    /**
     * SD Card recording
     */
    public static final int STATUS_RECORDING = 1;

    /**
     * SD Card formatting
     */
    public static final int STATUS_FORMATTING = 2;

    /**
     * SD Card no access
     */
    public static final int STATUS_NO_SD_CARD = 3;

    /**
     * Global Exception
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswExceptionType {
    }

    /**
     * 超时异常
     */
    public static final int EX_TIMEOUT = 1;

    /**
     * 读异常
     */
    public static final int EX_READ = EX_TIMEOUT + 1;

    /**
     * 写异常
     */
    public static final int EX_WRITE = EX_READ + 1;

    /**
     * 未知
     */
    public static final int EX_UNKNOWN = EX_WRITE + 1;

    /**
     * NULL
     */
    public static final int EX_NULL = EX_UNKNOWN + 1;

    /**
     * OUT OF RANGE
     */
    public static final int EX_OUTOFINDEX = EX_NULL + 1;

    /**
     * 超过最大数量限制
     */
    public static final int EX_OVERMAXNUM = EX_OUTOFINDEX + 1;

    /**
     * 参数初始化错误
     */
    public static final int EX_INITFAIL = EX_OVERMAXNUM + 1;

    /**
     * The error states below count downward from -5000, so they never collide with the positive
     * connection-info codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswERState {
    }

    /**
     * er status error
     */
    public static final int ER_ANDROID_NULL = -5000;
    /**
     * Each step subtracts one: WRONG_PWD -5001, CMD_INVALID -5002, CMD_NOTSUPPORT -5003,
     * CMD_WAS_BUSY -5004, WRONG_PARAM -5005.
     */
    public static final int ER_ANDROID_WRONG_PWD = ER_ANDROID_NULL + -1;
    public static final int ER_ANDROID_CMD_INVALID = ER_ANDROID_WRONG_PWD + -1;
    public static final int ER_ANDROID_CMD_NOTSUPPORT = ER_ANDROID_CMD_INVALID + -1;
    public static final int ER_ANDROID_CMD_WAS_BUSY = ER_ANDROID_CMD_NOTSUPPORT + -1;
    public static final int ER_ANDROID_WRONG_PARAM = ER_ANDROID_CMD_WAS_BUSY + -1;

    /**
     * Connection Info Detail Define
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JswState {
    }

    /**
     * IP和PORT解释异常
     */
    public static final int CONN_INFO_ERROR = 4999;

    /**
     * 未知
     */
    public static final int CONN_INFO_UNKNOWN = CONN_INFO_ERROR + 1;

    /**
     * 连接中
     */
    public static final int CONN_INFO_CONNECTING = CONN_INFO_UNKNOWN + 1;

    /**
     * 没有网络
     */
    public static final int CONN_INFO_NO_NETWORK = CONN_INFO_CONNECTING + 1;

    /**
     * DID错误
     */
    public static final int CONN_INFO_CONNECT_WRONG_DID = CONN_INFO_NO_NETWORK + 1;

    /**
     * 密码错误
     */
    public static final int CONN_INFO_CONNECT_WRONG_PWD = CONN_INFO_CONNECT_WRONG_DID + 1;

    /**
     * 连接失败
     */
    public static final int CONN_INFO_CONNECT_FAIL = CONN_INFO_CONNECT_WRONG_PWD + 1;

    /**
     * session连接断开
     */
    public static final int CONN_INFO_SESSION_CLOSED = CONN_INFO_CONNECT_FAIL + 1;

    /**
     * session未激活
     */
    public static final int CONN_INFO_NOT_INITIALIZED = CONN_INFO_SESSION_CLOSED + 1;

    /**
     * 连接失败正在关闭
     */
    public static final int CONN_INFO_CONNECT_COUNTDOWN = CONN_INFO_NOT_INITIALIZED + 1;

    /**
     * 授权成功
     */
    public static final int CONN_INFO_AUTHORIZE_SUCCESSFUL = CONN_INFO_CONNECT_COUNTDOWN + 1;

    /**
     * 授权失败
     */
    public static final int CONN_INFO_AUTHORIZE_FAILED = CONN_INFO_AUTHORIZE_SUCCESSFUL + 1;

    /**
     * session超时
     */
    public static final int CONN_INFO_SESSION_TIMEOUT = CONN_INFO_AUTHORIZE_FAILED + 1;

    /**
     * The chain above runs from 4999 (ERROR) to 5011 (SESSION_TIMEOUT). CONNECTED restarts at a
     * fixed 5099, so NOT_ONLINE is 5100 and 5012–5098 are unnamed.
     */
    public static final int CONN_INFO_CONNECTED = 5099;

    /**
     * 未在线
     */
    public static final int CONN_INFO_NOT_ONLINE = CONN_INFO_CONNECTED + 1;


    /**
     * 格式化UTC
     */
    public static String formatUTC(String utc) {
        // Stays null when utc is null or too short to cut below; the result is then GMT+00:00.
        String strUTC = null;

        try {
            // Keeps the text up to two characters past the first colon, so "UTC+5:300" becomes
            // "UTC+5:30". With no colon, indexOf is -1 and only the first two characters remain,
            // which later fails the length check.
            strUTC = utc.substring(0, utc.indexOf(":") + 3);
        } catch (NullPointerException E) {
            Log.e("TAG", "formatUTC utc:" + utc + ", " + E.toString());
        } catch (IndexOutOfBoundsException E) {
            // Thrown when the cut end passes the string length: "UTC+5:3" needs end index 8 but
            // has 7 characters.
            Log.e("", "formatUTC utc:" + utc + ", " + E.toString());
        }

        StringBuilder str = new StringBuilder("GMT");
        if (TextUtils.isEmpty(strUTC)) {
            str.append("+00:00");
        } else {
            // The string needs more than the three-letter prefix to carry an offset.
            if (strUTC.length() > 3) {
                // Upper-casing with a fixed locale lets "utc" and "gmt" prefixes match on any
                // device language.
                strUTC = strUTC.toUpperCase(Locale.US);
                // Only a UTC or GMT prefix is parsed; any other prefix gives GMT+00:00.
                if (strUTC.charAt(0) == 'U' && strUTC.charAt(1) == 'T' && strUTC.charAt(2) == 'C'
                        || (strUTC.charAt(0) == 'G' && strUTC.charAt(1) == 'M' && strUTC.charAt(2) == 'T')) { //GMT
                    // Drops the prefix, leaving the signed offset, e.g. "-05:30".
                    strUTC = strUTC.substring(3);
                    int h, m;
                    // isInv records a leading minus, so the sign survives when the hour parses as
                    // zero.
                    boolean isInv = false;

                    //UTC处理为GMT
                    if (strUTC.charAt(0) == '-') {
                        if (strUTC.length() == 1) strUTC = "0";
                        isInv = true;
                    }

                    if (strUTC.charAt(0) == '+') {
                        // Removes the plus sign, so "+8:00" becomes "8:00" before splitting.
                        strUTC = strUTC.substring(1);
                        if (strUTC.length() == 0) strUTC = "0";
                    }

                    String[] timeArray = strUTC.split(":");
                    try {
                        // With a single part, the whole remainder is read as hours and the minutes
                        // are 0.
                        if (timeArray.length <= 1) {
                            h = Integer.parseInt(strUTC);
                            m = 0;
                        } else {
                            // For "GMT-05:30" the parts are "-05" and "30", giving h = -5 and m =
                            // 30.
                            h = Integer.parseInt(timeArray[0]);
                            m = Integer.parseInt(timeArray[1]);
                        }
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        // An unparsable part gives the default, e.g. "UTC:00" leaves "" as the
                        // hour and parseInt fails.
                        return str.append("+00:00").toString();
                    }

                    // A negative hour prints '-' and is made positive. A non-negative hour prints
                    // '-' only after a leading minus, so "UTC-0:30" gives h = 0 and yields
                    // GMT-00:30.
                    if (h >= 0) {
                        if (isInv)
                            str.append('-');
                        else str.append('+');
                    } else {
                        str.append('-');
                        h = -h;
                    }
                    // Pads to two digits, so 8 becomes "08". Values of 100 or more print in full.
                    str.append(String.format(Locale.US, "%02d", h));
                    str.append(':');
                    str.append(String.format(Locale.US, "%02d", m));
                } else {
                    str.append("+00:00");
                }
            } else {
                str.append("+00:00");
            }
        }
        return str.toString();
    }

}
