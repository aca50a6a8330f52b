/*
 * Holds audio settings for an output and an input channel read from a reply buffer. It can also
 * build a 16-byte request that sets only the output volume, which travels on the wire as the
 * volume plus one.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLDoorbellSpeakerVolume
{
	public static final int LEN_HEAD = 16;

	public static final int SET_AUDIO_SETTING_REQ = 0xc6;
	public static final int SET_AUDIO_SETTING_RESP = 0xc7;
	public static final int GET_AUDIO_SETTING_REQ = 0xc8;
	public static final int GET_AUDIO_SETTING_RESP = 0xc9;

	private byte out_CODECID = 0;
	private byte out_SAMPLERATE = 0;
	private byte out_DATABITS = 0;
	private byte out_CHANNEL = 0;
	private int out_VOLUME = 0;
	private byte out_ECC = 0;

	// in audio
	private byte in_CODECID = 0;
	private byte in_SAMPLERATE = 0;
	private byte in_DATABITS = 0;
	private byte in_CHANNEL = 0;
	private byte in_VOLUME = 0;
	private byte in_ECC = 0;

	public Ex_IOCTRLDoorbellSpeakerVolume()
	{
		reset();
	}

	public Ex_IOCTRLDoorbellSpeakerVolume(byte[] data)
	{
		getData(data);
	}

	private void reset()
	{
		// out audio
		out_CODECID = 0;
		out_SAMPLERATE = 0;
		out_DATABITS = 0;
		out_CHANNEL = 0;
		out_VOLUME = 0;
		out_ECC = 0;

		// in audio
		in_CODECID = 0;
		in_SAMPLERATE = 0;
		in_DATABITS = 0;
		in_CHANNEL = 0;
		in_VOLUME = 0;
		in_ECC = 0;

	}

	/**
	 * Output fields come from bytes 0..5 and input fields from bytes 9..14, so the buffer needs at
	 * least 15 bytes; bytes 6..8 are skipped.
	 */
	public void getData(byte[] data)
	{
		// out audio
		out_CODECID = data[0];
		out_SAMPLERATE = data[1];
		out_DATABITS = data[2];
		out_CHANNEL = data[3];
		out_VOLUME = data[4];
		out_ECC = data[5];

		// in audio
		in_CODECID = data[9];
		in_SAMPLERATE = data[10];
		in_DATABITS = data[11];
		in_CHANNEL = data[12];
		in_VOLUME = data[13];
		in_ECC = data[14];
	}

	public int getOutVolume()
	{
		int volume = 0 ;

		// Undoes the +1 encoding, so a stored 4 returns 3. A stored 0, or a raw byte above 127
		// that reads as negative, returns 0.
		if (out_VOLUME > 0) {
			volume = out_VOLUME - 1;
		}
		return	volume;
	}

	public byte[] setOutVolume(int outVolume)
	{
		byte[] senddata = new byte[16];
		Arrays.fill(senddata, (byte) 0);

		// Every other byte stays zero; setOutVolume(3) writes 4 at index 4.
		senddata[4] = (byte) (outVolume + 1);
		return	senddata;
	}
}
