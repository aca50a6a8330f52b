/*
 * Lists event categories, each tied to a lowercase name that toString returns in place of the
 * constant name, so ZWAVE prints as zwave.
 */
package com.telvilix.enums;

public enum EventType
{
	/** Camera. */
	CAMERAS("cameras"),
	/** Device. */
	DEVICE("device"),
	/** Doorbells. */
	DOORBELLS("doorbells"),
	/** Scene. */
	SCENE("scene"),
	/** Security. */
	SECURITY("security"),
	/** Zone. */
	ZONE("zone"),
    /** Z-Wave. */
    ZWAVE("zwave");

	private final String mName;

	EventType(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
