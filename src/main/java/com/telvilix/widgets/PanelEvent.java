package com.telvilix.widgets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One row of a panel's event log, read from the attributes of a cloud event (or the demo events).
 * The date is kept as sent, an ISO-8601 UTC string, because the log is paged by passing that
 * string back as the bound of the next query.
 */
public class PanelEvent {

    /**
     * The cloud sends UTC dates with milliseconds; the second pattern takes them without.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };

    private String mId;
    private String mDateString;
    private Date mDateEntered;
    private String mPartition;
    private String mEventDescription;
    private String mUserZoneType;
    private String mUserZoneAlias;
    private int mUserZoneNumber;

    public PanelEvent() {
    }

    /**
     * Fills the event from one item of the event log: attributes dateEntered,
     * signalEventDescription, signalPartition, signalUserZoneType ("zone" or "user"),
     * signalUserZone and signalUserZoneAlias. A date that does not parse leaves getDateEntered()
     * null.
     */
    public void inflate(String id, JSONObject attrs) {
        mId = id;
        mDateString = attrs.isNull("dateEntered") ? null : attrs.optString("dateEntered");
        mDateEntered = parseDate(mDateString);
        mPartition = attrs.optString("signalPartition");
        mEventDescription = attrs.optString("signalEventDescription");
        mUserZoneType = attrs.isNull("signalUserZoneType") ? null : attrs.optString("signalUserZoneType");
        mUserZoneAlias = attrs.isNull("signalUserZoneAlias") ? null : attrs.optString("signalUserZoneAlias");
        mUserZoneNumber = attrs.optInt("signalUserZone");
    }

    private static Date parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }

        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(date);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }

        return null;
    }

    public String getId() {
        return mId;
    }

    public String getDateString() {
        return mDateString;
    }

    public Date getDateEntered() {
        return mDateEntered;
    }

    public String getPartition() {
        return mPartition;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public String getUserZoneType() {
        return mUserZoneType;
    }

    public String getUserZoneAlias() {
        return mUserZoneAlias;
    }

    public int getUserZoneNumber() {
        return mUserZoneNumber;
    }
}
