/*
 * Translates wireless zone device types between three forms: a numeric byte code, a JSON type name
 * stored in the zones content provider, and Android resources for labels, icons and detection
 * text. A lookup usually starts in determineByZoneIndex, which reads a zone's stored type name and
 * input index and passes both to getFromValue(String, int). There, some input indices turn the
 * stored type into a different constant. Callers then pass the same input index to
 * getIconResourceId, getDetectionStringResourceId or getDeviceDataString to choose what to
 * display. Each constant builds its own sorted list of InputIndex entries when it is constructed,
 * and later reads of that list are guarded by a per-constant lock.
 */
package com.telvilix.enums.helix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.util.Persistence;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public enum ZoneDeviceType implements Mapable, Displayable {
    /**
     * Each constant takes its byte code, its JSON type name and a label string resource, in that
     * order. Every byte code and JSON name here also appears as a case in the matching
     * getFromValue overload. Several constants share one label; for example DWS, Outdoor DWS and
     * Micro all use door_window.
     */
    DWS(0x00, "DWS", R.string.door_window),
    OUTDOOR_DWS(0x12, "Outdoor DWS", R.string.door_window),
    MICRO(0x01, "Micro", R.string.door_window),
    PIR(0x02, "PIR", R.string.motion),
    PENDANT_PANIC(0x03, "Pendant Panic", R.string.panic_button),
    TILT(0x04, "Tilt", R.string.tilt),
    MEMS_TILT(0x17, "MEMS Tilt", R.string.tilt),
    SMOKE(0x05, "Smoke", R.string.smoke),
    CO(0x06, "CO", R.string.co),
    GENERIC(0x07, "Generic", R.string.generic),
    GLASS_BREAK(0x09, "Glass Break", R.string.glassbreak),
    HEAT_SENSOR(0x14, "Heat Sensor", R.string.heat_sensor),
    HOME_DISASTER(0x0A, "Home Disaster", R.string.water),
    TEMPERATURE(0x0B, "Temperature", R.string.zone_temperature),
    FLOOD_SENSOR(0x0C, "Flood Sensor", R.string.water),
    INDOOR_PIR(0x11, "40 Indoor PIR", R.string.motion),
    OUTDOOR_PIR(0x0D, "Outdoor PIR", R.string.motion),
    OPTEX_360_PIR(0x0E, "Optex 360 PIR", R.string.motion),
    GLASS_BREAK_LP(0x15, "Glass Break LP", R.string.glassbreak),
    LL_DWS(0x16, "LongLife DWS", R.string.lldws),
    EI_CO(0x10, "Ei CO", R.string.co),
    EIGHT_ZONE(0x20, "8 Zone", R.string.eight_zone),
    REPEATER(0x21,"Repeater", R.string.repeater),
    KEYFOB(0x40, "Keyfob", R.string.keyfob),
    KEYFOB_5_BTN(0x42, "Keyfob - 5 Button", R.string.keyfob_5_btn),
    UNKNOWN(0xFF, "Unknown", R.string.unknown_type),
    ;

    /**
     * Per-constant lock that guards reads of mInputIndices; it is an instance field, so each enum
     * constant has its own lock.
     */
    private final Object mLock = new Object();
    private final int mByteCode;
    private final String mJsonString;
    private final int mStringResourceId;
    /**
     * Filled once by populateInputIndices during construction and then sorted so the default entry
     * comes first. It stays empty for byte codes that have no case there: 0x21, 0x40, 0x42 and
     * 0xFF.
     */
    private final ArrayList<InputIndex> mInputIndices = new ArrayList<>();

    /**
     * The network password is appended to the device-zones content URI as a path segment, so each
     * network's zones are looked up through a separate URI. Only the first row matching the zone
     * index is read. If no row matches or the cursor is null, deviceType stays null and inputIndex
     * stays 0, so the string overload of getFromValue returns UNKNOWN.
     */
    public static ZoneDeviceType determineByZoneIndex(Context context, String networkPassword, int index) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri contentUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, networkPassword);
        String[] projection = new String[]{
                "device_type",
                "input_index",
        };
        String selection = "zone_index = ?";
        String[] selectionArgs = new String[]{String.valueOf(index)};
        String deviceType = null;
        int inputIndex = 0;
        Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider's projection does not contain the
                // column, rather than returning -1.
                int deviceTypeColumnIndex = cursor.getColumnIndexOrThrow("device_type");
                deviceType = cursor.getString(deviceTypeColumnIndex);

                int inputIndexColumnIndex = cursor.getColumnIndexOrThrow("input_index");
                inputIndex = cursor.getInt(inputIndexColumnIndex);
            }
            // The cursor is closed only on the normal path. An exception thrown by the column
            // lookup above would skip this close.
            cursor.close();
        }
        return getFromValue(deviceType, inputIndex);
    }

    /**
     * Maps a raw byte code to a constant. For four codes the input index decides the result. 0x02
     * with input 0x80 gives DWS, 0x07 with input 0x100 gives PIR, 0x09 with input 0x10 or 0x20
     * gives DWS, and 0x0A or 0x0C with input 0x10 or 0x80 gives TEMPERATURE. Codes with no case,
     * such as 0x08 or 0x13, fall through to UNKNOWN.
     */
    public static ZoneDeviceType getFromValue(int value, int inputIndex) {
        switch(value) {
            case 0x00:
                return DWS;
            case 0x01:
                return MICRO;
            case 0x02:
                // 0x80 is the byte code of the PIR's "External Input" entry, so a zone on that
                // input is reported as DWS. For example, getFromValue(0x02, 0x80) returns DWS,
                // while getFromValue(0x02, 0x100) returns PIR.
                if(inputIndex == 0x80) {
                    return DWS;
                } else {
                    return PIR;
                }
            case 0x03:
                return PENDANT_PANIC;
            case 0x04:
                return TILT;
            case 0x05:
                return SMOKE;
            case 0x06:
                return CO;
            case 0x07:
                // 0x100 is the byte code of Generic's "Momentary Alarm" entry.
                if(inputIndex == 0x100) {
                    return PIR;
                } else {
                    return GENERIC;
                }
            case 0x09:
                // 0x10 and 0x20 are the byte codes of Glass Break's "External Input 1" and "Reed
                // Switch" entries.
                if(inputIndex == 0x10 || inputIndex == 0x20) {
                    return DWS;
                } else {
                    return GLASS_BREAK;
                }
            case 0x0A:
                // 0x10 and 0x80 are the byte codes of the "High Temperature" and "Low Temperature"
                // entries that Home Disaster and Flood Sensor share.
                if(inputIndex == 0x10 || inputIndex == 0x80) {
                    return TEMPERATURE;
                } else {
                    return HOME_DISASTER;
                }
            case 0x0B:
                return TEMPERATURE;
            case 0x0C:
                if(inputIndex == 0x10 || inputIndex == 0x80) {
                    return TEMPERATURE;
                } else {
                    return FLOOD_SENSOR;
                }
            case 0x0D:
                return OUTDOOR_PIR;
            case 0x0E:
                return OPTEX_360_PIR;
            case 0x10:
                return EI_CO;
            case 0x11:
                return INDOOR_PIR;
            case 0x12:
                return OUTDOOR_DWS;
            case 0x14:
                return HEAT_SENSOR;
            case 0x15:
                return GLASS_BREAK_LP;
            case 0x16:
                return LL_DWS;
            case 0x17:
                return MEMS_TILT;
            case 0x20:
                return EIGHT_ZONE;
            case 0x21:
                return REPEATER;
            case 0x40:
                return KEYFOB;
            case 0x42:
                return KEYFOB_5_BTN;
            case 0xFF:
            default:
                return UNKNOWN;
        }
    }

    /**
     * Matches the exact, case-sensitive JSON names used by the constants. An empty or null name
     * returns UNKNOWN before the switch runs, which also avoids a NullPointerException from
     * switching on a null String. In this overload only "PIR" (input 0x80) and "Glass Break"
     * (input 0x10 or 0x20) consult the input index; "Generic", "Home Disaster" and "Flood Sensor"
     * map directly to their own constants.
     */
    public static ZoneDeviceType getFromValue(String deviceType, int inputIndex) {
        if(TextUtils.isEmpty(deviceType)) {
            return UNKNOWN;
        }
        switch(deviceType) {
            case "Generic":
                return GENERIC;
            case "Micro":
                return MICRO;
            case "Pendant Panic":
                return PENDANT_PANIC;
            case "CO":
                return CO;
            case "Smoke":
                return SMOKE;
            case "Tilt":
                return TILT;
            case "MEMS Tilt":
                return MEMS_TILT;
            case "PIR":
                if(inputIndex == 0x80) {
                    return DWS;
                } else {
                    return PIR;
                }
            case "DWS":
                return DWS;
            case "Glass Break":
                if(inputIndex == 0x10 || inputIndex == 0x20) {
                    return DWS;
                } else {
                    return GLASS_BREAK;
                }
            case "Home Disaster":
                return HOME_DISASTER;
            case "Temperature":
                return TEMPERATURE;
            case "Flood Sensor":
                return FLOOD_SENSOR;
            case "Repeater":
                return REPEATER;
            case "Outdoor DWS":
                return OUTDOOR_DWS;
            case "40 Indoor PIR":
                return INDOOR_PIR;
            case "Ei CO":
                return EI_CO;
            case "Outdoor PIR":
                return OUTDOOR_PIR;
            case "Optex 360 PIR":
                return OPTEX_360_PIR;
            case "Glass Break LP":
                return GLASS_BREAK_LP;
            case "LongLife DWS":
                return LL_DWS;
            case "Heat Sensor":
                return HEAT_SENSOR;
            case "8 Zone":
                return EIGHT_ZONE;
            case "Keyfob":
                return KEYFOB;
            case "Keyfob - 5 Button":
                return KEYFOB_5_BTN;
            case "Unknown":
            default:
                return UNKNOWN;
        }
    }

    /**
     * Field initializers run before this body, so mLock and mInputIndices already exist when
     * populateInputIndices is called. Each constant's list is therefore complete before the enum
     * class finishes initializing.
     */
    ZoneDeviceType(int byteCode, String jsonString, int stringResourceId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
        synchronized(mLock) {
            populateInputIndices(byteCode);
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }

    /**
     * Returns the entry marked as default. Every populated list in populateInputIndices has
     * exactly one such entry. The method returns null for REPEATER, KEYFOB, KEYFOB_5_BTN and
     * UNKNOWN, whose lists are empty.
     */
    public InputIndex getDefaultInputIndex() {
        synchronized(mLock) {
            for (InputIndex inputIndex : mInputIndices) {
                if (inputIndex.isDefault()) {
                    return inputIndex;
                }
            }
        }
        return null;
    }

    /**
     * Within any single type's list the byte codes are distinct, so at most one entry can match.
     * The method returns null when the type has no input with that code, for example DWS with
     * 0x100.
     */
    public InputIndex getInputIndexByByteCode(int byteCode) {
        synchronized(mLock) {
            for (InputIndex inputIndex : mInputIndices) {
                if (inputIndex.getByteCode() == byteCode) {
                    return inputIndex;
                }
            }
        }
        return null;
    }

    /**
     * Returns the constant's own list, not a copy, already sorted with the default entry first.
     * The lock covers only handing out the reference, not any later iteration by the caller.
     */
    public ArrayList<InputIndex> getInputIndices() {
        synchronized(mLock) {
            return mInputIndices;
        }
    }

    /**
     * Returns true only for the door/window, micro, tilt and motion families. A null argument
     * throws NullPointerException from the enum switch.
     */
    public static boolean alwaysShowNotifications(ZoneDeviceType deviceType) {
        switch(deviceType) {
            case DWS:
            case LL_DWS:
            case OUTDOOR_DWS:
            case MICRO:
            case PIR:
            case TILT:
            case MEMS_TILT:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                return true;
            default:
                return false;
        }
    }

    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex, boolean isTripped) {
        return getIconResourceId(deviceType, inputIndex, isTripped, false);
    }

    /**
     * Starts from door_closed, so types with no case here, namely KEYFOB, KEYFOB_5_BTN and
     * UNKNOWN, get the closed-door icon. SMOKE, HEAT_SENSOR, REPEATER, PENDANT_PANIC, CO and EI_CO
     * ignore isTripped and always get a single fixed icon.
     */
    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex, boolean isTripped, boolean isAltTemp) {
        int resIdToUse = R.drawable.door_closed;
        switch(deviceType) {
            case MICRO:
                if(isTripped) {
                    resIdToUse = R.drawable.door_open;
                } else {
                    resIdToUse = R.drawable.door_closed;
                }
                break;
            case TILT:
            case MEMS_TILT:
                if(isTripped) {
                    resIdToUse = R.drawable.tilted;
                } else {
                    resIdToUse = R.drawable.not_tilted;
                }
                break;
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                if(isTripped) {
                    resIdToUse = R.drawable.motion;
                } else {
                    resIdToUse = R.drawable.no_motion;
                }
                break;
            case DWS:
            case LL_DWS:
            case OUTDOOR_DWS:
            case GENERIC:
            case EIGHT_ZONE:
                if(isTripped) {
                    resIdToUse = R.drawable.door_open;
                } else {
                    resIdToUse = R.drawable.door_closed;
                }
                break;
            case SMOKE:
                resIdToUse = R.drawable.fire;
                break;
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                if(isTripped) {
                    resIdToUse = R.drawable.glass_break;
                } else {
                    resIdToUse = R.drawable.glass;
                }
                break;
            case HEAT_SENSOR:
                resIdToUse = R.drawable.thermometer_high;
                break;
            case REPEATER:
                resIdToUse = R.drawable.radio_tower;
                break;
            case PENDANT_PANIC:
                resIdToUse = R.drawable.panic;
                break;
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // On Home Disaster and Flood Sensor, the temperature inputs pick a thermometer
                // icon whatever the trip state. Only other input indices, such as the default 0x20
                // flood input, switch between leak and no_leak.
                if(inputIndex == 0x10) {
                    resIdToUse = R.drawable.thermometer_high;
                } else if(inputIndex == 0x80) {
                    resIdToUse = R.drawable.thermometer_low;
                } else {
                    if (isTripped) {
                        resIdToUse = R.drawable.leak;
                    } else {
                        resIdToUse = R.drawable.no_leak;
                    }
                }
                break;
            case TEMPERATURE:
                // isAltTemp forces the low-temperature icon even when the input index is 0x10. For
                // example, (TEMPERATURE, 0x10, false, true) gives thermometer_low.
                if(inputIndex == 0x80 || isAltTemp) {
                    resIdToUse = R.drawable.thermometer_low;
                } else {
                    resIdToUse = R.drawable.thermometer_high;
                }
                break;
            case CO:
            case EI_CO:
                resIdToUse = R.drawable.carbon_mono;
                break;
        }
        return resIdToUse;
    }

    /**
     * Shorthand for the untripped, non-alternate icon; for example, a PIR passed here gets
     * no_motion.
     */
    public static int getIconResourceId(ZoneDeviceType deviceType, int inputIndex) {
        return getIconResourceId(deviceType, inputIndex, false, false);
    }

    /**
     * Chooses the trip-state text resource using the same input-index rules as getIconResourceId.
     * Types not named in the switch, namely KEYFOB, KEYFOB_5_BTN and UNKNOWN, reach the final
     * return and get R.string.open.
     */
    public int getDetectionStringResourceId(int inputIndex, boolean isTripped, boolean isAltTemp) {
        switch(this) {
            case DWS:
            case LL_DWS:
            case MICRO:
            case TILT:
            case MEMS_TILT:
            case OUTDOOR_DWS:
            case GENERIC:
            case EIGHT_ZONE:
                if(isTripped) {
                    return R.string.open;
                } else {
                    return R.string.closed;
                }
            case PIR:
            case INDOOR_PIR:
            case OUTDOOR_PIR:
            case OPTEX_360_PIR:
                if(isTripped) {
                    return R.string.zone_motion_detected;
                } else {
                    return R.string.zone_no_motion_detected;
                }
            case HEAT_SENSOR:
                if(isTripped) {
                    return R.string.zone_hi_temp_detected;
                } else {
                    return R.string.zone_no_hi_temp_detected;
                }
            case SMOKE:
                if(isTripped) {
                    return R.string.zone_smoke_detected;
                } else {
                    return R.string.zone_no_smoke_detected;
                }
            case GLASS_BREAK:
            case GLASS_BREAK_LP:
                if(isTripped) {
                    return R.string.zone_shatter_detected;
                } else {
                    return R.string.zone_no_shatter_detected;
                }
            case REPEATER:
                // A repeater has no detection text, so 0 is returned instead of a resource ID;
                // callers must check for 0 before resolving a string.
                return 0;
            case PENDANT_PANIC:
                if(isTripped) {
                    return R.string.zone_panic_detected;
                } else {
                    return R.string.zone_no_panic_detected;
                }
            case HOME_DISASTER:
            case FLOOD_SENSOR:
                // Input 0x10 picks high-temperature text and 0x80 picks low-temperature text. Any
                // other index, including 0, is treated as the water input.
                if(inputIndex == 0x10) {
                    if(isTripped) {
                        return R.string.zone_hi_temp_detected;
                    } else {
                        return R.string.zone_no_hi_temp_detected;
                    }
                } else if(inputIndex == 0x80) {
                    if (isTripped) {
                        return R.string.zone_low_temp_detected;
                    } else {
                        return R.string.zone_no_low_temp_detected;
                    }
                } else {
                    if(isTripped) {
                        return R.string.zone_water_detected;
                    } else {
                        return R.string.zone_no_water_detected;
                    }
                }
            case TEMPERATURE:
                // Mirrors the TEMPERATURE icon rule. Input 0x80 or isAltTemp selects the
                // low-temperature wording, and anything else selects the high-temperature wording.
                if(inputIndex == 0x80 || isAltTemp) {
                    if(isTripped) {
                        return R.string.zone_low_temp_detected;
                    } else {
                        return R.string.zone_no_low_temp_detected;
                    }
                } else {
                    if (isTripped) {
                        return R.string.zone_hi_temp_detected;
                    } else {
                        return R.string.zone_no_hi_temp_detected;
                    }
                }
            case CO:
            case EI_CO:
                if(isTripped) {
                    return R.string.zone_co_detected;
                } else {
                    return R.string.zone_no_co_detected;
                }
        }
        return R.string.open;
    }

    /**
     * Builds a reading for display, and only FLOOD_SENSOR and EI_CO produce text; every other type
     * returns null. JSON device data takes priority when it is non-empty and not the literal "{}";
     * otherwise the raw inputStatus is used. When the JSON cannot be parsed, the break leaves the
     * switch and null is returned, without trying inputStatus.
     */
    public String getDeviceDataString(Context context, String deviceData, int inputStatus) {
        switch(this) {
            case FLOOD_SENSOR:
                // The unit preference is read again on every call, so a changed setting takes
                // effect on the next display without any caching here.
                boolean mUseCelsius = Persistence.getUseCelsius();
                if(!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                    try {
                        // optInt returns 0 when "value" is missing, so a JSON object without that
                        // key shows 0 degrees C or 32 degrees F.
                        int temp = new JSONObject(deviceData).optInt("value");
                        if (mUseCelsius) {
                            return context.getString(R.string.degrees_c, String.valueOf(temp));
                        } else {
                            // Fahrenheit is the Celsius value times 1.8, rounded and then offset
                            // by 32. For example, 21 gives 37.8, which rounds to 38, plus 32 makes
                            // 70.
                            return context.getString(R.string.degrees_f, String.valueOf((int) Math.round((temp * 1.8)) + 32));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                int temp = inputStatus;
                // Status byte is a signed 8-bit value
                if(temp > 127) {
                    // Worked case: an inputStatus of 250 becomes -6 degrees C. Converted, -6 times
                    // 1.8 is -10.8, which rounds to -11, plus 32 makes 21 degrees F.
                    temp -= 256;
                }
                if (mUseCelsius) {
                    return context.getString(R.string.degrees_c, String.valueOf(temp));
                } else {
                    return context.getString(R.string.degrees_f, String.valueOf((int) Math.round((temp * 1.8)) + 32));
                }
            case EI_CO:
                if(!TextUtils.isEmpty(deviceData) && !deviceData.equals("{}")) {
                    try {
                        JSONObject deviceDataObj = new JSONObject(deviceData);
                        int ppm = deviceDataObj.optInt("value");
                        String modifier = deviceDataObj.optString("modifier", "");
                        // When the modifier is ">", the ppm value is ignored and the modifier
                        // string is formatted with the fixed number 248.
                        if (modifier.equals(">")) {
                            return context.getString(R.string.zone_co_modifier, 248);
                        } else {
                            return String.valueOf(ppm);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // The raw-status path applies the same cap, so any status above 248 shows the
                // modifier string with 248, and 248 or below shows the number itself.
                if(inputStatus > 248) {
                    return context.getString(R.string.zone_co_modifier, 248);
                } else {
                    return String.valueOf(inputStatus);
                }
        }
        return null;
    }

    /**
     * Runs only from the constructor, once per constant, keyed by that constant's byte code. Some
     * cases deliberately fall through without a break. For PIR (0x02), the list gets External
     * Input 0x80 and then the shared Motion 0x100 entry. For Glass Break (0x09), it gets 0x10 and
     * 0x20 and then the shared Glass Break Detected 0x100 entry.
     */
    private void populateInputIndices(int byteCode) {
        switch(byteCode) {
            case 0x00: // DWS
            case 0x12: // Outdoor DWS
                mInputIndices.add(new InputIndex(0x20, "Reed", R.string.reed, true));
                mInputIndices.add(new InputIndex(0x80, "External Input 1", R.string.external_input_1, false));
                mInputIndices.add(new InputIndex(0x10, "External Input 2", R.string.external_input_2, false));
                break;
            case 0x01: // Micro
                mInputIndices.add(new InputIndex(0x20, "Reed/External", R.string.reed_external, true));
                break;
            case 0x16: // LongLife DWS
                mInputIndices.add(new InputIndex(0x20, "Reed", R.string.reed, true));
                break;
            // No break here, so PIR also adds the Motion entry below; the three other motion types
            // add only Motion.
            case 0x02: // PIR
                mInputIndices.add(new InputIndex(0x80, "External Input", R.string.external_input, false));
            case 0x0D: // Outdoor PIR
            case 0x0E: // Optex 360 PIR
            case 0x11: // 40 Indoor PIR
                mInputIndices.add(new InputIndex(0x100, "Motion", R.string.motion, true));
                break;
            case 0x03: // Pendant Panic
                mInputIndices.add(new InputIndex(0x100, "Panic", R.string.panic, true));
                break;
            case 0x04: // Tilt
            case 0x17: // MEMS Tilt
                mInputIndices.add(new InputIndex(0x20, "Tilt Detected", R.string.tilt, true));
                break;
            case 0x05: // Smoke
                mInputIndices.add(new InputIndex(0xA0, "Smoke/Heat Detected", R.string.smoke_heat, true));
                break;
            case 0x06: // CO
            case 0x10: // Ei CO
                mInputIndices.add(new InputIndex(0x20, "CO Detected", R.string.co, true));
                break;
            case 0x07: // Generic
                mInputIndices.add(new InputIndex(0x20, "Primary Alarm", R.string.primary_alarm, true));
                mInputIndices.add(new InputIndex(0x100, "Momentary Alarm", R.string.momentary_alarm, false));
                mInputIndices.add(new InputIndex(0x80, "Secondary Input 1", R.string.secondary_input_1, false));
                mInputIndices.add(new InputIndex(0x10, "Secondary Input 2", R.string.secondary_input_2, false));
                break;
            // No break here, so Glass Break also adds the 0x100 detection entry below; Glass Break
            // LP adds only that entry.
            case 0x09: // Glass Break
                mInputIndices.add(new InputIndex(0x10, "External Input 1", R.string.external_input_1, false));
                mInputIndices.add(new InputIndex(0x20, "Reed Switch", R.string.reed_switch, false));
            case 0x15: // Glass Break LP
                mInputIndices.add(new InputIndex(0x100, "Glass Break Detected", R.string.glassbreak, true));
                break;
            case 0x0A: // Home Disaster
            case 0x0C: // Flood Sensor
                mInputIndices.add(new InputIndex(0x20, "Flood", R.string.flood, true));
                mInputIndices.add(new InputIndex(0x80, "Low Temperature", R.string.low_temperature, false));
                mInputIndices.add(new InputIndex(0x10, "High Temperature", R.string.high_temperature, false));
                break;
            case 0x0B: // Temperature
                // For Temperature the low input 0x80 is the default, while Home Disaster and Flood
                // Sensor mark their Flood input 0x20 as default instead.
                mInputIndices.add(new InputIndex(0x80, "Low Temperature", R.string.low_temperature, true));
                mInputIndices.add(new InputIndex(0x10, "High Temperature", R.string.high_temperature, false));
                break;
            case 0x14: // Heat Sensor
                mInputIndices.add(new InputIndex(0x20, "Heat Detected", R.string.heat, true));
                break;
            case 0x20: // 8 Zone
                mInputIndices.add(new InputIndex(0x100, "External Input 1", R.string.external_input_1, true));
                mInputIndices.add(new InputIndex(0x200, "External Input 2", R.string.external_input_2, false));
                mInputIndices.add(new InputIndex(0x400, "External Input 3", R.string.external_input_3, false));
                mInputIndices.add(new InputIndex(0x800, "External Input 4", R.string.external_input_4, false));
                mInputIndices.add(new InputIndex(0x1000, "External Input 5", R.string.external_input_5, false));
                mInputIndices.add(new InputIndex(0x2000, "External Input 6", R.string.external_input_6, false));
                mInputIndices.add(new InputIndex(0x4000, "External Input 7", R.string.external_input_7, false));
                mInputIndices.add(new InputIndex(0x8000, "External Input 8", R.string.external_input_8, false));
                break;
            // 0xFF, together with unlisted codes such as 0x21, 0x40 and 0x42, leaves the list
            // empty.
            case 0xFF:
                break;
        }
        // Single-entry and empty lists need no ordering, so sorting is skipped.
        if(mInputIndices.size() > 1) {
            // Default index first, then by JSON name
            Collections.sort(mInputIndices, (o1, o2) -> {
                // The key is the text "false" for a default entry and "true" otherwise, then "_"
                // and the JSON name, so defaults sort first and the rest sort by name. For DWS the
                // keys are "false_Reed", "true_External Input 1" and "true_External Input 2",
                // giving the order Reed, External Input 1, External Input 2.
                String o1Tied = (!o1.isDefault()) + "_" + o1.getJsonString();
                String o2Tied = (!o2.isDefault()) + "_" + o2.getJsonString();
                return o1Tied.compareTo(o2Tied);
            });
        }
    }

    /**
     * Describes one input of a device type: its byte code, a JSON name, a label resource and
     * whether it is that type's default input. Instances are created only by populateInputIndices,
     * and all their fields are final.
     */
    public static class InputIndex implements Mapable, Displayable {
        private final int mByteCode;
        private final String mJsonString;
        private final int mStringResourceId;
        /**
         * True for exactly one entry in every non-empty list; getDefaultInputIndex and the sort in
         * populateInputIndices both rely on this flag.
         */
        private final boolean mIsDefault;

        InputIndex(int byteCode, String jsonString, int stringResourceId, boolean isDefault) {
            mByteCode = byteCode;
            mJsonString = jsonString;
            mStringResourceId = stringResourceId;
            mIsDefault = isDefault;
        }

        @Override
        public int getByteCode() {
            return mByteCode;
        }

        @Override
        public String getJsonString() {
            return mJsonString;
        }

        @Override
        public int getStringResourceId() {
            return mStringResourceId;
        }

        public boolean isDefault() {
            return mIsDefault;
        }
    }
}
