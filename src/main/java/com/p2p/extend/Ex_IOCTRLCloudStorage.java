/*
 * Holds the four-byte cloud-storage setting: provider category, reserve-event value, overwrite
 * flag and enable flag, one byte each in that order. setData parses a device reply into the int
 * fields, while the two-argument constructor writes a request into byts. The two paths are
 * separate, so the constructor leaves the fields at zero and setData leaves byts untouched. The
 * static helpers return zero-filled query buffers of four and eight bytes.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLCloudStorage {
    public static final int LEN_HEAD                = 4;
    public static final int CLOUD_OFF               = 0x00;
    public static final int CLOUD_GOOGLE            = 0x01;
    public static final int CLOUD_DROPBOX           = 0x02;
    public static final int CLOUD_ICLOUD            = 0x03;
    public static final int CLOUD_ONE_DRIVE         = 0x04;
    public static final int CLOUD_BAIDU             = 0x05;

    byte[] byts = new byte[LEN_HEAD];
    int cloudCategory = 0;
    int reserveEvent = 0;
    int overwrite = 0;
    int enable = 0;

    String[] cloud_reserve_event = new String[] {"30", "40", "50"};

    public Ex_IOCTRLCloudStorage(){
        reset();
    }

    public Ex_IOCTRLCloudStorage(int reserveEvent, boolean overwrite){
        // request bytes carrying the reserve event and overwrite flag
        Arrays.fill(byts, (byte) 0);
        // Bytes 0 and 3, the category and enable positions, stay zero in this request.
        byts[1] = (byte) reserveEvent;
        byts[2] = (overwrite ? (byte) 0x01 : (byte) 0x00);
    }

    public void setData(byte[] data){
        if(data == null || data.length < LEN_HEAD){
            reset();
        }else{

            // Masking reads each byte as 0-255, so 0xFF gives 255 rather than -1.
            this.cloudCategory = (data[0]&0x00ff);
            this.reserveEvent = (data[1]&0x00ff);
            this.overwrite = (data[2]&0x00ff);
            this.enable = (data[3]&0x00ff);
        }
    }

    private void reset(){
        Arrays.fill(byts, (byte) 0);

        this.cloudCategory = 0;
        this.reserveEvent = 0;
        this.overwrite = 0;
        this.enable = 0;
    }

    public int getReserverEventIndex(int reserveEvent){
        int index = 0;

        // Matching is done on the decimal string, so 40 maps to index 1; a value not in the list,
        // such as 35, also gives 0, the same as 30.
        for(int i = 0; i < cloud_reserve_event.length; i++){
            if(cloud_reserve_event[i].equals(String.valueOf(reserveEvent))){
                index = i;
                break;
            }
        }

        return index;
    }

    public String[] getReserverEventList(){
        return this.cloud_reserve_event;
    }

    public int getReserverEventIndex(){
        return getReserverEventIndex(this.reserveEvent);
    }

    public int getCloudCategory() {
        return cloudCategory;
    }

    public int getReserveEvent() {
        return reserveEvent;
    }

    public boolean bOverwrite(){
        return overwrite == 1;
    }
    public boolean bEnable(){return enable == 1;}

    public byte[] getByts() {
        return byts;
    }

    public static byte[] getBytsForQueryCloudParameter(){
        byte byts[] = new byte[LEN_HEAD];
        Arrays.fill(byts, (byte)0);

        return byts;
    }

    public static byte[] getBytsForQueryCloudDeadline(){
        byte byts[] = new byte[8];
        Arrays.fill(byts, (byte)0);

        return byts;
    }
}
