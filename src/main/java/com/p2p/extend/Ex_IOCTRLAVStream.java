/*
 * Builds the eight-byte request payload for a stream: byte 0 holds the channel, byte 4 the
 * resolution or quality code, byte 5 the audio-notify flag, and bytes 6-7 stay zero until
 * enabledAAC fills them. The constructors fill the array through initParameters, and getBytes
 * returns that same array, so a later enabledAAC call changes a payload that was already handed
 * out.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLAVStream {
    public static final int CALL_TYPE_LIVEVIEW = 0x00;
    public static final int CALL_TYPE_ANSWER   = 0x01;
    public static final int CALL_TYPE_SNAPSHOT = 0x02;

    public static final int QualityBySetting = 0x00;
    public static final int QualityFullHd = 0x01;
    public static final int QualityHd = 0x02;
    public static final int QualitySd = 0x03;
    public static final int QualityAutomatic = 0x04;

    public static final int AUDIO_NOTIFY_NOT_CONSUME = 0x00;  //视频线程设置音频线程存在，不消耗接受的音频数据
    public static final int AUDIO_NOTIFY_CONSUMED = 0x01;  // 视频线程设置音频线程被删除，需要消耗自收的音频数据

    int channel = 0;
    int resolution = 0;
    int audioNotify = 0;   //添加音频标志位
    byte[] byts = new byte[8];

    public Ex_IOCTRLAVStream(){

    }

    public Ex_IOCTRLAVStream(int channel){
        initParameters(channel, 0, 0);
    }

    public  Ex_IOCTRLAVStream(int channel, int resolution){
        this.channel = channel;
        this.resolution = resolution;
        initParameters(channel, resolution, 0);
    }

    public Ex_IOCTRLAVStream(int channel, int resolution,int audioNotifyFlag){
        initParameters(channel, resolution, audioNotifyFlag);
    }

    private void initParameters(int channel, int resolution,int audioNotifyFlag){
        this.channel = channel;
        this.resolution = resolution;
        this.audioNotify = audioNotifyFlag;

        Arrays.fill(byts, (byte) 0);
        // Each value keeps only its low byte, so channel 300 is sent as 44.
        byts[0] = (byte)this.channel;
        byts[4] = (byte)this.resolution;
        byts[5] = (byte) (this.audioNotify & 0x00FF); //设置AUDIO_NOTIFY
    }

    public byte[] getBytes(){
        return byts;
    }

    public void enabledAAC(){
        int length = 2;
        // Only the two low bytes of the little-endian encoding of 1283 are copied, into bytes 6
        // and 7.
        byte temp[] = Packet.intToByteArray_Little(1283);
        System.arraycopy(temp, 0, byts, 6, length);
    }
}
