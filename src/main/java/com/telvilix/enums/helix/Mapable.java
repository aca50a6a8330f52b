package com.telvilix.enums.helix;

/**
 * A value that maps to the panel's wire formats: a byte code for the LAN protocol and a JSON
 * string for the cloud.
 */
public interface Mapable
{
	int getByteCode();

	String getJsonString();
}
