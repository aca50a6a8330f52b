/*
 * Maps Z-Wave specific device classes, keyed by the generic/specific pair, to the camel case names
 * stored for nodes. getFromValue resolves a combined key to a constant, returning NOT_USED at once
 * for any key whose specific byte is 0 and otherwise scanning for an exact match. getByteCode
 * gives back the same 16-bit key, not a single byte.
 */
package com.telvilix.enums.helix;

/**
 * Z-Wave specific device classes, numbered as in the Z-Wave specification. A specific class only
 * has a meaning under its generic class, so the byte code is the pair as one 16-bit key: generic
 * class in the high byte, specific class in the low byte (0x4003 is a secure keypad door lock).
 * Specific class 0 means "not used" under every generic class. The JSON string is the camel case
 * name stored as a node's specific_type.
 */
public enum SpecificType implements Mapable
{
	/**
	 * Its key 0x0000 is just what getByteCode reports: getFromValue returns this constant for
	 * every key with a zero low byte, such as 0x4000, without looking at the generic class.
	 */
	NOT_USED(0x0000, "notUsed"),
	PORTABLE_REMOTE_CONTROLLER(0x0101, "portableRemoteController"),
	PORTABLE_SCENE_CONTROLLER(0x0102, "portableSceneController"),
	PORTABLE_INSTALLER_TOOL(0x0103, "portableInstallerTool"),
	REMOTE_CONTROL_AV(0x0104, "remoteControlAv"),
	REMOTE_CONTROL_SIMPLE(0x0106, "remoteControlSimple"),
	PC_CONTROLLER(0x0201, "pcController"),
	SCENE_CONTROLLER(0x0202, "sceneController"),
	STATIC_INSTALLER_TOOL(0x0203, "staticInstallerTool"),
	SET_TOP_BOX(0x0204, "setTopBox"),
	SUB_SYSTEM_CONTROLLER(0x0205, "subSystemController"),
	TV(0x0206, "tv"),
	GATEWAY(0x0207, "gateway"),
	SOUND_SWITCH(0x0301, "soundSwitch"),
	SATELLITE_RECEIVER(0x0304, "satelliteReceiver"),
	SATELLITE_RECEIVER_V2(0x0311, "satelliteReceiverV2"),
	DOORBELL(0x0312, "doorbell"),
	SIMPLE_DISPLAY(0x0401, "simpleDisplay"),
	SECURE_EXTENDER(0x0501, "secureExtender"),
	GENERAL_APPLIANCE(0x0601, "generalAppliance"),
	KITCHEN_APPLIANCE(0x0602, "kitchenAppliance"),
	LAUNDRY_APPLIANCE(0x0603, "laundryAppliance"),
	NOTIFICATION_SENSOR(0x0701, "notificationSensor"),
	THERMOSTAT_HEATING(0x0801, "thermostatHeating"),
	THERMOSTAT_GENERAL(0x0802, "thermostatGeneral"),
	SETBACK_SCHEDULE_THERMOSTAT(0x0803, "setbackScheduleThermostat"),
	SETPOINT_THERMOSTAT(0x0804, "setpointThermostat"),
	SETBACK_THERMOSTAT(0x0805, "setbackThermostat"),
	THERMOSTAT_GENERAL_V2(0x0806, "thermostatGeneralV2"),
	SIMPLE_WINDOW_COVERING(0x0901, "simpleWindowCovering"),
	REPEATER_SLAVE(0x0F01, "repeaterSlave"),
	VIRTUAL_NODE(0x0F02, "virtualNode"),
	/**
	 * The same specific byte means different classes under different generics: 0x1001 is
	 * POWER_SWITCH_BINARY while 0x1101 is POWER_SWITCH_MULTILEVEL.
	 */
	POWER_SWITCH_BINARY(0x1001, "powerSwitchBinary"),
	COLOR_TUNABLE_BINARY(0x1002, "colorTunableBinary"),
	SCENE_SWITCH_BINARY(0x1003, "sceneSwitchBinary"),
	POWER_STRIP(0x1004, "powerStrip"),
	SIREN(0x1005, "siren"),
	VALVE_OPEN_CLOSE(0x1006, "valveOpenClose"),
	IRRIGATION_CONTROLLER(0x1007, "irrigationController"),
	POWER_SWITCH_MULTILEVEL(0x1101, "powerSwitchMultilevel"),
	COLOR_TUNABLE_MULTILEVEL(0x1102, "colorTunableMultilevel"),
	MOTOR_MULTIPOSITION(0x1103, "motorMultiposition"),
	SCENE_SWITCH_MULTILEVEL(0x1104, "sceneSwitchMultilevel"),
	CLASS_A_MOTOR_CONTROL(0x1105, "classAMotorControl"),
	CLASS_B_MOTOR_CONTROL(0x1106, "classBMotorControl"),
	CLASS_C_MOTOR_CONTROL(0x1107, "classCMotorControl"),
	FAN_SWITCH(0x1108, "fanSwitch"),
	SWITCH_REMOTE_BINARY(0x1201, "switchRemoteBinary"),
	SWITCH_REMOTE_MULTILEVEL(0x1202, "switchRemoteMultilevel"),
	SWITCH_REMOTE_TOGGLE_BINARY(0x1203, "switchRemoteToggleBinary"),
	SWITCH_REMOTE_TOGGLE_MULTILEVEL(0x1204, "switchRemoteToggleMultilevel"),
	SWITCH_TOGGLE_BINARY(0x1301, "switchToggleBinary"),
	SWITCH_TOGGLE_MULTILEVEL(0x1302, "switchToggleMultilevel"),
	ZIP_TUN_NODE(0x1501, "zipTunNode"),
	ZIP_ADV_NODE(0x1502, "zipAdvNode"),
	RESIDENTIAL_HRV(0x1601, "residentialHrv"),
	ZONED_SECURITY_PANEL(0x1701, "zonedSecurityPanel"),
	BASIC_WALL_CONTROLLER(0x1801, "basicWallController"),
	ROUTING_SENSOR_BINARY(0x2001, "routingSensorBinary"),
	ROUTING_SENSOR_MULTILEVEL(0x2101, "routingSensorMultilevel"),
	CHIMNEY_FAN(0x2102, "chimneyFan"),
	SIMPLE_METER(0x3101, "simpleMeter"),
	ADV_ENERGY_CONTROL(0x3102, "advEnergyControl"),
	WHOLE_HOME_METER_SIMPLE(0x3103, "wholeHomeMeterSimple"),
	/**
	 * The door lock classes share generic class 0x40 and run from 0x4001 to 0x400B with no gaps.
	 */
	DOOR_LOCK(0x4001, "doorLock"),
	ADVANCED_DOOR_LOCK(0x4002, "advancedDoorLock"),
	SECURE_KEYPAD_DOOR_LOCK(0x4003, "secureKeypadDoorLock"),
	SECURE_KEYPAD_DOOR_LOCK_DEADBOLT(0x4004, "secureKeypadDoorLockDeadbolt"),
	SECURE_DOOR(0x4005, "secureDoor"),
	SECURE_GATE(0x4006, "secureGate"),
	SECURE_BARRIER_ADDON(0x4007, "secureBarrierAddon"),
	SECURE_BARRIER_OPEN_ONLY(0x4008, "secureBarrierOpenOnly"),
	SECURE_BARRIER_CLOSE_ONLY(0x4009, "secureBarrierCloseOnly"),
	SECURE_LOCKBOX(0x400A, "secureLockbox"),
	SECURE_KEYPAD(0x400B, "secureKeypad"),
	ENERGY_PRODUCTION(0x5001, "energyProduction"),
	BASIC_ROUTING_ALARM_SENSOR(0xA101, "basicRoutingAlarmSensor"),
	ROUTING_ALARM_SENSOR(0xA102, "routingAlarmSensor"),
	BASIC_ZENSOR_NET_ALARM_SENSOR(0xA103, "basicZensorNetAlarmSensor"),
	ZENSOR_NET_ALARM_SENSOR(0xA104, "zensorNetAlarmSensor"),
	ADV_ZENSOR_NET_ALARM_SENSOR(0xA105, "advZensorNetAlarmSensor"),
	BASIC_ROUTING_SMOKE_SENSOR(0xA106, "basicRoutingSmokeSensor"),
	ROUTING_SMOKE_SENSOR(0xA107, "routingSmokeSensor"),
	BASIC_ZENSOR_NET_SMOKE_SENSOR(0xA108, "basicZensorNetSmokeSensor"),
	ZENSOR_NET_SMOKE_SENSOR(0xA109, "zensorNetSmokeSensor"),
	ADV_ZENSOR_NET_SMOKE_SENSOR(0xA10A, "advZensorNetSmokeSensor"),
	ALARM_SENSOR(0xA10B, "alarmSensor");

	/**
	 * Holds the combined 16-bit key; the generic class is code >> 8 and the specific class is code
	 * & 0xFF.
	 */
	private final int mByteCode;
	private final String mJsonString;

	SpecificType(int byteCode, String jsonString)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
	}

	/**
	 * Returns the whole key, which is above 0xFF for every constant except NOT_USED and so does
	 * not fit in a single byte.
	 */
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
	 * Gets the specific class for a key of generic class (high byte) and specific class (low
	 * byte). A low byte of 0 gives NOT_USED; an unknown pair gives null.
	 */
	public static SpecificType getFromValue(int key)
	{
		// Checked before the scan so that a zero specific class under any generic, including a
		// generic with no other entry here, gives NOT_USED rather than null.
		if ((key & 0xFF) == 0)
		{
			return NOT_USED;
		}

		// Otherwise the whole int must equal a listed key: 0x4003 gives SECURE_KEYPAD_DOOR_LOCK,
		// 0x4010 gives null because no such pair is listed, and any set bit above the low 16 makes
		// the match fail.
		for (SpecificType type : values())
		{
			if (type.mByteCode == key)
			{
				return type;
			}
		}

		return null;
	}
}
