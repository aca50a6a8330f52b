package com.telvilix.enums;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.Displayable;
import com.telvilix.enums.helix.Mapable;

/**
 * This enum represents the different sub panel types associated with Helix
 */
public enum SubPanelType implements Mapable, Displayable {

    /**
     * Byte code 7 has no constant, so getFromValue(7) returns UNKNOWN. A new constant needs a case
     * in both getFromValue overloads, or it parses back as UNKNOWN.
     */
    UNKNOWN(0, "No Panel Detected", R.string.unknown_type),
    SIMON_XT(1, "SimonXT", R.string.simon_xt),
    HW_VISTA(2, "HW", R.string.hw_vista),
    DSC(3, "DSC", R.string.dsc),
    CONCORD(4, "GE Concord", R.string.concord),
    NETWORX(5, "Networx", R.string.networx),
    HELIX(6, "Helix Panel", R.string.connect_plus),
    GURU(8, "Guru Panel", R.string.guru),
    NAPCO(9, "Napco", R.string.napco),
    PARADOX(10, "Paradox", R.string.paradox),
    NAPCO_800(11, "Napco 800", R.string.napco_800),
    TEXECOM(12, "Texecom", R.string.texecom),
    CLAIR_D3(13, "Clair D3 Panel", R.string.clair_d3),
    DIALER_CAPTURE(14, "Dialer Capture Panel, unknown panel type", R.string.dialer_capture);


    /**
     * Determines the associated {@link SubPanelType} for <code>helixId</code>.
     *
     * @param helixId
     *         the helix id to determine for
     * @return the {@link SubPanelType} associated with <code>helixId</code>,
     * or {@link SubPanelType#UNKNOWN} if it could not be determined
     */
    public static SubPanelType determineSubPanelType(final String helixId) {
        // A null or empty id returns UNKNOWN without querying. A missing row or a null column
        // value reaches getFromValue(String) as null and also gives UNKNOWN.
        if (TextUtils.isEmpty(helixId)) {
            return UNKNOWN;
        }

        String value = null;
        final ContentResolver cr = App.getInstance().getContentResolver();
        Cursor c = cr.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, helixId), new String[] { "sub_panel_type" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(c.getColumnIndexOrThrow("sub_panel_type"));
            }
            c.close();
        }

        return getFromValue(value);
    }
	
	/**
     * Gets the sub panel type associated with <code>byteCode</code>
     *
     * @param byteCode
     *            the value to get the sub panel type from
     * @return the {@link SubPanelType} associated with <code>byteCode</code>,
     *         returns {@link SubPanelType#UNKNOWN} if <code>byteCode</code> is not valid
     */
    public static SubPanelType getFromValue(final int byteCode) {
    	// Starting at UNKNOWN means byte 7, negative values and anything above 14 fall through to
    	// it.
    	SubPanelType returnValue = UNKNOWN;

    	switch(byteCode)
    	{
    		case 0:
            {
                returnValue = UNKNOWN;
                break;
			}
            case 1:
            {
                returnValue = SIMON_XT;
                break;
            }
            case 2:
            {
                returnValue = HW_VISTA;
                break;
            }
            case 3:
            {
                returnValue = DSC;
                break;
            }
            case 4:
            {
                returnValue = CONCORD;
                break;
            }
            case 5:
            {
                returnValue = NETWORX;
                break;
            }
            case 6:
            {
                returnValue = HELIX;
                break;
            }
            case 8:
            {
                returnValue = GURU;
                break;
            }
            case 9:
            {
                returnValue = NAPCO;
                break;
            }
            case 10:
            {
                returnValue = PARADOX;
                break;
            }
            case 11:
            {
                returnValue = NAPCO_800;
                break;
            }
            case 12:
            {
                returnValue = TEXECOM;
                break;
            }
            case 13:
            {
                returnValue = CLAIR_D3;
                break;
            }
            case 14:
            {
                returnValue = DIALER_CAPTURE;
                break;
            }
    	}

        return returnValue;
    }

    /**
     * Gets the sub panel type associated with <code>value</code>
     *
     * @param value
     *            the value to get the sub panel type from
     * @return the {@link SubPanelType} associated with <code>value</code>,
     *         returns {@link SubPanelType#UNKNOWN} if <code>value</code> is not valid
     */
    public static SubPanelType getFromValue(final String value) {
        SubPanelType returnValue = UNKNOWN;

        if (TextUtils.isEmpty(value)) {
            return returnValue;
        }

        // Matching is exact and case-sensitive against each jsonString. "Dialer Capture Panel" is
        // accepted as well as the full DIALER_CAPTURE string. getJsonString always returns the
        // longer form, so parsing the short form and writing it back changes the stored text.
        switch (value) {
            case "Dialer Capture Panel":
            case "Dialer Capture Panel, unknown panel type":
                returnValue = DIALER_CAPTURE;
                break;
            case "Clair D3 Panel":
                returnValue = CLAIR_D3;
                break;
            case "Guru Panel":
                returnValue = GURU;
                break;
            case "Helix Panel":
                returnValue = HELIX;
                break;
            case "HW":
                returnValue = HW_VISTA;
                break;
            case "Napco 800":
                returnValue = NAPCO_800;
                break;
            case "Napco":
                returnValue = NAPCO;
                break;
            case "Networx":
                returnValue = NETWORX;
                break;
            case "No Panel Detected":
                returnValue = UNKNOWN;
                break;
            case "Paradox":
                returnValue = PARADOX;
                break;
            case "SimonXT":
                returnValue = SIMON_XT;
                break;
            case "DSC":
                returnValue = DSC;
                break;
            case "GE Concord":
                returnValue = CONCORD;
                break;
            case "Texecom":
                returnValue = TEXECOM;
                break;
        }

        return returnValue;
    }

    /**
     * Returns whether or not the {@link SubPanelType} specified is a key switch
     *
     * @param type
     *         the type to check
     * @return <code>true</code> if the type is a key switch, <code>false</code> otherwise
     */
    public static boolean isKeySwitch(SubPanelType type) {
        // UNKNOWN counts as a key switch, so an unrecognized, empty or missing sub panel value is
        // treated as one. A null type returns false.
        return type == DIALER_CAPTURE || type == UNKNOWN;
    }

    /**
     * mJsonString is the exact text getFromValue(String) matches; the label shown to the user
     * comes from the string resource instead.
     */
    private final int mByteCode;
    private final String mJsonString;
    private final int mStringResourceId;

    SubPanelType(final int byteCode, final String jsonString, final int stringResourceId) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = stringResourceId;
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
}
