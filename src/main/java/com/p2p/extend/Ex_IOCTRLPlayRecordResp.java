/*
 * Holds a playback response, either parsed from a 12-byte block or built to be sent. The layout is
 * a 2-byte command, a 2-byte percentage, a result byte, a reserved byte, a 2-byte packet count and
 * a 4-byte size, all little-endian.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLPlayRecordResp {
	int cmd = -1;
	int percentage = 0;
	int result = 0;
	int file_packet = 0;
	int file_size = 0;
	int available_size = 0;

	public static final int LEN_HEAD = 12;
	/**
	 * Only the two-int constructor fills this buffer; objects built from received bytes keep it
	 * null, so getByte returns null for them.
	 */
	byte[] data;

	public Ex_IOCTRLPlayRecordResp() {
	}

	/**
	 * Writes only the low byte of percentage at offset 2, e.g. 100 is stored as 0x64, and the
	 * available size in bytes 8-11.
	 */
	public Ex_IOCTRLPlayRecordResp(int percentage,int availableSize) {
		this.cmd = 0x0F;
		this.percentage = percentage;
		this.available_size = availableSize;
		this.data = new byte[Ex_IOCTRLPlayRecordResp.LEN_HEAD];
		Arrays.fill(data, (byte)0);
		this.data[0] = (byte) this.cmd;
		this.data[2] = (byte)percentage;
		byte[] p = Packet.intToByteArray_Little(availableSize);
		System.arraycopy(p, 0, data, 8, p.length);
	}
	
	public Ex_IOCTRLPlayRecordResp(byte[] data, int offset) {
		setData(data, offset);
	}

	private void reset() {
		if (data != null)
			Arrays.fill(data, (byte) 0);
		cmd = -1;
		percentage = 0;
		result = 0;
		file_packet = 0;
		file_size = 0;
		available_size = 0;
	}

	public void setData(byte[] data, int offset) {
		// The check tests the whole array length, not the bytes remaining after offset.
		if(data == null || data.length < LEN_HEAD) {
			reset();
			return;
		}
		
		int pos = offset;
		cmd = Packet.byteArrayToShort_Little(data, pos); pos += 2;
		percentage = Packet.byteArrayToShort_Little(data, pos); pos += 2;
		// Masked to read as 0-255 instead of a signed byte.
		result = data[pos++] & 0xFF;
		pos++; // reserved
		file_packet = Packet.byteArrayToShort_Little(data, pos); pos += 2;
	
		// file size and available size share the same 4-byte field
		file_size = Packet.byteArrayToInt_Little(data, pos);
		available_size = Packet.byteArrayToInt_Little(data, pos);
	}

	public int getCmd() {
		return cmd;
	}
	
	public int getPercentage(){
		return percentage;
	}
	
	public int getResult() {
		return result;
	}

	public int getFilePacket() {
		return file_packet;
	}

	public int getFileSize() {
		return file_size;
	}
	
	public int getAvailableSize(){
		return available_size;
	}
	
	public byte[] getByte() {
		return data;
	}
}
