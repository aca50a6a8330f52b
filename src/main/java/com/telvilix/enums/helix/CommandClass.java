/*
 * Pairs each Z-Wave command class number with the camel case name that Mapable exposes. The number
 * identifies a class when a node reports its classes, and the name is what gets written to
 * command_data. The static getFromValue turns a reported number back into a constant by scanning
 * every constant in declaration order. Unlike BasicType and ErrorType, which fall back to UNKNOWN,
 * an unrecognised number here yields null, so callers must check for it.
 */
package com.telvilix.enums.helix;

/**
 * Z-Wave command classes, numbered as in the Z-Wave specification. The JSON string is the camel
 * case name stored in a node's command_data (for example "sensorMultilevel"). MARK is not a
 * command class: in a node's list it separates the supported classes from the controlled ones.
 */
public enum CommandClass implements Mapable
{
	/**
	 * BASIC at 0x20 is the lowest code, so any value below 0x20 finds no match and getFromValue
	 * returns null.
	 */
	BASIC(0x20, "basic"),
	CONTROLLER_REPLICATION(0x21, "controllerReplication"),
	APPLICATION_STATUS(0x22, "applicationStatus"),
	ZIP(0x23, "zip"),
	SECURITY_PANEL_MODE(0x24, "securityPanelMode"),
	SWITCH_BINARY(0x25, "switchBinary"),
	SWITCH_MULTILEVEL(0x26, "switchMultilevel"),
	SWITCH_ALL(0x27, "switchAll"),
	SWITCH_TOGGLE_BINARY(0x28, "switchToggleBinary"),
	SWITCH_TOGGLE_MULTILEVEL(0x29, "switchToggleMultilevel"),
	CHIMNEY_FAN(0x2A, "chimneyFan"),
	SCENE_ACTIVATION(0x2B, "sceneActivation"),
	SCENE_ACTUATOR_CONF(0x2C, "sceneActuatorConf"),
	SCENE_CONTROLLER_CONF(0x2D, "sceneControllerConf"),
	SECURITY_PANEL_ZONE(0x2E, "securityPanelZone"),
	SECURITY_PANEL_ZONE_SENSOR(0x2F, "securityPanelZoneSensor"),
	SENSOR_BINARY(0x30, "sensorBinary"),
	SENSOR_MULTILEVEL(0x31, "sensorMultilevel"),
	METER(0x32, "meter"),
	SWITCH_COLOR(0x33, "switchColor"),
	NETWORK_MANAGEMENT_INCLUSION(0x34, "networkManagementInclusion"),
	METER_PULSE(0x35, "meterPulse"),
	BASIC_TARIFF_INFO(0x36, "basicTariffInfo"),
	HRV_STATUS(0x37, "hrvStatus"),
	THERMOSTAT_HEATING(0x38, "thermostatHeating"),
	HRV_CONTROL(0x39, "hrvControl"),
	DCP_CONFIG(0x3A, "dcpConfig"),
	DCP_MONITOR(0x3B, "dcpMonitor"),
	METER_TBL_CONFIG(0x3C, "meterTblConfig"),
	METER_TBL_MONITOR(0x3D, "meterTblMonitor"),
	METER_TBL_PUSH(0x3E, "meterTblPush"),
	PREPAYMENT(0x3F, "prepayment"),
	THERMOSTAT_MODE(0x40, "thermostatMode"),
	PREPAYMENT_ENCAPSULATION(0x41, "prepaymentEncapsulation"),
	THERMOSTAT_OPERATING_STATE(0x42, "thermostatOperatingState"),
	THERMOSTAT_SETPOINT(0x43, "thermostatSetpoint"),
	THERMOSTAT_FAN_MODE(0x44, "thermostatFanMode"),
	THERMOSTAT_FAN_STATE(0x45, "thermostatFanState"),
	CLIMATE_CONTROL_SCHEDULE(0x46, "climateControlSchedule"),
	THERMOSTAT_SETBACK(0x47, "thermostatSetback"),
	RATE_TBL_CONFIG(0x48, "rateTblConfig"),
	RATE_TBL_MONITOR(0x49, "rateTblMonitor"),
	TARIFF_CONFIG(0x4A, "tariffConfig"),
	TARIFF_TBL_MONITOR(0x4B, "tariffTblMonitor"),
	DOOR_LOCK_LOGGING(0x4C, "doorLockLogging"),
	NETWORK_MANAGEMENT_BASIC(0x4D, "networkManagementBasic"),
	SCHEDULE_ENTRY_LOCK(0x4E, "scheduleEntryLock"),
	ZIP_6LOWPAN(0x4F, "zip6lowpan"),
	BASIC_WINDOW_COVERING(0x50, "basicWindowCovering"),
	MTP_WINDOW_COVERING(0x51, "mtpWindowCovering"),
	NETWORK_MANAGEMENT_PROXY(0x52, "networkManagementProxy"),
	SCHEDULE(0x53, "schedule"),
	NETWORK_MANAGEMENT_PRIMARY(0x54, "networkManagementPrimary"),
	TRANSPORT_SERVICE(0x55, "transportService"),
	CRC_16_ENCAP(0x56, "crc16Encap"),
	APPLICATION_CAPABILITY(0x57, "applicationCapability"),
	ZIP_ND(0x58, "zipNd"),
	ASSOCIATION_GRP_INFO(0x59, "associationGrpInfo"),
	DEVICE_RESET_LOCALLY(0x5A, "deviceResetLocally"),
	CENTRAL_SCENE(0x5B, "centralScene"),
	IP_ASSOCIATION(0x5C, "ipAssociation"),
	ANTITHEFT(0x5D, "antitheft"),
	ZWAVEPLUS_INFO(0x5E, "zwaveplusInfo"),
	ZIP_GATEWAY(0x5F, "zipGateway"),
	MULTI_CHANNEL(0x60, "multiChannel"),
	ZIP_PORTAL(0x61, "zipPortal"),
	DOOR_LOCK(0x62, "doorLock"),
	USER_CODE(0x63, "userCode"),
	HUMIDITY_CONTROL_SETPOINT(0x64, "humidityControlSetpoint"),
	/**
	 * The numbering skips 0x65 here; 0x79, 0x7F, 0x83 and 0x8D are also skipped further down.
	 * Looking up any of these codes falls through the loop and returns null.
	 */
	BARRIER_OPERATOR(0x66, "barrierOperator"),
	NETWORK_MANAGEMENT_INSTALLATION_MAINTENANCE(0x67, "networkManagementInstallationMaintenance"),
	ZIP_NAMING(0x68, "zipNaming"),
	MAILBOX(0x69, "mailbox"),
	WINDOW_COVERING(0x6A, "windowCovering"),
	IRRIGATION(0x6B, "irrigation"),
	SUPERVISION(0x6C, "supervision"),
	HUMIDITY_CONTROL_MODE(0x6D, "humidityControlMode"),
	HUMIDITY_CONTROL_OPERATING_STATE(0x6E, "humidityControlOperatingState"),
	ENTRY_CONTROL(0x6F, "entryControl"),
	CONFIGURATION(0x70, "configuration"),
	NOTIFICATION(0x71, "notification"),
	MANUFACTURER_SPECIFIC(0x72, "manufacturerSpecific"),
	POWERLEVEL(0x73, "powerlevel"),
	INCLUSION_CONTROLLER(0x74, "inclusionController"),
	PROTECTION(0x75, "protection"),
	LOCK(0x76, "lock"),
	NODE_NAMING(0x77, "nodeNaming"),
	NODE_PROVISIONING(0x78, "nodeProvisioning"),
	FIRMWARE_UPDATE_MD(0x7A, "firmwareUpdateMd"),
	GROUPING_NAME(0x7B, "groupingName"),
	REMOTE_ASSOCIATION_ACTIVATE(0x7C, "remoteAssociationActivate"),
	REMOTE_ASSOCIATION(0x7D, "remoteAssociation"),
	ANTITHEFT_UNLOCK(0x7E, "antitheftUnlock"),
	BATTERY(0x80, "battery"),
	CLOCK(0x81, "clock"),
	HAIL(0x82, "hail"),
	WAKE_UP(0x84, "wakeUp"),
	ASSOCIATION(0x85, "association"),
	VERSION(0x86, "version"),
	INDICATOR(0x87, "indicator"),
	PROPRIETARY(0x88, "proprietary"),
	LANGUAGE(0x89, "language"),
	TIME(0x8A, "time"),
	TIME_PARAMETERS(0x8B, "timeParameters"),
	GEOGRAPHIC_LOCATION(0x8C, "geographicLocation"),
	MULTI_CHANNEL_ASSOCIATION(0x8E, "multiChannelAssociation"),
	MULTI_CMD(0x8F, "multiCmd"),
	ENERGY_PRODUCTION(0x90, "energyProduction"),
	MANUFACTURER_PROPRIETARY(0x91, "manufacturerProprietary"),
	SCREEN_MD(0x92, "screenMd"),
	SCREEN_ATTRIBUTES(0x93, "screenAttributes"),
	SIMPLE_AV_CONTROL(0x94, "simpleAvControl"),
	AV_CONTENT_DIRECTORY_MD(0x95, "avContentDirectoryMd"),
	AV_RENDERER_STATUS(0x96, "avRendererStatus"),
	AV_CONTENT_SEARCH_MD(0x97, "avContentSearchMd"),
	SECURITY(0x98, "security"),
	AV_TAGGING_MD(0x99, "avTaggingMd"),
	IP_CONFIGURATION(0x9A, "ipConfiguration"),
	ASSOCIATION_COMMAND_CONFIGURATION(0x9B, "associationCommandConfiguration"),
	SENSOR_ALARM(0x9C, "sensorAlarm"),
	SILENCE_ALARM(0x9D, "silenceAlarm"),
	SENSOR_CONFIGURATION(0x9E, "sensorConfiguration"),
	SECURITY_2(0x9F, "security2"),
	/**
	 * MARK and NON_INTEROPERABLE are the two highest codes. Every value above 0xF0 therefore
	 * returns null, and MARK can be returned by getFromValue like any real class.
	 */
	MARK(0xEF, "mark"),
	NON_INTEROPERABLE(0xF0, "nonInteroperable");

	/**
	 * Every constant has a distinct code, so at most one constant can match a lookup.
	 */
	private final int mByteCode;
	private final String mJsonString;

	/**
	 * Both arguments are kept unchanged; the enum does no range check on the byte code.
	 */
	CommandClass(int byteCode, String jsonString)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
	}

	/**
	 * Returns the specification number, from 0x20 for BASIC up to 0xF0 for NON_INTEROPERABLE.
	 */
	@Override
	public int getByteCode()
	{
		return mByteCode;
	}

	/**
	 * Returns the camel case name, for example "sensorMultilevel" for SENSOR_MULTILEVEL, as stored
	 * in command_data.
	 */
	@Override
	public String getJsonString()
	{
		return mJsonString;
	}

	/**
	 * Gets the command class with the given number, or null when the number is not a known class.
	 */
	public static CommandClass getFromValue(short value)
	{
		// values() returns a new array on every call, so each lookup is a linear scan over all the
		// constants.
		for (CommandClass commandClass : values())
		{
			// The short is widened to int before comparing, with no 0xFF mask as CommandStatus
			// uses. Callers must pass the unsigned value: 0xEF passed as the sign-extended short
			// -17 is compared with 239, matches nothing, and gives null.
			if (commandClass.mByteCode == value)
			{
				return commandClass;
			}
		}

		// Reached for an unlisted number, for example 0x65 or 0x83, or for any value outside 0x20
		// to 0xF0.
		return null;
	}
}
