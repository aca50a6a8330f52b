/*
 * Holds a privacy mask of 24 by 40 cells plus a 4-byte color, and converts both to and from a
 * 964-byte block: the color in bytes 0-3 and one byte per cell from byte 4. Byte 0 of the color
 * starts at 0xFF, and bytes 1-3 hold red, green and blue.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLPrivateMask {
	private final byte[] mColor = {(byte)0xFF, 0, 0, 0};
	
	// private mask, ROWS x COLUMNS cells
	private final byte[] mPrivateMask = new byte[24 * 40];

	/**
	 * 4 color bytes plus 24 * 40 = 960 mask bytes.
	 */
	public static final int LEN_HEAD = 964;
	public static final int ROWS = 24;
	public static final int COLUMNS = 40;

	public static byte[] getByteToQueryStatus() {
		byte[] bRet = new byte[LEN_HEAD];
		Arrays.fill(bRet, (byte) 0);
		
		return bRet;
	}

	public Ex_IOCTRLPrivateMask() {	}
	
	public Ex_IOCTRLPrivateMask(byte[] data) {
		setData(data);
	}
	
	public byte[] getBytes() {
		byte[] bRet = new byte[LEN_HEAD]; 
		Arrays.fill(bRet, (byte)0);
		bRet[1] = mColor[0];
		bRet[1] = mColor[1];
		bRet[2] = mColor[2];
		bRet[3] = mColor[3];
		// Copies all four color bytes to offsets 0-3, so these bytes end up equal to mColor.
		System.arraycopy(mColor, 0, bRet, 0, mColor.length);
		System.arraycopy(mPrivateMask, 0, bRet, 4, mPrivateMask.length);

		return bRet;
	}

	public byte getColorB(){
		return mColor[3];
	}
	
	public byte getColorG(){
		return mColor[2];
	}
	
	public byte getColorR(){
		return mColor[1];
	}
	
	/**
	 * Returns the internal array, so changes the caller makes to it change this mask.
	 */
	public byte[] getPrivateMask(){
		return mPrivateMask;
	}
	
	/**
	 * Clears only the cells; the color keeps its value.
	 */
	private void reset(){
		byte[] b = mPrivateMask;
		Arrays.fill(b, (byte)0);
	}
	
	public void setColor(byte r, byte g, byte b){
		mColor[1] = r;
		mColor[2] = g;
		mColor[3] = b;
	}
	
	public void setData(byte[] data) {
		if(data == null || data.length < LEN_HEAD)
			reset();
		else {
			// Byte 0 of the block is read into the color as well, replacing the initial 0xFF.
			System.arraycopy(data, 0, mColor, 0, mColor.length);
			System.arraycopy(data, 4, mPrivateMask, 0, mPrivateMask.length);
		}
	}
	
	public void setMask(byte[] data) {
		// Copies at most 960 bytes; a shorter array leaves the remaining cells unchanged.
		System.arraycopy(data, 0, mPrivateMask, 0, Math.min(data.length, mPrivateMask.length));
	}
}
