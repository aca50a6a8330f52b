package com.p2p.extend;

/**
 * Reply to the brightness request (types 129 and 131), 8 bytes laid out like the type-130
 * request: channel at 0 and the device brightness (int LE) at 1. The app shows brightness as a
 * level from 0 to 4; BRIGHTNESS_VALUES holds the device value of each level.
 */
public class Ex_IOCTRLGetVideoBrightnessResp {
    public static final int LEN_HEAD = 8;
    private static final int[] BRIGHTNESS_VALUES = {0, 64, 128, 192, 255};
    private byte channel = 0;
    private int brightness = 0;

    public int getChannel() {
        return channel & 0xFF;
    }

    /**
     * The level whose device value is nearest to the one received.
     */
    public int getBrightnessValue() {
        int level = 0;
        for (int i = 1; i < BRIGHTNESS_VALUES.length; i++) {
            if (Math.abs(BRIGHTNESS_VALUES[i] - brightness) < Math.abs(BRIGHTNESS_VALUES[level] - brightness)) {
                level = i;
            }
        }
        return level;
    }

    /**
     * The device value of a level; levels out of range are clamped.
     */
    public int getBrightnessArrayValue(int level) {
        int index = Math.max(0, Math.min(level, BRIGHTNESS_VALUES.length - 1));
        return BRIGHTNESS_VALUES[index];
    }

    public void setData(byte[] data, int offset) {
        if (data == null || data.length < offset + 5) {
            channel = 0;
            brightness = 0;
            return;
        }
        channel = data[offset];
        brightness = Packet.byteArrayToInt_Little(data, offset + 1);
    }
}
