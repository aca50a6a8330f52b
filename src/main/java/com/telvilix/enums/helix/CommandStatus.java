package com.telvilix.enums.helix;

/**
 * Status byte of a Z-Wave response from a Helix on the LAN (the third byte of the frame). The four
 * DATA statuses carry a report; the MULTICHANNEL ones put an endpoint byte before the node id.
 */
public enum CommandStatus implements Mapable
{
	COMPLETE(0x00, "complete"),
	IN_PROGRESS(0x01, "inProgress"),
	IN_PROGRESS_S2_LEARN(0x02, "inProgressS2Learn"),
	IN_PROGRESS_S0_WARNING(0x03, "inProgressS0Warning"),
	IN_PROGRESS_S2_DSK(0x04, "inProgressS2Dsk"),
	WAITING(0x05, "waiting"),
	WAITING_S2_DSK(0x06, "waitingS2Dsk"),
	ERROR(0x07, "error"),
	FAILED(0x08, "failed"),
	DATA(0x10, "data"),
	DATA_UNSOLICITED(0x11, "dataUnsolicited"),
	DATA_MULTICHANNEL(0x12, "dataMultichannel"),
	DATA_MULTICHANNEL_UNSOLICITED(0x13, "dataMultichannelUnsolicited");

	private final int mByteCode;
	private final String mJsonString;

	CommandStatus(int byteCode, String jsonString)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
	}

	@Override
	public int getByteCode()
	{
		return mByteCode;
	}

	@Override
	public String getJsonString()
	{
		return mJsonString;
	}

	/**
	 * Gets the status for a status byte, or null when the byte is not a known status.
	 */
	public static CommandStatus getFromValue(byte value)
	{
		for (CommandStatus status : values())
		{
			if (status.mByteCode == (value & 0xFF))
			{
				return status;
			}
		}

		return null;
	}
}
