/*
 * Maps Z-Wave multilevel sensor types between their numeric code, their JSON name and the ordered
 * list of scales each type defines. The two getFromValue overloads resolve a type from a report's
 * type byte or from a JSON name; getScale then resolves a scale within that type, since the same
 * scale number means different units under different types. All fields are final and set once per
 * constant.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Z-Wave multilevel sensor types, numbered as in the Z-Wave specification, each with its scales in
 * scale-number order. The JSON string keys a sensor in the sensor reports (for example
 * "temperature" or "humidity").
 */
public enum SensorType implements Mapable
{
	/**
	 * Codes run from 0x01 to 0x40 in declaration order with no gaps, and no type has code 0, so a
	 * type byte of 0 finds nothing.
	 */
	TEMPERATURE(0x01, "temperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	GENERAL_PURPOSE(0x02, "generalPurpose", new SensorScale[] {SensorScale.PERCENTAGE, SensorScale.DIMENSIONLESS}),
	/**
	 * Scale numbers are per type: scale 1 is FAHRENHEIT for TEMPERATURE but LUX here, and
	 * PERCENTAGE sits at index 0 for several types.
	 */
	LUMINANCE(0x03, "luminance", new SensorScale[] {SensorScale.PERCENTAGE, SensorScale.LUX}),
	POWER(0x04, "power", new SensorScale[] {SensorScale.WATT, SensorScale.BTU_PER_HOUR}),
	HUMIDITY(0x05, "humidity", new SensorScale[] {SensorScale.PERCENTAGE, SensorScale.ABSOLUTE_HUMIDITY}),
	VELOCITY(0x06, "velocity", new SensorScale[] {SensorScale.METERS_PER_SECOND, SensorScale.MILES_PER_HOUR}),
	DIRECTION(0x07, "direction", new SensorScale[] {SensorScale.DEGREES}),
	ATMOSPHERIC_PRESSURE(0x08, "atmosphericPressure", new SensorScale[] {SensorScale.KILOPASCAL, SensorScale.INCHES_OF_MERCURY}),
	BAROMETRIC_PRESSURE(0x09, "barometricPressure", new SensorScale[] {SensorScale.KILOPASCAL, SensorScale.INCHES_OF_MERCURY}),
	SOLAR_RADIATION(0x0A, "solarRadiation", new SensorScale[] {SensorScale.WATT_PER_SQUARE_METER}),
	DEW_POINT(0x0B, "dewPoint", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	RAIN_RATE(0x0C, "rainRate", new SensorScale[] {SensorScale.MILLIMETERS_PER_HOUR, SensorScale.INCHES_PER_HOUR}),
	TIDE_LEVEL(0x0D, "tideLevel", new SensorScale[] {SensorScale.METERS, SensorScale.FEET}),
	WEIGHT(0x0E, "weight", new SensorScale[] {SensorScale.KILOGRAMS, SensorScale.POUNDS}),
	VOLTAGE(0x0F, "voltage", new SensorScale[] {SensorScale.VOLT, SensorScale.MILLIVOLT}),
	CURRENT(0x10, "current", new SensorScale[] {SensorScale.AMPERE, SensorScale.MILLIAMPERE}),
	CO2_LEVEL(0x11, "co2Level", new SensorScale[] {SensorScale.PARTS_PER_MILLION}),
	AIR_FLOW(0x12, "airFlow", new SensorScale[] {SensorScale.CUBIC_METERS_PER_HOUR, SensorScale.CUBIC_FEET_PER_MINUTE}),
	/**
	 * Only types with three or four scales, such as this one and DISTANCE, resolve scale number 2;
	 * for a two-scale type getScale gives null on it.
	 */
	TANK_CAPACITY(0x13, "tankCapacity", new SensorScale[] {SensorScale.LITERS, SensorScale.CUBIC_METERS, SensorScale.GALLONS}),
	DISTANCE(0x14, "distance", new SensorScale[] {SensorScale.METERS, SensorScale.CENTIMETERS, SensorScale.FEET}),
	ANGLE_POSITION(0x15, "anglePosition", new SensorScale[] {SensorScale.PERCENTAGE, SensorScale.DEGREES_NORTH_POLE, SensorScale.DEGREES_SOUTH_POLE}),
	ROTATION(0x16, "rotation", new SensorScale[] {SensorScale.REVOLUTIONS_PER_MINUTE, SensorScale.HERTZ}),
	WATER_TEMPERATURE(0x17, "waterTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	SOIL_TEMPERATURE(0x18, "soilTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	SEISMIC_INTENSITY(0x19, "seismicIntensity", new SensorScale[] {SensorScale.MERCALLI, SensorScale.EUROPEAN_MACROSEISMIC, SensorScale.LIEDU, SensorScale.SHINDO}),
	SEISMIC_MAGNITUDE(0x1A, "seismicMagnitude", new SensorScale[] {SensorScale.LOCAL_MAGNITUDE, SensorScale.MOMENT_MAGNITUDE, SensorScale.SURFACE_WAVE_MAGNITUDE, SensorScale.BODY_WAVE_MAGNITUDE}),
	ULTRAVIOLET(0x1B, "ultraviolet", new SensorScale[] {SensorScale.UV_INDEX}),
	ELECTRICAL_RESISTIVITY(0x1C, "electricalResistivity", new SensorScale[] {SensorScale.OHM_METER}),
	ELECTRICAL_CONDUCTIVITY(0x1D, "electricalConductivity", new SensorScale[] {SensorScale.SIEMENS_PER_METER}),
	LOUDNESS(0x1E, "loudness", new SensorScale[] {SensorScale.DECIBEL, SensorScale.A_WEIGHTED_DECIBEL}),
	MOISTURE(0x1F, "moisture", new SensorScale[] {SensorScale.PERCENTAGE, SensorScale.VOLUME_WATER_CONTENT, SensorScale.IMPEDANCE, SensorScale.WATER_ACTIVITY}),
	FREQUENCY(0x20, "frequency", new SensorScale[] {SensorScale.HERTZ, SensorScale.KILOHERTZ}),
	TIME(0x21, "time", new SensorScale[] {SensorScale.SECONDS}),
	TARGET_TEMPERATURE(0x22, "targetTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	PARTICULATE_MATTER_2_5(0x23, "particulateMatter25", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER, SensorScale.MICROGRAM_PER_CUBIC_METER}),
	FORMALDEHYDE_LEVEL(0x24, "formaldehydeLevel", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER}),
	RADON_CONCENTRATION(0x25, "radonConcentration", new SensorScale[] {SensorScale.BECQUEREL_PER_CUBIC_METER, SensorScale.PICOCURIES_PER_LITER}),
	METHANE_DENSITY(0x26, "methaneDensity", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER}),
	VOLATILE_ORGANIC_COMPOUND(0x27, "volatileOrganicCompound", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER, SensorScale.PARTS_PER_MILLION}),
	CO_LEVEL(0x28, "coLevel", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER, SensorScale.PARTS_PER_MILLION}),
	SOIL_HUMIDITY(0x29, "soilHumidity", new SensorScale[] {SensorScale.PERCENTAGE}),
	SOIL_REACTIVITY(0x2A, "soilReactivity", new SensorScale[] {SensorScale.ACIDITY}),
	SOIL_SALINITY(0x2B, "soilSalinity", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER}),
	HEART_RATE(0x2C, "heartRate", new SensorScale[] {SensorScale.BEATS_PER_MINUTE}),
	BLOOD_PRESSURE(0x2D, "bloodPressure", new SensorScale[] {SensorScale.SYSTOLIC, SensorScale.DIASTOLIC}),
	MUSCLE_MASS(0x2E, "muscleMass", new SensorScale[] {SensorScale.KILOGRAMS}),
	FAT_MASS(0x2F, "fatMass", new SensorScale[] {SensorScale.KILOGRAMS}),
	BONE_MASS(0x30, "boneMass", new SensorScale[] {SensorScale.KILOGRAMS}),
	TOTAL_BODY_WATER(0x31, "totalBodyWater", new SensorScale[] {SensorScale.KILOGRAMS}),
	BASAL_METABOLIC_RATE(0x32, "basalMetabolicRate", new SensorScale[] {SensorScale.JOULE}),
	BODY_MASS_INDEX(0x33, "bodyMassIndex", new SensorScale[] {SensorScale.BMI_INDEX}),
	ACCELERATION_X(0x34, "accelerationX", new SensorScale[] {SensorScale.METERS_PER_SQUARE_SECOND}),
	ACCELERATION_Y(0x35, "accelerationY", new SensorScale[] {SensorScale.METERS_PER_SQUARE_SECOND}),
	ACCELERATION_Z(0x36, "accelerationZ", new SensorScale[] {SensorScale.METERS_PER_SQUARE_SECOND}),
	SMOKE_DENSITY(0x37, "smokeDensity", new SensorScale[] {SensorScale.PERCENTAGE}),
	WATER_FLOW(0x38, "waterFlow", new SensorScale[] {SensorScale.LITERS_PER_HOUR}),
	WATER_PRESSURE(0x39, "waterPressure", new SensorScale[] {SensorScale.KILOPASCAL}),
	RF_SIGNAL_STRENGTH(0x3A, "rfSignalStrength", new SensorScale[] {SensorScale.RSSI, SensorScale.DBM}),
	PARTICULATE_MATTER_10(0x3B, "particulateMatter10", new SensorScale[] {SensorScale.MOLE_PER_CUBIC_METER, SensorScale.MICROGRAM_PER_CUBIC_METER}),
	RESPIRATORY_RATE(0x3C, "respiratoryRate", new SensorScale[] {SensorScale.BREATHS_PER_MINUTE}),
	RELATIVE_MODULATION_LEVEL(0x3D, "relativeModulationLevel", new SensorScale[] {SensorScale.PERCENTAGE}),
	BOILER_WATER_TEMPERATURE(0x3E, "boilerWaterTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	DOMESTIC_HOT_WATER_TEMPERATURE(0x3F, "domesticHotWaterTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT}),
	OUTSIDE_TEMPERATURE(0x40, "outsideTemperature", new SensorScale[] {SensorScale.CELSIUS, SensorScale.FAHRENHEIT});

	private final int mByteCode;
	private final String mJsonString;
	/**
	 * Indexed directly by scale number, so the order of each constant's array is the scale
	 * numbering and must not be rearranged.
	 */
	private final SensorScale[] mScales;

	SensorType(int byteCode, String jsonString, SensorScale[] scales)
	{
		mByteCode = byteCode;
		mJsonString = jsonString;
		// The array is assigned as given, so each constant keeps the array from its declaration;
		// getScale hands out single elements, never the array.
		mScales = scales;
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
	 * Gets this sensor's scale for a scale number, 0 to 3. The number may also be given as it
	 * stands in a report's precision/scale/size byte, in bits 3 and 4 (0x08, 0x10 or 0x18). A
	 * number the sensor type does not define gives null.
	 */
	public SensorScale getScale(int scale)
	{
		// Values 0 to 3 are taken as the scale number itself; larger values are read as a whole
		// precision/scale/size byte and only bits 3 and 4 are kept. For example 0x4A (precision 2,
		// scale 1, size 2) gives (0x4A & 0x18) >> 3 = 1, which is FAHRENHEIT for TEMPERATURE, and
		// 0x10 gives 2.
		int index = (scale > 0x03) ? ((scale & 0x18) >> 3) : scale;
		// A negative value skips the masking and fails the lower bound; an index past the type's
		// own scale count, such as 2 for TEMPERATURE, also gives null instead of an
		// ArrayIndexOutOfBoundsException.
		if ((index < 0) || (index >= mScales.length))
		{
			return null;
		}

		return mScales[index];
	}

	/**
	 * Gets the sensor type with the given number, or null when the number is not a known type.
	 */
	public static SensorType getFromValue(byte value)
	{
		// Linear scan over the 64 constants in declaration order; the first matching code is
		// returned.
		for (SensorType type : values())
		{
			// A Java byte is signed, so value & 0xFF turns it into 0 to 255 before comparing;
			// (byte) 0xC0 becomes 192 rather than -64, matches no code and gives null.
			if (type.mByteCode == (value & 0xFF))
			{
				return type;
			}
		}

		return null;
	}

	/**
	 * Gets the sensor type with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static SensorType getFromValue(String value)
	{
		// The name lookup is exact and case-sensitive, so "Temperature" gives null while
		// "temperature" gives TEMPERATURE.
		if (TextUtils.isEmpty(value)) return null;
		for (SensorType type : values())
		{
			if (type.mJsonString.equals(value))
			{
				return type;
			}
		}

		return null;
	}
}
