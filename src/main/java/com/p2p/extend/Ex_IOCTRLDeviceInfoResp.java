/*
 * Decodes a device-information reply into model, vendor, firmware and API versions, storage sizes,
 * SD card status and an upgrade flag, and exposes them through getters. setData moves a cursor
 * through fixed-width fields and reads multi-byte integers little-endian. A buffer of exactly 56
 * bytes ends with the server firmware version, while one of exactly 88 bytes also carries
 * live-stream and intercom user counts and an MCU version string. The static helpers treat the
 * last of the four firmware bytes as the leading version part.
 */
package com.p2p.extend;

import android.util.Log;

import java.util.Arrays;

public class Ex_IOCTRLDeviceInfoResp
{
	private static final String TAG = Ex_IOCTRLDeviceInfoResp.class.getSimpleName();

	/**
	 * Base layout from offset: 16 model, 16 vendor, 4 firmware, 4 API version, 4 total, 4 free, 1
	 * SD status, 1 upgrade flag, 4 server firmware version, then two unused bytes.
	 */
	public static final int LEN_HEAD = 56;
	public static final int MCU_LEN_HEAD = 88;

	public static final int SDCARD_STATUS_NORMAL = 0x00;
	public static final int SDCARD_STATUS_BUSY = 0x20;
	public static final int SDCARD_STATUS_SLOW = 0x40;
	public static final int SDCARD_STATUS_NOCARD = 0x30;
	public static final int SDCARD_STATUS_ERROR = 0xF0;

	private byte[] model = new byte[16];
	private byte[] vendor = new byte[16];
	protected byte[] fw_version = new byte[4];
	private int api_version = 0;
	
	protected long total = 0L;
	protected long free = 0L;
	private int sd_card_status  = 0;
	private  int need_upgrade= 0;	//0:不需要升级，1:需要升级
	private byte[] remote_version = new byte[4];
	
	private int videoStart = 0;
	private int speakerStart = 0;
	private byte[] mcu_version = new byte[16]; //mcu version

	public Ex_IOCTRLDeviceInfoResp()
	{
		reset();
	}

	public void setData(byte[] data, int offset)
	{
		if (data != null && data.length >= LEN_HEAD)
		{
			System.arraycopy(data, offset, model, 0, 16);
			offset += 16;

			System.arraycopy(data, offset, vendor, 0, 16);
			offset += 16;

			System.arraycopy(data, offset, fw_version, 0, 4);
			offset += 4;

			// Little-endian: the byte at offset holds the lowest 8 bits, so bytes 02 01 00 00 give
			// 0x0102 = 258.
			api_version = (data[offset + 3] & 0xff) << 24 |
					(data[offset + 2] & 0xff) << 16 |
					(data[offset + 1] & 0xff) << 8 |
					(data[offset] & 0xff);

			offset += 4;

			total = (data[offset + 3] & 0xff) << 24 |
					(data[offset + 2] & 0xff) << 16 |
					(data[offset + 1] & 0xff) << 8 |
					(data[offset] & 0xff);

			offset += 4;

			free = (data[offset + 3] & 0xff) << 24 |
					(data[offset + 2] & 0xff) << 16 |
					(data[offset + 1] & 0xff) << 8 |
					(data[offset] & 0xff);

			offset += 4;
			sd_card_status = data[offset] & 0xff;
			offset ++;
			need_upgrade = data[offset] & 0xff;
			
			// Only the buffer length picks the tail. Any length of at least 56 other than exactly
			// 56 or 88 stops after the upgrade flag and leaves the later fields unchanged.
			if(data.length == LEN_HEAD)
			{
				offset ++;
				System.arraycopy(data, offset, remote_version, 0, 4);
			}
			else if(data.length == MCU_LEN_HEAD)
			{
				offset ++;
				// In the 88-byte layout the two user counts sit at 50 and 51, the server version
				// at 52..55 and the MCU version at 56..71.
				videoStart = data[offset] & 0xff;
				offset ++;
				speakerStart = data[offset] & 0xff;
				offset ++;
				System.arraycopy(data, offset, remote_version, 0, 4);
				offset = offset + 4;
				System.arraycopy(data, offset, mcu_version, 0, 16);
			}
		}
		else
		{
			reset();
		}
	}

	protected void reset()
	{
		Arrays.fill(model, (byte) 0);
		Arrays.fill(vendor, (byte) 0);
		Arrays.fill(fw_version, (byte) 0);
		api_version = 0;
		total = 0;
		free = 0;
	}

	public String getModel()
	{
		return Packet.byteArrayToString(model, 0, model.length);
	}

	public String getVendor()
	{
		return Packet.byteArrayToString(vendor, 0, vendor.length);
	}

	public String getMcuVersion()
	{
		return Packet.byteArrayToString(mcu_version, 0, mcu_version.length);
	}

	public String getFWVersion()
	{
		return getFwVersionString(this.fw_version);
	}

	public FWVersion getFWVersionObj()
	{
		return FWVersion.create(true, this.fw_version);
	}

	public boolean isNewFirmware()
	{
		return isFirmwareNew(this.fw_version);
	}

	public boolean isSupportMultiHD()
	{
		return isFirmwareSupportMultiHD(this.fw_version);
	}

	public int getAPIVersion()
	{
		return api_version;
	}

	public long getTotal()
	{
		return total;
	}

	public long getFree()
	{
		return free;
	}

	/**
	 * total is taken as megabytes and multiplied by 1,000,000 before formatting, so 2048 is passed
	 * on as 2,048,000,000. Zero or a negative value returns the literal "0 MB".
	 */
	public String getTotalInMB()
	{
		return total > 0? Packet.humanReadableByteCount(total * 1000000L, true) : "0 MB";
	}

	public String getFreeInMB()
	{
		return free > 0? Packet.humanReadableByteCount(free * 1000000L, true) : "0 MB";
	}

	public int getSdCardStatus()
	{
		return sd_card_status;
	}
	//是否需要升级
	@Deprecated
	public boolean firmwareNeedUpgrade()
	{
		return need_upgrade == 1;
	}	
	//是否需要升级
	public boolean isFirmwareNeedUpgrade()
	{
		// Only a stored value of exactly 1 means an upgrade is needed; any other byte reads as
		// false.
		return need_upgrade == 1;
	}
	public String getServerFwVersion()
	{
		return getFwVersionString(remote_version);
	}
	
	public int getLiveStreamUsers()
	{
		return videoStart;
	}
	
	public int getIntercomUsers()
	{
		return speakerStart;
	}
	
	public static String getFwVersionString(byte[] fwVersion)
	{
		StringBuilder builder = new StringBuilder();

		for (int i = fwVersion.length-1; i >= 0; --i)
		{
			int num = fwVersion[i] & 0xFF;

			if (i >= 1)
			{
				builder.append(num).append(".");
			}
			else
			{
				builder.append(num);
			}
		}

		return builder.toString();
	}

	public static boolean isFirmwareNew(byte[] fwVersion)
	{
		int firmwareInt = 0;

		if (fwVersion.length >= 1)
		{
			firmwareInt = fwVersion[fwVersion.length-1] & 255;
			Log.v(TAG, "firmware version first bit=" + String.valueOf(firmwareInt));
		}

		return firmwareInt >= 1;
	}

	/**
	 * Weights the parts by position, last byte times 1000 down to first byte times 1, so {7, 3, 0,
	 * 1} gives 1000 + 0 + 30 + 7 = 1037, the lowest value accepted. An array of any other length
	 * scores 0 and returns false.
	 */
	public static boolean isFirmwareSupportMultiHD(byte[] fwVersion)
	{
		int fwVersionInt = 0;

		if (fwVersion.length == 4)
		{
			fwVersionInt = (fwVersion[3] & 0xFF) * 1000;
			fwVersionInt += (fwVersion[2] & 0xFF) * 100;
			fwVersionInt += (fwVersion[1] & 0xFF) * 10;
			fwVersionInt += (fwVersion[0] & 0xFF);

			Log.v(TAG, "firmware version first bit=" + String.valueOf(fwVersionInt));
		}

		return !(fwVersionInt < 1037);
	}

	/**
	 * SDCARD_STATUS_NOCARD has no case of its own, so 0x30 and every unlisted status value fall to
	 * the default and report no card.
	 */
	public String getSdCardString()
	{
		switch (sd_card_status)
		{
			case SDCARD_STATUS_NORMAL:
				return "SDCARD_STATUS_NORMAL";
			case SDCARD_STATUS_BUSY:
				return "SDCARD_STATUS_BUSY";
			case SDCARD_STATUS_SLOW:
				return "SDCARD_STATUS_SLOW";
			case SDCARD_STATUS_ERROR:
				return "SDCARD_STATUS_ERROR";
			default:
				return "SDCARD_STATUS_NOCARD";
		}
	}
}
