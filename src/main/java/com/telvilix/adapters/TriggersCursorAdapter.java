/*
 * Lists a scene's triggers as sectioned rows, filling each view holder from the cursor's trigger
 * columns. On construction it reads the panel's latitude and longitude and computes today's
 * official sunrise and sunset in the panel time zone. Both stay null when no location row exists.
 * The section methods split rows into headed groups by the ignore_conditions flag, but only after
 * setHasConditions(true). Otherwise a single header sits at position zero.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggersCursorAdapter extends BaseSceneMemberCursorAdapter {
    /**
     * These are package-visible and stay null unless the constructor finds a location row.
     */
    Calendar mSunrise;
    Calendar mSunset;
    private boolean mHasConditions;

    public TriggersCursorAdapter(Context context, String deviceId, OnItemClickListener itemClickListener) {
        super(context, deviceId, itemClickListener);

        // mResolver, mDeviceId and mPanelTimeZone come from the base class, so this query depends
        // on super having run first.
        Cursor cursor = mResolver.query(
                HelixesTable.CONTENT_URI,
                new String[]{
                        "latitude",
                        "longitude"
                },
                "device_id_fkey = ?",
                new String[]{mDeviceId},
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

                Location location = new Location(latitude, longitude);
                SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, mPanelTimeZone);
                // Each Calendar starts as now in the panel zone. The calculator returns a calendar
                // for that date, which replaces the starting one.
                mSunrise = Calendar.getInstance(mPanelTimeZone);
                mSunset = Calendar.getInstance(mPanelTimeZone);
                mSunrise = calculator.getOfficialSunriseCalendarForDate(mSunrise);
                mSunset = calculator.getOfficialSunsetCalendarForDate(mSunset);
            }
            cursor.close();
        }
    }

    @Override
    public long getItemId(int pos) {
        Cursor cursor = getCursor();
        // The id stays -1 when there is no cursor or the position cannot be reached.
        long id = -1;
        if (cursor != null && cursor.moveToPosition(pos)) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        return id;
    }

    @Override
    void getSceneMember(SceneMemberViewHolder sceneMemberViewHolder, Cursor cursor) {
        String triggerType = cursor.getString(cursor.getColumnIndexOrThrow("trigger_type"));
        sceneMemberViewHolder.mSceneMember = SceneTrigger.getFromValue(triggerType);
        // A column value of 1 marks a trigger that fires regardless of the scene's conditions.
        sceneMemberViewHolder.mUnconditional = (cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions")) == 1);
        sceneMemberViewHolder.mMemberData = cursor.getString(cursor.getColumnIndexOrThrow("trigger_data"));

        if ((SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED == sceneMemberViewHolder.mSceneMember) ||
                (SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED == sceneMemberViewHolder.mSceneMember)) {
            try {
                JSONObject triggerData = new JSONObject(sceneMemberViewHolder.mMemberData);
                int level = triggerData.optInt("level", -1);
                // Timed level triggers whose level is exactly 0 or 1 are remapped to the value
                // formed by appending "_fake" to the trigger type. A missing level reads as -1 and
                // keeps the original trigger.
                if ((level == 0) || (level == 1)) {
                    sceneMemberViewHolder.mSceneMember = SceneTrigger.getFromValue(triggerType + "_fake");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null or empty trigger data becomes an empty JSON object, so holders never carry blank
        // member data.
        if (TextUtils.isEmpty(sceneMemberViewHolder.mMemberData)) {
            sceneMemberViewHolder.mMemberData = "{}";
        }
    }

    @Override
    public CharSequence getSectionHeader(int pos) {
        Cursor cursor = getCursor();

        // An unconditional row gets the plain header. Otherwise the conditional header is used
        // when the scene has conditions.
        if ((cursor != null) && cursor.moveToPosition(pos)) {
            boolean unconditional = (cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions")) == 1);
            if (unconditional) {
                return mContext.getString(R.string.trigger_header);
            }
        }
        if (mHasConditions) {
            return mContext.getString(R.string.trigger_conditional_header);
        }
        return mContext.getString(R.string.trigger_header);

    }

    @Override
    public boolean isSection(int pos) {
        // Position zero always starts a section, whether or not there are conditions.
        if (pos == 0) {
            return true;
        }
        if (!mHasConditions) {
            return false;
        }
        Cursor cursor = getCursor();
        if ((cursor != null) && cursor.moveToPosition(pos)) {
            // A section starts where the flag differs from the row above. For example, flags 0, 0,
            // 1 put the second header at position 2. The cursor is left at pos - 1.
            int currentIgnoreConditions = cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions"));
            cursor.moveToPosition(pos - 1);
            int previousIgnoreConditions = cursor.getInt(cursor.getColumnIndexOrThrow("ignore_conditions"));
            return currentIgnoreConditions != previousIgnoreConditions;
        }
        return false;
    }

    /**
     * This must be set before the list is drawn for headers and section breaks to reflect
     * conditions.
     */
    public void setHasConditions(boolean hasConditions) {
        mHasConditions = hasConditions;
    }
}
