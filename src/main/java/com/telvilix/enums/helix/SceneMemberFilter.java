package com.telvilix.enums.helix;

/**
 * Capabilities that decide which scene members a picker offers, one for each capability flag of
 * the member adapters. NONE marks members that are always offered.
 */
public enum SceneMemberFilter
{
	NONE,
	AUDIO,
	BARRIER,
	BATTERY,
	DIMMER,
	FOB,
	HELIPAD,
	HELITOUCH,
	LOCK,
	PINGER,
	PINPAD,
	POSITION,
	SCENES,
	SECURITY,
	SENSOR,
	SOUND,
	SWITCH,
	TSTAT,
	VIDEO,
	VOICE,
	ZONE,
	ZONE_DWS,
	ZONE_MOTION,
	ZONE_TEMP,
	ZWAVE
}
