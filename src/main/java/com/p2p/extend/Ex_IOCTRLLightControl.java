/*
 * Holds the light state, taken as the unsigned first byte of a reply of at least 8 bytes; shorter
 * or null input keeps the previous value.
 */
package com.p2p.extend;

public class Ex_IOCTRLLightControl {

    public static final int LEN_HEAD = 8;

    private int GPIO_ctrl_A = 0;

    public Ex_IOCTRLLightControl(){

    }


    public int getLightStatus(){

        return GPIO_ctrl_A;
    }

    public void setData(byte[] data){

        if(data != null && data.length >= LEN_HEAD){

            GPIO_ctrl_A = data[0] & 0xFF;
        }
    }
}
