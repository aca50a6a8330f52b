/*
 * Decodes a 32-byte device status reply into user counts, CPU, IO and memory use, SD card counters
 * and LAN and WAN addresses, reading each field at a fixed position from offset. Multi-byte
 * numbers are little-endian, and the addresses are formatted as dotted strings when requested.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLGetOnetDevInfoResp {

    public static final int LEN_HEAD = 32;

    int user_login = 0;
    int user_active = 0;

    byte[] user_reserve = new byte[6];

    int device_CPU_used = 0;
    int device_IO_used = 0;
    int device_mem_used = 0;
    int device_mem_free = 0;

    byte[] device_reserve = new byte[2];

    int SD_file_count = 0;
    int SD_overwrite_count = 0;
    int SD_reserve = 0;

    byte[] net_lanIP = new byte[4];
    byte[] net_wanIP = new byte[4];

	public Ex_IOCTRLGetOnetDevInfoResp(){

        reset();
	}

	public Ex_IOCTRLGetOnetDevInfoResp(byte[] data, int offset){

        setData(data, offset);
    }

    /**
     * Positions from offset: login 0, active 1, reserved 2..7, CPU 8, IO 9, memory used 10..11,
     * memory free 12..13, reserved 14..15, file count 16..17, overwrite count 18..19, reserved
     * 20..23, LAN 24..27 and WAN 28..31.
     */
    public void setData(byte[] data, int offset){

        if(data != null && data.length >= LEN_HEAD){

            // Single-byte fields are taken as signed, so a raw 200 becomes -56; the two-byte
            // fields are masked and stay within 0..65535.
            user_login = data[offset];
            offset += 1;

            user_active = data[offset];
            offset += 1;

            System.arraycopy(data, offset, user_reserve, 0, user_reserve.length);
            offset += user_reserve.length;

            device_CPU_used = data[offset];

            offset += 1;
            device_IO_used = data[offset];

            offset += 1;
            device_mem_used = ((data[offset + 1] & 0xFF) << 8 |
                    (data[offset] & 0xFF));

            offset += 2;
            device_mem_free = ((data[offset + 1] & 0xFF) << 8 |
                    (data[offset] & 0xFF));

            offset += 2;


            System.arraycopy(data, offset, device_reserve, 0, device_reserve.length);
            offset += device_reserve.length;

            SD_file_count = ((data[offset + 1] & 0xFF) << 8 |
                    (data[offset] & 0xFF));

            offset += 2;

            SD_overwrite_count = ((data[offset + 1] & 0xFF) << 8 |
                    (data[offset] & 0xFF));

            offset += 2;
            SD_reserve = ((data[offset + 3] & 0xFF) << 24 |
                    (data[offset + 2] & 0xFF) << 16 |
                    (data[offset + 1] & 0xFF) << 8 |
                    (data[offset] & 0xFF));

            offset += 4;
            System.arraycopy(data, offset, net_lanIP, 0, net_lanIP.length);

            offset += net_lanIP.length;
            System.arraycopy(data, offset, net_wanIP, 0, net_wanIP.length);

        }
        else{

            reset();
        }
    }

    /**
     * Returns the bytes before the first zero, decoded with the platform default charset, or ""
     * when the array is empty or starts with zero.
     */
    public static String bytesToString(byte[] data)
    {
        int length = 0;

        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == 0)
            {
                break;
            }
            length++;
        }

        if (length == 0)
        {
            return "";
        }

        return new String(data, 0, length);
    }

    public static String ipToString(byte[] data){

        String ip = "";

        for(int i = 0; i<data.length; i++){

            int number = data[i] & 0xFF;

            if(i < data.length - 1){

                ip += number + ".";
            }
            else{

                ip += number;
            }
        }

        return ip;
    }

    private void reset(){

        user_login = 0;
        user_active = 0;

        Arrays.fill(user_reserve, (byte) 0);

        Arrays.fill(device_reserve, (byte) 0);

        SD_file_count = 0;
        SD_overwrite_count = 0;
        SD_reserve = 0;

        Arrays.fill(net_lanIP, (byte) 0);
        Arrays.fill(net_wanIP, (byte) 0);
    }

    public int getUser_login(){

        return user_login;
    }

    public int getUser_active(){

        return user_active;
    }

    public int getSD_file_count(){

        return SD_file_count;
    }

    public int getSD_overwrite_count(){

        return SD_overwrite_count;
    }


    public String getNetLanIP(){

        return ipToString(net_lanIP);
    }

    public String getNetWanIP(){

        return  ipToString(net_wanIP);
    }
}
