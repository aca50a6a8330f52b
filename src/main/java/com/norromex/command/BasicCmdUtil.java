/*
 * Builds the control messages sent to an IPC device as IPCCmdBean objects, through static factory
 * methods that share no state and can be called in any order. Each factory picks a numeric control
 * type and a payload, then passes the type, the payload, the payload length and the constants 4
 * and true to the IPCCmdBean constructor. Most payloads are small zero-filled buffers with a few
 * selector or value bytes set, and the rest come from helpers in com.p2p.extend. Several factories
 * share one control type and differ only in which payload byte carries a selector, so these byte
 * offsets must stay consistent among them.
 */
package com.norromex.command;

import com.norromex.beans.IPCCmdBean;
import com.norromex.globol.JSWException;
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLCustomName;
import com.p2p.extend.Ex_IOCTRLCustomNameFonts;
import com.p2p.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLMotionMask;
import com.p2p.extend.Ex_IOCTRLObjectDetection;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import com.p2p.extend.Ex_IOCTRLPrivateMask;
import com.p2p.extend.Ex_IOCTRLRemoveEventListReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.extend.Ex_IOCTRLSetCloudServiceReq;
import com.p2p.extend.Ex_IOCTRLSetWifiReq;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.p2p.extend.Ex_SWifiAp;
import com.p2p.extend.Packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 设备为IPC的基本命令
 */
public class BasicCmdUtil implements AUTH_AV_IO_Proto {

    /**
     *  格式化TF卡
     */
    public static IPCCmdBean TFCardFormat() {
        final int IOCTRL_TYPE = 39;
        // The payload is all zeros. Java already zero-initializes new arrays, so the fill adds
        // nothing beyond making the zero payload explicit.
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 修改密码
     */
    public static IPCCmdBean changePassword(byte[] oldPassword, byte[] newPassword) {
        final int IOCTRL_TYPE = 21;
        // The layout is two 32-byte slots: the old password at offset 0 and the new one at offset
        // 32. Unused bytes stay zero.
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 0x00);

        // Each password must be at most 32 bytes. An old password longer than 32 bytes spills into
        // the new-password slot, where the next copy overwrites it. A new password longer than 32
        // bytes runs past the 64-byte buffer, and arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(oldPassword, 0, data, 0, oldPassword.length);
        System.arraycopy(newPassword, 0, data, 32, newPassword.length);

        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 删除一条事件
     * channel 通道，单通道为1
     * timestamp 时间戳
     */
    public static IPCCmdBean deleteEvent(int channel, long timestamp) {
        final int IOCTRL_TYPE = 108;
        byte[] data = Ex_IOCTRLRemoveEventReq.parseContent(channel, timestamp, (byte) 1, 1);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 删除一段时间内的事件
     * channel 通道，单通道为1
     * sTime 起始时间
     * eTime 结束时间
     */
    public static IPCCmdBean deleteEventList(int channel, long sTime, long eTime) {
        final int IOCTRL_TYPE = 106;
        byte[] data = Ex_IOCTRLRemoveEventListReq.parseContent(channel, sTime, eTime, (byte) 0, (byte) 1);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置红外开关
     */
    public static IPCCmdBean enableIRLight(boolean enable) {
        final int IOCTRL_TYPE = 192;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // This shares control type 192 with getIRLightMode. In this payload data[0] carries the
        // on/off value and data[7] stays 0.
        data[0] = enable ? (byte)1 : 0;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 开关麦克风
     * @param pause 为false时写入3
     */
    public static IPCCmdBean enableMicrophone(boolean pause) {
        final int IOCTRL_TYPE = 198;
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);

        // data[4] selects the device and data[14] carries the action. With pause false the payload
        // is data[4]=1 and data[14]=3. With pause true, data[14] stays 0.
        data[4] = 1; // 1 麦克风， 2扬声器
        data[14] = !pause ? (byte) 3 : 0; // 3 开关麦克风
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * Uses a group size of 4, so the hex pairs come out in blocks of four bytes.
     */
    private static String encodeHexString(byte[] byteArray) {
        return encodeHexString(byteArray, 4);
    }

    /**
     * Writes each byte as two uppercase hex digits and inserts a space before every len-th byte.
     * For example, {1,2,3,4,5} with len 4 gives "01020304 05". Negative bytes print as their
     * unsigned value, so (byte)-1 gives "FF". An empty array gives "". A len of 0 throws
     * ArithmeticException as soon as a second byte is reached.
     */
    private static String encodeHexString(byte[] byteArray, int len) {
        StringBuilder hexStringBuffer = new StringBuilder();
        for (int i = 0;i < byteArray.length;i++) {
            if (i > 0 && (i % len) == 0) {
                hexStringBuffer.append(" ");
            }
            hexStringBuffer.append(String.format("%02X", byteArray[i]));
        }
        return hexStringBuffer.toString();
    }

    /**
     * 获取设备自定义信息
     */
    public static IPCCmdBean fetchDeviceCustomInfo() {
        final int IOCTRL_TYPE = 83;
        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备信息
     */
    public static IPCCmdBean fetchDeviceStatus() {
        final int IOCTRL_TYPE = 5;
        byte[] data = new byte[4];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备支持的属性
     */
    public static IPCCmdBean fetchFunctionStatus() {
        final int IOCTRL_TYPE = 17;
        // This request is the only one in this class that carries no payload. It passes null with
        // length 0 instead of a zeroed buffer.
        return new IPCCmdBean(IOCTRL_TYPE, null, 0, 4, true);
    }

    /**
     * 获取设备UUID等
     */
    public static IPCCmdBean fetchOnetDeviceInfo() {
        final int IOCTRL_TYPE = 100;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }


    /**
     * 获取设备音频设置
     */
    public static IPCCmdBean getAudioSettings() {
        final int IOCTRL_TYPE = 200;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备视频亮度
     */
    public static IPCCmdBean getBrightness() {
        final int IOCTRL_TYPE = 128;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // The first byte is set to 1, matching the first byte that setBrightness writes for its
        // control type.
        data[0] = 1;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备的云服务属性
     */
    public static IPCCmdBean getCloudServiceInfo() {
        final int IOCTRL_TYPE = 166;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备室内音量等设置
     */
    public static IPCCmdBean getDoorbellChime() {
        final int IOCTRL_TYPE = 196;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备事件列表
     */
    public static IPCCmdBean getEventList(int channel, long sTime, long eTime) {
        final int IOCTRL_TYPE = 10;
        // The payload is built exactly as in getEventTimeLine. The two requests differ only in
        // control type, 10 here and 528 there.
        byte[] data = Ex_IOCTRLListEventReq.parseContent(channel, sTime, eTime, (byte) 0, (byte) 0);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备的移动侦测提醒状态
     * 获取设备的开门铃提醒，声光报警状态
     */
    public static IPCCmdBean getEventNotification() {
        final int IOCTRL_TYPE = 71;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备事件时间轴
     */
    public static IPCCmdBean getEventTimeLine(int channel, long sTime, long eTime) {
        final int IOCTRL_TYPE = 528;
        // This uses the same parseContent arguments as getEventList, so one start/end pair yields
        // the same payload bytes under control type 528.
        byte[] data = Ex_IOCTRLListEventReq.parseContent(channel, sTime, eTime, (byte) 0, (byte) 0);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备心跳信息
     */
    public static IPCCmdBean getHeartbeat() {
        final int IOCTRL_TYPE = 37894;
        // ByteBuffer.allocate gives an 8-byte heap buffer that starts zeroed. array() returns its
        // backing array and capacity() returns 8, so the payload is eight zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        return new IPCCmdBean(IOCTRL_TYPE, buffer.array(), buffer.capacity(), 4, true);
    }

    /**
     * 获取设备红外状态
     * 自动，开，关
     */
    public static IPCCmdBean getIRLightMode() {
        final int IOCTRL_TYPE = 192;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // The query reuses type 192 from enableIRLight. It leaves data[0] at 0 and sets data[7]=1,
        // so it differs from enableIRLight(false) only in that last byte.
        data[7] = 1;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取移动检测区域
     */
    public static IPCCmdBean getMotionMask() {
        final int IOCTRL_TYPE = 162;

        byte[] data = Ex_IOCTRLMotionMask.getByteToQueryStatus();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取移动检测模式
     */
    public static IPCCmdBean getMotionMode() {
        final int IOCTRL_TYPE = 67;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取移动检测阈值、灵敏度
     */
    public static IPCCmdBean getMotionSensitivity() {
        final int IOCTRL_TYPE = 77;
        byte[] data = new byte[2];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取智能检测选项
     */
    public static IPCCmdBean getObjectDetectionOptions() {
        final int IOCTRL_TYPE = 32784;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[0] = 1;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取云台自动追踪状态
     */
    public static IPCCmdBean getPTAutoTrack() {
        final int IOCTRL_TYPE = 9;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);

        // Control type 9 is shared with ptControl and setPTAutoTrack, and data[0] picks the
        // action. The value 0x0f is this query, 0x0e is setPTAutoTrack, and 1 to 4, 12, 13 and 16
        // are the movements in ptControl.
        data[0] = 0x0f;
        data[1] = 0;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备隐私遮挡区域
     */
    public static IPCCmdBean getPrivacyMask() {
        final int IOCTRL_TYPE = 229;
        byte[] data = Ex_IOCTRLPrivateMask.getByteToQueryStatus();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备隐私模式
     */
    public static IPCCmdBean getPrivacyMode() {
        final int IOCTRL_TYPE = 578;
        byte[] data = new byte[256];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备传感器列表
     */
    public static IPCCmdBean getSensorList() {
        final int IOCTRL_TYPE = 180;
        byte[] data = new byte[8];
        // There is no explicit fill here. The eight bytes are zero because Java zero-initializes
        // new arrays.
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备快照
     * channel 通道，单通道为1
     * timestamp 时间戳
     */
    public static IPCCmdBean getSnapShot(int channel, long timestamp) {
        final int IOCTRL_TYPE = 534;
        byte[] data = Ex_DayTime_t.parseContent(timestamp);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备时间戳
     */
    public static IPCCmdBean getTimeStamp() {
        final int IOCTRL_TYPE = 114;
        byte[] data = Ex_IOCTRLTimestamp.getByteToQueryStatus();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备时区
     */
    public static IPCCmdBean getTimeZone() {
        final int IOCTRL_TYPE = 56;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取设备视频参数，分辨率，左右镜像翻转
     */
    public static IPCCmdBean getVideoParams() {
        final int IOCTRL_TYPE = 25;
            byte[] data = new byte[8];
            Arrays.fill(data, (byte) 0x00);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 获取WIFI列表
     * @param useCached 是否使用缓存
     */
    public static IPCCmdBean getWifilist(boolean useCached) {
        final int IOCTRL_TYPE = 27;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // The flag is inverted. useCached=false writes 1 and useCached=true leaves data[0] at 0.
        data[0] = !useCached ? (byte) 1 : 0;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 发送打开音频消息
     */
    public static IPCCmdBean playAudio(int channel) {
        final int IOCTRL_TYPE = 3;
        // Opening audio and video uses the three-argument Ex_IOCTRLAVStream constructor with two
        // zeros. The stop, intercom and record methods use the one-argument constructor instead.
        byte[] data = new Ex_IOCTRLAVStream(channel,0,0).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 视频回放，控制播放、暂停
     * channel 通道，单通道为1
     * cmd 指令
     * @see Ex_IOCTRLPlayRecord
     * timestamp 时间戳
     */
    public static IPCCmdBean playBackControl(int channel, int cmd, long timestamp) {
        final int IOCTRL_TYPE = 7;
        // The channel is passed for both of parseContent's first two arguments. startDownload and
        // stopDownload are this same type-7 call with fixed cmd values 16 and 19.
        byte[] data = Ex_IOCTRLPlayRecord.parseContent(channel, channel, cmd, timestamp);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 发送打开视频消息
     */
    public static IPCCmdBean playVideo(int channel) {
        final int IOCTRL_TYPE = 1;
        byte[] data = new Ex_IOCTRLAVStream(channel,0,0).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 转动云台
     * cmd 转动的方向或动作，上、下、左、右、校准、转到预置点、保存预置点
     *          "UP" or "down" or "left" or "right" or "CAL" or "goto_point" or "save_point"
     * velocity 转动速度
     */
    public static IPCCmdBean ptControl(String cmd , int velocity) throws JSWException {
        final int IOCTRL_TYPE = 9;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // The match ignores case, so "UP", "Up" and "up" all give data[0]=1. An unlisted command,
        // including an empty string, throws JSWException before any payload is returned. A null
        // cmd fails at toLowerCase.
        switch (cmd.toLowerCase()) {
            case "up" : data[0] = 1; break;
            case "down" : data[0] = 2; break;
            case "left" : data[0] = 3; break;
            case "right" : data[0] = 4; break;
            case "cal" : data[0] = 16; break;
            case "goto_point" : data[0] = 12; break;
            case "save_point" : data[0] = 13; break;
            default: throw new JSWException();
        }
        // The velocity cast keeps only the low 8 bits. For example, 300 becomes 44 and 128 becomes
        // -128 in the signed byte.
        data[1] = (byte) velocity;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置视频亮度
     * @param brightness 亮度值
     */
    public static IPCCmdBean setBrightness(int brightness) {
        final int IOCTRL_TYPE = 130;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[0] = 1;
        // The brightness goes through getBrightnessArrayValue before encoding. The four bytes from
        // Packet.intToByteArray_Little are then copied into data[1] through data[4], after the
        // selector byte 1 in data[0].
        byte[] valBytes = Packet.intToByteArray_Little(new Ex_IOCTRLGetVideoBrightnessResp().getBrightnessArrayValue(brightness));
        System.arraycopy(valBytes, 0,
                data, 1, 4);

        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置云服务
     */
    public static IPCCmdBean setCloudServiceInfo(int state, int port, String sMailSer,
                                             String sMailPort,String sMailName,String sMailPass) {
        final int IOCTRL_TYPE = 164;
        byte[] data = Ex_IOCTRLSetCloudServiceReq.toBytes(state, port, sMailSer, sMailPort, sMailName, sMailPass);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置门铃铃声
     * @param ringIndex 铃声模式
     * @param volume 音量，ringIndex为2时使用，限制在5~15
     */
    public static IPCCmdBean setDoorbellChime(int ringIndex, int volume) {
        final int IOCTRL_TYPE = 194;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // data[3] and data[4] are always 1, and the ring mode decides which other byte is set.
        // ringIndex 1 writes data[2]=1. ringIndex 2 writes the clamped volume into data[2]. Any
        // other index writes data[5]=1 and leaves data[2] at 0.
        data[3] = 1;
        data[4] = 1;
        switch (ringIndex) {
            case  1:
                data[2] = 1;
                break;
            case  2:
                // The volume is clamped to 5..15 before the cast. For example, 20 becomes 15, 3
                // becomes 5 and 9 stays 9.
                data[2] = (byte)Math.max(Math.min(volume, 15),5);
                break;
            default: data[5] = 1;
        }
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置视频发送环境，如光源影响采用50HZ、60HZ等
     */
    public static IPCCmdBean setEnvironment(String environments) {
        final int IOCTRL_TYPE = 23;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // Control type 23 is shared by setEnvironment, setVideoFlip and setVideoQuality. data[1]
        // selects the setting (4, 2 and 1 respectively), and the value goes in data[4], data[3]
        // and data[2].
        data[1] = 4;
        // The match is case-sensitive, unlike ptControl and setVideoQuality, so "50HZ" falls
        // through to the default value 2. Any unlisted string also gives 2, and a null string
        // makes the switch throw NullPointerException.
        switch (environments) {
            case "50hz" : data[4] = 0; break;
            case "60hz" : data[4] = 1; break;
            default :data[4] = 2; break;
        }
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置设备移动侦测提醒状态
     * 设置设备的开门铃提醒，声光报警开关
     * @param enable 是否启用
     */
    public static IPCCmdBean setEventNotification(boolean enable) {
        final int IOCTRL_TYPE = 69;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[0] = enable ? (byte)1 : 0;
        data[1] = 1; // 默认设置移动检测
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置设备固件升级的升级文件URL，超过256字节的部分被截断
     * @param url 文件url
     */
    public static IPCCmdBean setFwUpgradeUrl(String url) {
        final int IOCTRL_TYPE = 38402;
        byte[] data = new byte[256];
        Arrays.fill(data, (byte) 0x00);
        byte[] u_bytes = url.getBytes(StandardCharsets.UTF_8);
        // The URL is encoded as UTF-8 and copied up to 256 bytes. A URL of exactly 256 bytes or
        // more leaves no trailing zero byte. Truncation counts bytes, not characters, so it can
        // cut a multi-byte character in half.
        System.arraycopy(u_bytes, 0, data, 0, Math.min(256, u_bytes.length));

        return new IPCCmdBean(IOCTRL_TYPE, data, data.length,  4, true);
    }

    /**
     * 设置获取设备的心跳信息，心跳间隔限制在1分钟至60分钟内
     * @param enable 是否开启
     * @param intervals 单位(秒)心跳间隔
     */
    public static IPCCmdBean setHeartbeat(boolean enable, int intervals) {
        final int IOCTRL_TYPE = 37892;
        byte[] data = new byte[256];
        Arrays.fill(data, (byte) 0x00);
        data[0] = enable ? (byte)1 : 0;

        // The interval is clamped to 60..3600 seconds. For example, 30 becomes 60, 5000 becomes
        // 3600 and 600 stays 600.
        intervals = Math.min((Math.max(intervals, 60)),3600); // 心跳时间范围为 1 到 60 分钟
        byte[] i_bytes = Packet.intToByteArray_Little(intervals);
        // Only the first two bytes of the converted array are copied, into data[4] and data[5].
        // After clamping, the value is at most 3600, which fits in 16 bits.
        System.arraycopy(i_bytes, 0, data, 4, 2);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length,  4, true);
    }

    /**
     * 设置移动检测模式
     *  模式 0 无反应，模式 1 录像，模式 2 拍照， 模式 3 录像+拍照， 模式 4 移动提醒， 模式 5 移动提醒+录像 ，模式 6 移动提醒+拍照， 模式 7移动提醒 +录像+拍照 ，
     */
    public static IPCCmdBean setMotionDetectionMode(byte mode) {
        final int IOCTRL_TYPE = 65;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // The mode byte is written unchanged into data[4], with no range check against the listed
        // modes 0..7.
        data[4] = mode;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置移动检测区，检测设置包括区域数量和区域位置
     * @param type 判断分区硬编码的(2)还是2.6硬编码的(0)
     */
    public static IPCCmdBean setMotionMask(int type, int mask) {
        final int IOCTRL_TYPE = 160;
        Ex_IOCTRLMotionMask data = new Ex_IOCTRLMotionMask();
        // The Ex_IOCTRLMotionMask helper builds the whole payload from type and mask. This method
        // only wraps the helper's bytes with control type 160.
        data.setMask(type, mask);
        byte[] byteData = data.getByte();
        return new IPCCmdBean(IOCTRL_TYPE, byteData, byteData.length, 4, true);
    }

    /**
     * 设置移动检测灵敏度、阈值，两个值都限制在0~100
     */
    public static IPCCmdBean setMotionSensitivity(int threshold, int sensitivity) {
        final int IOCTRL_TYPE = 75;

        // Both values are clamped to 0..100 before the byte casts, so they never exceed 127 and
        // never wrap negative. For example, -5 becomes 0 and 150 becomes 100.
        threshold = Math.min(Math.max(0, threshold), 100);
        sensitivity = Math.min(Math.max(0, sensitivity), 100);

        byte[] data = new byte[2];
        Arrays.fill(data, (byte) 0x00);
        data[0] = (byte)threshold;
        data[1] = (byte)sensitivity;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 修改IPC名称
     * @param nickName 名称
     */
    public static IPCCmdBean setNicknameType1(String nickName) {
        final int IOCTRL_TYPE = 540;
        // Type 540 uses the static Ex_IOCTRLCustomNameFonts.getData, while setNicknameType2 uses
        // an Ex_IOCTRLCustomName instance under type 81. Both pass "" as the first argument and
        // the nickname as the second.
        byte[] data = Ex_IOCTRLCustomNameFonts.getData("", nickName);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 修改IPC名称
     * @param nickName 名称
     */
    public static IPCCmdBean setNicknameType2(String nickName) {
        final int IOCTRL_TYPE = 81;
        Ex_IOCTRLCustomName nickNameObj = new Ex_IOCTRLCustomName();
        byte[] data = nickNameObj.getByteCustomName("", nickName);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置智能检测选项
     */
    public static IPCCmdBean setObjectDetectionOptions(boolean detectionPerson,
                                                       boolean detectionPersonTag,
                                                       int sensitivityPerson,
                                                       boolean detectionPet,
                                                       boolean detectionPetTag,
                                                       int sensitivityPet,
                                                       boolean detectionBike,
                                                       boolean detectionBikeTag,
                                                       int sensitivityBike,
                                                       byte[] firstData) {
        final int IOCTRL_TYPE = 32782;

        Ex_IOCTRLObjectDetection data = new Ex_IOCTRLObjectDetection();
        // firstData is loaded before the three category setters run, so the person, pet and
        // vehicle values are applied after it. The Bike parameters are passed to setVehicle.
        data.setData(firstData);
        data.setPerson(sensitivityPerson, detectionPerson,detectionPersonTag);
        data.setPet(sensitivityPet, detectionPet,detectionPetTag);
        data.setVehicle(sensitivityBike, detectionBike,detectionBikeTag);

        byte[] byteData = data.getData();
        return new IPCCmdBean(IOCTRL_TYPE, byteData, byteData.length, 4, true);
    }

    /**
     * 设置云台自动追踪
     */
    public static IPCCmdBean setPTAutoTrack(boolean isAutoTrack) {
        final int IOCTRL_TYPE = 9;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);

        data[0] = 0x0e;
        data[1] = (byte )(isAutoTrack ? 1 : 0);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置设备隐私遮挡区域，遮挡颜色为黑色
     * @param data 遮挡区域
     */
    public static IPCCmdBean setPrivacyMask(byte[] data) {
        final int IOCTRL_TYPE = 227;
        Ex_IOCTRLPrivateMask myData = new Ex_IOCTRLPrivateMask();
        // The mask colour is set to 0,0,0 before the mask bytes are applied, which gives the black
        // fill described above.
        myData.setColor((byte)0, (byte)0, (byte)0);
        myData.setMask(data);
        byte[] byteData = myData.getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, byteData, byteData.length, 4, true);
    }

    /**
     * 设置设备隐私模式
     */
    public static IPCCmdBean setPrivacyMode(boolean enabled) {
        final int IOCTRL_TYPE = 576;
        byte[] data = new byte[256];
        Arrays.fill(data, (byte) 0x00);
        // setPrivacyMode and getPrivacyMode both use a 256-byte payload, under types 576 and 578.
        // Only data[0] is ever set here.
        data[0] = enabled ? (byte)1 : 0;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置TF卡状态-循环覆盖录像
     * @param flag 是否开启，0:关闭，1:开启
     */
    public static IPCCmdBean setTFCardOverWrite(int flag) {
        final int IOCTRL_TYPE = 64;
        byte[] data = new byte[4];
        Arrays.fill(data, (byte) 0x00);
        // The flag is cast to a byte without checking it against 0 or 1.
        data[0] = (byte) flag;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置设备时间戳显示
     * @param enabled 是否启用
     * @param x 相对于屏幕横向坐标
     * @param y 相对于屏幕纵向坐标
     * @param hour 小时 12or24
     * @param weekshow 是否显示星期
     */
    public static IPCCmdBean setTimeStamp(boolean enabled, int x, int y, int hour, int weekshow) {
        final int IOCTRL_TYPE = 112;
        byte[] data = new Ex_IOCTRLTimestamp(enabled, x, y, hour, weekshow).getBytes();

        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置设备时区
     */
    public static IPCCmdBean setTimeZone(String timeZoneId, boolean AutoDaylight) {
        final int IOCTRL_TYPE = 54;
        byte[] data = new byte[16];
        // The zone ID is encoded with the platform default charset. It must stay at most 14 bytes
        // so that data[14] keeps the daylight flag. An ID of 15 or 16 bytes has its byte 14
        // overwritten, and a longer one makes arraycopy throw IndexOutOfBoundsException.
        byte[] id = timeZoneId.getBytes();
        System.arraycopy(id, 0,
                data, 0, id.length);
        data[14] = AutoDaylight ? (byte)1 : 0;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置视频翻转
     */
    public static IPCCmdBean setVideoFlip(String mode) {
        final int IOCTRL_TYPE = 23;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[1] = 2;
        // The match is case-sensitive. An unlisted mode leaves data[3] at 0, which produces the
        // same payload as "normal". A null mode makes the switch throw NullPointerException.
        switch (mode) {
            case "mirror" : data[3] = 2; break;
            case "flip" : data[3] = 1; break;
            case "both" : data[3] = 3; break;
            case "normal" : data[3] = 0; break;
        }
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }
    /**
     * 设置视频质量
     * @param level 视频质量等级
     */
    public static IPCCmdBean setVideoQuality(String level) throws JSWException {
        final int IOCTRL_TYPE = 23;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[1] = 1;
        // The level is lowercased before matching, so "HIGH" and "high" both give 5. Unlisted
        // levels throw JSWException instead of falling back to a default.
        switch (level.toLowerCase()) {
            case "low" : data[2] = 2; break;
            case "medium" : data[2] = 4; break;
            case "high-alcus" : data[2] = 6; break;
            case "high" : data[2] = 5; break;
            default: throw new JSWException();
        }
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }


    /**
     * 设置无线ap切换
     */
    public static IPCCmdBean setWifi(Ex_SWifiAp myAp, String password) {
        final int IOCTRL_TYPE = 29;

        // The SSID, mode and encryption type come from the Ex_SWifiAp entry. Only the password is
        // converted here, with the platform default charset.
        byte[] data = Ex_IOCTRLSetWifiReq.toBytes(myAp.ssid, myAp.mode, myAp.enctype, password.getBytes());
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 设置无线ap切换
     */
    public static IPCCmdBean setWifi(String ssid,byte enctype, String password) {
        final int IOCTRL_TYPE = 29;

        // This overload always sends mode 0. The SSID and password are both encoded with the
        // platform default charset.
        byte[] data = Ex_IOCTRLSetWifiReq.toBytes(ssid.getBytes(), (byte)0, enctype, password.getBytes());
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 开始下载视频文件
     * channel 通道，单通道为1
     * timestamp 时间戳
     */
    public static IPCCmdBean startDownload(int channel, long timestamp) {
        final int IOCTRL_TYPE = 7;
        // This is playBackControl with cmd fixed at 16 on the same type 7. stopDownload uses the
        // same call with 19.
        byte[] data = Ex_IOCTRLPlayRecord.parseContent(channel, channel, 16, timestamp);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 开始语音对讲
     */
    public static IPCCmdBean startIntercom(int channel) {
        final int IOCTRL_TYPE = 19;
        // The one-argument Ex_IOCTRLAVStream constructor is used here, as in stopIntercom and the
        // record and stop methods. Only playVideo and playAudio pass the two extra zeros.
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }


    /**
     * 开始录像
     */
    public static IPCCmdBean startRecordVideo(int channel) {
        final int IOCTRL_TYPE = 41;
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 停止音频消息
     */
    public static IPCCmdBean stopAudio(int channel) {
        final int IOCTRL_TYPE = 4;
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 停止下载视频文件
     * channel 通道，单通道为1
     * timestamp 时间戳
     */
    public static IPCCmdBean stopDownload(int channel, long timestamp) {
        final int IOCTRL_TYPE = 7;
        byte[] data = Ex_IOCTRLPlayRecord.parseContent(channel, channel, 19, timestamp);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 关闭语音对讲
     */
    public static IPCCmdBean stopIntercom(int channel) {
        final int IOCTRL_TYPE = 20;
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }



    /**
     * 结束录像
     */
    public static IPCCmdBean stopRecordVideo(int channel) {
        final int IOCTRL_TYPE = 42;
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 停止关闭、暂停视频消息
     */
    public static IPCCmdBean stopVideo(int channel) {
        final int IOCTRL_TYPE = 2;
        byte[] data = new Ex_IOCTRLAVStream(channel).getBytes();
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

 /**
     * 控制设备OTA升级
     * @param time 小于0时升级类型为1，否则升级类型为2并带上该值
     */
    public static IPCCmdBean systemOTAUpgrade(int time) {
        final int IOCTRL_TYPE = 79;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        data[0] = 0;
        // This shares type 79 with systemReboot, which is told apart by data[0] (0 here, 1 there).
        // A negative time gives data[1]=1 and data[2]=0. Otherwise data[1]=2 and data[2] holds the
        // time.
        data[1] = (byte) (time < 0 ? 1 : 2);
        // The cast keeps only the low 8 bits. For example, 300 becomes 44, and values from 128 to
        // 255 read as negative signed bytes.
        data[2] = (byte) Math.max(time, 0);
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }

    /**
     * 控制设备进行重启
     */
    public static IPCCmdBean systemReboot() {
        final int IOCTRL_TYPE = 79;
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0x00);
        // Only data[0]=1 is set. This separates the reboot request from systemOTAUpgrade, which
        // leaves data[0] at 0 under the same control type.
        data[0] = 1;
        return new IPCCmdBean(IOCTRL_TYPE, data, data.length, 4, true);
    }
}
