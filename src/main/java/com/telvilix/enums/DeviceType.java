package com.telvilix.enums;

import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.helix.Displayable;

/**
 * Panel and device families shown in the app. The channel name is shared across types: every
 * keypad panel uses "device.keypad", so it does not identify a single type. BAT_FIRE shares the
 * Helix channel name, yet isHelixFamily returns false for it.
 */
public enum DeviceType implements Displayable
{
    CINCH("device.keypad", R.string.cinch),
    CLARE_D3("device.keypad", R.string.clair_d3),
    CONCORD("device.keypad", R.string.concord),
    DSC("device.keypad", R.string.dsc),
    GATEWAY("device.keypad", R.string.gateway),
    NETWORX("device.keypad", R.string.networx),
	CONNECT_PLUS("device.helix", R.string.connect_plus),
    HONEYWELL("device.keypad", R.string.hw),
    SIMON("device.keypad", R.string.simon_xt),
    USIG("device.keypad", R.string.dialer_capture),
    CAMERA("device.camera", R.string.camera),
    BAT_CONNECT("device.helix", R.string.bat_connect),
    BAT_FIRE("device.helix", R.string.fire),
	SIMON_CONNECT("device.helix", R.string.connect_xt);

	/**
     * Determines the associated {@link DeviceType} for <code>deviceId</code>.
     *
     * @param deviceId
     *         the device id to determine for
     * @return the {@link DeviceType} associated with <code>deviceId</code>,
     * or <code>null</code> if it could not be determined
     */
    public static DeviceType determineDeviceType(String deviceId) {
        // A missing row or null cursor leaves both values at 0. That still resolves through the
        // auto cfg table, where panel byte 0 maps to HONEYWELL, so an unknown device id yields
        // HONEYWELL rather than null.
        Cursor c = App.getInstance().getContentResolver().query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), new String[] { "program_id", "auto_cfg" }, null, null,
                null);
        int programId = 0;
        int autoCfg = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                programId = c.getInt(c.getColumnIndexOrThrow("program_id"));
                autoCfg = c.getInt(c.getColumnIndexOrThrow("auto_cfg"));
            }
            c.close();
        }

        return determineDeviceType(programId, autoCfg);
    }
	
	/**
     * Determines if the specified program id and auto cfg value combo is a device type
     *
     * @param programId
     *         the program id for this device
     * @param autoCfg
     *         the auto config value for this device
     * @return the {@link DeviceType} for this program id and auto cfg value combo
     */
    public static DeviceType determineDeviceType(int programId, int autoCfg) {
    	DeviceType deviceType = null;
    	// Program ids 32 to 35 and 4096 select a type outright. Every other program id, including
    	// 0, falls back to the panel byte of autoCfg.
    	switch(programId)
    	{
    		case 32:
    		{
    			deviceType = CONNECT_PLUS;
    			break;
    		}
            case 33:
            {
                deviceType = SIMON_CONNECT;
                break;
            }
            case 34:
            {
                deviceType = BAT_CONNECT;
                break;
            }
            case 35:
            {
                deviceType = BAT_FIRE;
                break;
            }
            case 4096:
            {
                deviceType = CAMERA;
                break;
            }
    		default:
    		{
    			deviceType = getTypeFromAutoCfg(autoCfg);
    			break;
    		}
    	}
    	
    	return deviceType;
	}
	
	/**
	 * This method will take a devices auto cfg value and return the {@link DeviceType}
	 * based off the panel type in the least significant byte
	 * @param autoCfg
	 * 			the auto config value, whose least significant byte is the panel type
	 * @return the {@link DeviceType} of this device, null otherwise
	 */
	public static DeviceType getTypeFromAutoCfg(int autoCfg) {
		// Only the low byte counts: 0x0105 and 5 both give NETWORX. Panel byte 10 and anything
		// from 16 to 255 match no case and return null.
		int panelType = autoCfg & 0xff;
		
		DeviceType deviceType = null;
		switch(panelType)
		{
		    case 0:
		    case 1:
		    case 2:
		    case 3:
			{
				deviceType = HONEYWELL;
				break;
			}
			case 4:
		    case 6:
		    case 7:
			{
				deviceType = DSC;
				break;
			}
			case 5:
			{
				deviceType = NETWORX;
                break;
			}
			case 9:
			{
				deviceType = CONCORD;
				break;
			}
			case 12:
			{
				deviceType = SIMON;
				break;
			}
			case 14:
			{
				// Panel byte 14 yields CONNECT_PLUS, the same type that program id 32 gives.
				deviceType = CONNECT_PLUS; 
				break;
			}
			case 13:
			{
				deviceType = CINCH; 
				break;
			}
			case 15:
			{
				deviceType = CLARE_D3; 
				break;
			}
			case 11:
			{
				deviceType = GATEWAY; 
				break;
			}
			case 8:
			{
				deviceType = USIG; 
				break;
			}
		}
		
		return deviceType;
	}

    /**
     * Returns whether or not the {@link DeviceType} specified is a camera
     *
     * @param type
     *         the type to check
     * @return <code>true</code> if the type is a camera, <code>false</code> otherwise
     */
    public static boolean isCamera(DeviceType type) {
        return type == CAMERA;
    }

    /**
     * Returns whether or not the {@link DeviceType} specified is a Helix device family member
     *
     * @param type
     *         the type to check
     * @return <code>true</code> if the type is a Helix device family member, <code>false</code> otherwise
     */
    public static boolean isHelixFamily(DeviceType type) {
        // A null type returns false here, which makes isLegacyDevice(null) true.
        if (type == null)
            return false;
        switch (type) {
            case CONNECT_PLUS:
            case SIMON_CONNECT:
            case BAT_CONNECT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns whether or not the {@link DeviceType} specified is a legacy device
     * NOTE: <code>null</code> types count as legacy devices
     *
     * @param type
     *         the type to check
     * @return <code>true</code> if the type is a legacy device, <code>false</code> otherwise
     */
    public static boolean isLegacyDevice(DeviceType type) {
        // BAT_FIRE is neither a camera nor in the Helix family, so it counts as legacy.
        return !isCamera(type) && !isHelixFamily(type);
    }

    /**
     * Returns whether or not the {@link DeviceType} specified is a security panel
     *
     * @param type
     *         the type to check
     * @return <code>true</code> if the type is a security panel, <code>false</code> otherwise
     */
    public static boolean isSecurityDevice(DeviceType type) {
        // True for null and for every non-camera type, BAT_FIRE included.
        return !isCamera(type);
    }

    private final String mChannelName;
    private final int mStringResourceId;

    DeviceType(String channelName, int stringResourceId) {
        mChannelName = channelName;
        mStringResourceId = stringResourceId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
