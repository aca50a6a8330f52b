/*
 * Holds a day and a night motion mask and converts them to and from a 16-byte block, with the day
 * mask in bytes 0-3 and the night mask in bytes 4-7, both little-endian, and bytes 8-15 left zero.
 * The masks can also be set from a string of binary digits or from two ints.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLMotionMask {
        private int MotionMaskDay = 0;
        private int MotionMaskNight = 0;
        
	public static final int LEN_HEAD = 16;
	
	/**
	 * The query is an all-zero block of the same length as a full mask block.
	 */
	public static byte[] getByteToQueryStatus() {
		byte[] bRet = new byte[LEN_HEAD];
		Arrays.fill(bRet, (byte) 0);
		
		return bRet;
	}
        
        public Ex_IOCTRLMotionMask() {
                reset();
        }

        public Ex_IOCTRLMotionMask(int mMD, int mMN) {
                MotionMaskDay = mMD;
                MotionMaskNight = mMN;
        }

        /**
         * Builds a new block on each call from the current masks.
         */
        public byte[] getByte() {
                byte[] bRet = new byte[LEN_HEAD];
                Arrays.fill(bRet, (byte) 0);
                byte[] MD = Packet.intToByteArray_Little(MotionMaskDay);
                System.arraycopy(MD, 0, bRet, 0, 4);
                byte[] MN = Packet.intToByteArray_Little(MotionMaskNight);
                System.arraycopy(MN, 0, bRet, 4, 4);
                return bRet;
        }

        public int getDayMask() {
                return this.MotionMaskDay;
        }

        public int getNightMask() {
                return this.MotionMaskNight;
        }

        /**
         * Parses base-2 digits, e.g. "1011" gives 11; any other character throws
         * NumberFormatException.
         */
        public int parseBinaryToInteger(String modeMask) {
                return Integer.parseInt(modeMask, 2);
        }
        public String parseIntegerToBinary(int Data) {
                return Integer.toBinaryString(Data);
        }

        private void reset() {
                MotionMaskDay = 0;
                MotionMaskNight = 0;
        }

        // 16-byte motion mask block: day mask, then night mask
        public void setData(byte[] data, int offset) {
                // The length check covers the whole array rather than the part from offset, and
                // short or null input clears both masks.
                if(data == null || data.length < LEN_HEAD) {
                        reset();
                        return;
                }
                this.MotionMaskDay = Packet.byteArrayToInt_Little(data, offset);
                this.MotionMaskNight = Packet.byteArrayToInt_Little(data, offset + 4);
        }
        
        /**
         * The same binary string sets both masks, so day and night end up equal.
         */
        public void setMask(String mode) {
                this.MotionMaskDay = parseBinaryToInteger(mode);
                this.MotionMaskNight = parseBinaryToInteger(mode);
        }
        
        public void setMask(int mode, int desyn) {
                this.MotionMaskDay = mode;
                this.MotionMaskNight = desyn;
        }
}
