package com.telvilix.enums.helix;

import android.text.TextUtils;

/**
 * Scales of the Z-Wave multilevel sensor reports. A scale's number is only defined within its
 * sensor type, so SensorType.getScale maps a type's scale numbers to these values. The JSON
 * string keys a scale in the sensor reports (for example "fahrenheit").
 */
public enum SensorScale
{
	CELSIUS("celsius"),
	FAHRENHEIT("fahrenheit"),
	PERCENTAGE("percentage"),
	DIMENSIONLESS("dimensionless"),
	LUX("lux"),
	WATT("watt"),
	BTU_PER_HOUR("btuPerHour"),
	ABSOLUTE_HUMIDITY("absoluteHumidity"),
	METERS_PER_SECOND("metersPerSecond"),
	MILES_PER_HOUR("milesPerHour"),
	DEGREES("degrees"),
	KILOPASCAL("kilopascal"),
	INCHES_OF_MERCURY("inchesOfMercury"),
	WATT_PER_SQUARE_METER("wattPerSquareMeter"),
	MILLIMETERS_PER_HOUR("millimetersPerHour"),
	INCHES_PER_HOUR("inchesPerHour"),
	METERS("meters"),
	CENTIMETERS("centimeters"),
	FEET("feet"),
	KILOGRAMS("kilograms"),
	POUNDS("pounds"),
	VOLT("volt"),
	MILLIVOLT("millivolt"),
	AMPERE("ampere"),
	MILLIAMPERE("milliampere"),
	PARTS_PER_MILLION("partsPerMillion"),
	CUBIC_METERS_PER_HOUR("cubicMetersPerHour"),
	CUBIC_FEET_PER_MINUTE("cubicFeetPerMinute"),
	LITERS("liters"),
	CUBIC_METERS("cubicMeters"),
	GALLONS("gallons"),
	DEGREES_NORTH_POLE("degreesNorthPole"),
	DEGREES_SOUTH_POLE("degreesSouthPole"),
	REVOLUTIONS_PER_MINUTE("revolutionsPerMinute"),
	HERTZ("hertz"),
	KILOHERTZ("kilohertz"),
	MERCALLI("mercalli"),
	EUROPEAN_MACROSEISMIC("europeanMacroseismic"),
	LIEDU("liedu"),
	SHINDO("shindo"),
	LOCAL_MAGNITUDE("localMagnitude"),
	MOMENT_MAGNITUDE("momentMagnitude"),
	SURFACE_WAVE_MAGNITUDE("surfaceWaveMagnitude"),
	BODY_WAVE_MAGNITUDE("bodyWaveMagnitude"),
	UV_INDEX("uvIndex"),
	OHM_METER("ohmMeter"),
	SIEMENS_PER_METER("siemensPerMeter"),
	DECIBEL("decibel"),
	A_WEIGHTED_DECIBEL("aWeightedDecibel"),
	VOLUME_WATER_CONTENT("volumeWaterContent"),
	IMPEDANCE("impedance"),
	WATER_ACTIVITY("waterActivity"),
	SECONDS("seconds"),
	MOLE_PER_CUBIC_METER("molePerCubicMeter"),
	MICROGRAM_PER_CUBIC_METER("microgramPerCubicMeter"),
	BECQUEREL_PER_CUBIC_METER("becquerelPerCubicMeter"),
	PICOCURIES_PER_LITER("picocuriesPerLiter"),
	ACIDITY("acidity"),
	BEATS_PER_MINUTE("beatsPerMinute"),
	SYSTOLIC("systolic"),
	DIASTOLIC("diastolic"),
	JOULE("joule"),
	BMI_INDEX("bmiIndex"),
	METERS_PER_SQUARE_SECOND("metersPerSquareSecond"),
	LITERS_PER_HOUR("litersPerHour"),
	RSSI("rssi"),
	DBM("dbm"),
	BREATHS_PER_MINUTE("breathsPerMinute");

	private final String mJsonString;

	SensorScale(String jsonString)
	{
		mJsonString = jsonString;
	}

	public String getJsonString()
	{
		return mJsonString;
	}

	/**
	 * Gets the scale with the given JSON name, or null for a null, empty or unknown name.
	 */
	public static SensorScale getFromValue(String value)
	{
		if (TextUtils.isEmpty(value)) return null;
		for (SensorScale scale : values())
		{
			if (scale.mJsonString.equals(value))
			{
				return scale;
			}
		}

		return null;
	}
}
