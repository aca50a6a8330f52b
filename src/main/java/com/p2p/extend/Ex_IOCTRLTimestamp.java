/*
 * Holds on-screen timestamp overlay settings and converts them to and from an 8-byte payload whose
 * first five bytes are the enable flag, position, board color, font color and format index, with
 * the rest zero. setData reads a reply into the fields and getBytes writes them back in the same
 * byte order, so the two must change together. getOsdFormatString maps the format index to a
 * display pattern, prefixed with a bracketed nickname that setNickname can replace.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLTimestamp {
    public static final int SET_TIMESTAMP_REQ = 0x70;            //SET_TIMESTAMP_REQ
    public static final int SET_TIMESTAMP_RESP = 0x71;        //SET_TIMESTAMP_RESP
    public static final int GET_TIMESTAMP_REQ = 0x72;            //GET_TIMESTAMP_REQ
    public static final int GET_TIMESTAMP_RESP = 0x73;        //GET_TIMESTAMP_RESP
    public static final int LEN_HEAD = 8;

    public static final int OSD_DISABLE = 0;
    public static final int OSD_ENABLE = 1;
    public static final String ENABLE = "enable";

    public static final int OSD_MODE_YMD_12 = 0;
    public static final int OSD_MODE_YMD_24 = 1;
    public static final int OSD_MODE_MDY_12 = 2;
    public static final int OSD_MODE_MDY_24 = 3;
    public static final String OSD_INDEX = "osdFormatIndex";
    public static final String OSD_FORMAT = "osdFormat";

    public static final int ALIGN_TOP_LEFT = 0;
    public static final int ALIGN_TOP_CENTER = 1;
    public static final int ALIGN_TOP_RIGHT = 2;
    public static final int ALIGN_BOTTOM_LEFT = 3;
    public static final int ALIGN_BOTTOM_CENTER = 4;
    public static final int ALIGN_BOTTOM_RIGHT = 5;
    public static final int ALIGN_CENTER = 6;
    public static final String POSITION = "position";

    public static final int PALETTE_COLOR_AQUA = 0;
    public static final int PALETTE_COLOR_BLACK = 1;
    public static final int PALETTE_COLOR_BLUE = 2;
    public static final int PALETTE_COLOR_BROWN = 3;
    public static final int PALETTE_COLOR_DODGERBLUE = 4;
    public static final int PALETTE_COLOR_GRAY = 5;
    public static final int PALETTE_COLOR_GREEN = 6;
    public static final int PALETTE_COLOR_KHAKI = 7;
    public static final int PALETTE_COLOR_LIGHTGREEN = 8;
    public static final int PALETTE_COLOR_MAGENTA = 9;
    public static final int PALETTE_COLOR_ORANGE = 10;
    public static final int PALETTE_COLOR_PINK = 11;
    public static final int PALETTE_COLOR_RED = 12;
    public static final int PALETTE_COLOR_SLATEBLUE = 13;
    public static final int PALETTE_COLOR_WHITE = 14;
    public static final int PALETTE_COLOR_YELLOW = 15;
    public static final String BOARD_COLOR = "boardColorIndex";
    public static final String FONT_COLOR = "fontColorIndex";

    public static final String UPDATE = "update";

    /**
     * Eight patterns indexed by the format value. Only the first four have OSD_MODE constants, but
     * getOsdFormatString also accepts indexes 4 to 7.
     */
    private final String[] osdFormat = {"YYYY-MM-DD TUE hh:mm:ss AM",         //OSD_YMD_12H
            "YYYY-MM-DD TUE hh:mm:ss",                //OSD_YMD_24H
            "MM/DD/YYYY TUE hh:mm:ss AM",            //OSD_MDY_12H
            "MM/DD/YYYY TUE hh:mm:ss",                //OSD_MDY_24H
            "DD/MM/YYYY HH:MM AM",            //OSD_DMY_12H
            "DD/MM/YYYY HH:MM",                //OSD_DMY_24H
            "DD/MM/YYYY TUE HH:MM:SS AM",    // OSD_DMS_12H
            "DD/MM/YYYY TUE HH:MM:SS",        // OSD_DMS_24H

    };
    private String nickName = "[IPCAM] ";
    private int osd_enable = OSD_DISABLE;
    private int osd_position = ALIGN_TOP_LEFT;
    private int osd_boardColor = PALETTE_COLOR_AQUA;
    private int osd_fontColor = PALETTE_COLOR_AQUA;
    private int osd_format = OSD_MODE_YMD_12;

    /**
     * reset overrides the field initializers (disabled, top-left, aqua on aqua), so a new instance
     * starts enabled, bottom-left, with black text on aqua and format 0.
     */
    public Ex_IOCTRLTimestamp() {
        reset();
    }

    /**
     * Values are stored as given with no range check, and getBytes later keeps only the low 8 bits
     * of each.
     */
    public Ex_IOCTRLTimestamp(boolean enable, int position, int boardColor, int fontColor, int format) {
        this.osd_enable = enable ? OSD_ENABLE : OSD_DISABLE;
        this.osd_position = position;
        this.osd_boardColor = boardColor;
        this.osd_fontColor = fontColor;
        this.osd_format = format;
    }

    private void reset() {
        osd_enable = OSD_ENABLE;
        osd_position = ALIGN_BOTTOM_LEFT;
        osd_boardColor = PALETTE_COLOR_AQUA;
        osd_fontColor = PALETTE_COLOR_BLACK;
        osd_format = OSD_MODE_YMD_12;
    }

    /**
     * Each byte is read unsigned, so values range from 0 to 255. A null buffer or one shorter than
     * 8 bytes falls back to the reset defaults rather than keeping the old values.
     */
    public void setData(byte[] param) {
        if (param != null && param.length >= LEN_HEAD) {
            osd_enable = param[0] & 0xFF;
            osd_position = param[1] & 0xFF;
            osd_boardColor = param[2] & 0xFF;
            osd_fontColor = param[3] & 0xFF;
            osd_format = param[4] & 0xFF;
            return;
        }
        reset();
    }

    /**
     * An all-zero 8-byte payload that does not depend on any instance state.
     */
    public static byte[] getByteToQueryStatus() {
        byte[] bytes = new byte[LEN_HEAD];
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[LEN_HEAD];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) osd_enable;
        bytes[1] = (byte) osd_position;
        bytes[2] = (byte) osd_boardColor;
        bytes[3] = (byte) osd_fontColor;
        bytes[4] = (byte) osd_format;
        return bytes;
    }

    public void setOsdEnabled(boolean enable) {
        this.osd_enable = enable ? OSD_ENABLE : OSD_DISABLE;
    }

    public boolean isOsdEnabled() {
        return osd_enable == OSD_ENABLE;
    }

    public int getPosition() {
        return osd_position;
    }

    public int getBoardColor() {
        return osd_boardColor;
    }

    public int getFontColor() {
        return osd_fontColor;
    }

    public int getOsdFormatIndex() {
        return osd_format;
    }


    /**
     * With the default nickname and format 1, this returns "[IPCAM] YYYY-MM-DD TUE hh:mm:ss". An
     * index of 8 or more returns an explanatory text instead of a pattern.
     */
    public String getOsdFormatString() {
        if (osd_format < osdFormat.length) {
            // The DMY formats without weekday are shown without the nickname prefix
            if (osd_format==4 || osd_format==5){
                return osdFormat[osd_format];
            }
            return nickName + osdFormat[osd_format];
        }
        return "OSD Format " + this.osd_format + " out of array index";
    }

    /**
     * A null or empty tag keeps the current prefix; "Door" becomes "[Door] ", whose trailing space
     * separates it from the pattern.
     */
    public void setNickname(String tag) {
        if (tag != null && tag.length() > 0) {
            nickName = "[" + tag + "] ";
        }
    }
}
