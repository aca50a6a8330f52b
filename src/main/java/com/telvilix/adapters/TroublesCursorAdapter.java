/*
 * Feeds a RecyclerView list of device troubles from a cursor, one row per device or zone, grouped
 * into sections by the row's item_type column, which holds a string resource id used as both view
 * type and header text. onBindViewHolder reads item_type and picks a per-category builder that
 * turns the row's 0/1 flag columns into a comma-separated list of localized trouble labels, shown
 * under a hardware id, MAC or zone name. System rows also render the fire trouble as a bold link
 * that opens a smoke detector reset dialog. Confirming sends the reset, shows an indefinite
 * snackbar kept in mSnackbar, and arms a 30 second runner. Whichever acts first takes mSnackbar
 * and nulls it, so the other does nothing: a rebind of the system row with fire cleared reports
 * success, the runner reports failure with a retry.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

/**
 * Implements SectionCallback so a section decoration can ask, per adapter position, whether a
 * header starts there and what text it shows.
 */
public class TroublesCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> implements RecyclerSectionItemDecoration.SectionCallback
{
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ContentResolver mResolver;
    /**
     * Passed to the reset command and to CommPathChooser, and used once to derive mDeviceType.
     */
    private final String mDeviceId;
    /**
     * Fixed at construction; only the zone branch of onBindViewHolder reads it, to decide how zone
     * names are turned into display text.
     */
    private final DeviceType mDeviceType;

    public TroublesCursorAdapter(Context context, String deviceId)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResolver = context.getContentResolver();
        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
    }

    /**
     * Returns the raw item_type value, a string resource id such as R.string.zones, as the view
     * type. It moves the shared cursor to position as a side effect and assumes a cursor is set,
     * unlike isSection which checks for null.
     */
    @Override
    public int getItemViewType(int position)
    {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
    }

    /**
     * Reads five flag columns, where only the value 1 counts as set, and appends labels in a fixed
     * order: AC, sequence sync, low battery, supervisory, tamper. A separator is added only once
     * the builder holds text, so with low_batt=1 and tamper=1 the result is the low-battery label,
     * ", ", then the tamper label; with no flags set it is empty. getColumnIndexOrThrow throws if
     * any of these columns is missing from the cursor.
     */
    private CharSequence getKeyfobTrouble(Cursor cursor)
    {
        StringBuilder nameBuilder = new StringBuilder();

        // set if keyfob has an AC failure ...
        boolean ac_fail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;

        // set if keyfob loses sequence sync ...
        boolean fob_seq_sync = cursor.getInt(cursor.getColumnIndexOrThrow("fob_seq_sync")) == 1;

        // set if keyfob low battery ...
        boolean low_batt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;

        // set if keyfob supervisory fail ...
        boolean superv_fail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        // set if keyfob tampered ...
        boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        if(ac_fail)
            nameBuilder.append(mContext.getString(R.string.trouble_ac_failure));

        if(fob_seq_sync)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if(low_batt)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if(superv_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if(tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return nameBuilder;
    }

    /**
     * Same joining rule as the keyfob builder, but the sync flag comes from the seq_sync column
     * and a keypad tamper label, reusing the keystroke tamper string, sits between supervisory and
     * tamper.
     */
    private CharSequence getMobileDeviceTrouble(Cursor cursor)
    {
        StringBuilder nameBuilder = new StringBuilder();

        // set if mobile device has an AC failure ...
        boolean ac_fail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;

        // set if mobile device loses sequence sync ...
        boolean mobile_device_seq_sync = cursor.getInt(cursor.getColumnIndexOrThrow("seq_sync")) == 1;

        // set if mobile device low battery ...
        boolean low_batt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;

        // set if mobile device supervisory fail ...
        boolean superv_fail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        // set if mobile device keypad tamper ...
        boolean key_tamper = cursor.getInt(cursor.getColumnIndexOrThrow("key_tamper")) == 1;

        // set if mobile device tampered ...
        boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        if(ac_fail)
            nameBuilder.append(mContext.getString(R.string.trouble_ac_failure));

        if(mobile_device_seq_sync)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if(low_batt)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if(superv_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if(key_tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_keystroke_tamper));
        }

        if(tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return nameBuilder;
    }

    /**
     * Same labels and order as the keyfob builder; only the sync flag is read from
     * pin_pad_seq_sync instead.
     */
    private CharSequence getPinpadTrouble(Cursor cursor)
    {
        StringBuilder nameBuilder = new StringBuilder();

        // set if pinpad has an AC failure ...
        boolean ac_fail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;

        // set if pinpad loses sequence sync ...
        boolean pin_pad_seq_sync = cursor.getInt(cursor.getColumnIndexOrThrow("pin_pad_seq_sync")) == 1;

        // set if pinpad low battery ...
        boolean low_batt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;

        // set if pinpad supervisory fail ...
        boolean superv_fail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        // set if pinpad tamper ...
        boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        if(ac_fail)
            nameBuilder.append(mContext.getString(R.string.trouble_ac_failure));

        if(pin_pad_seq_sync)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if(low_batt)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if(superv_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if(tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return nameBuilder;
    }

    /**
     * Header text is the item_type resource id resolved to a string, so every row of one category
     * shares the same header.
     */
    @Override
    public CharSequence getSectionHeader(int position)
    {
        return mContext.getString(getItemViewType(position));
    }

    /**
     * Seven flag columns map onto five labels, because two pairs of flags are merged below.
     */
    private CharSequence getSirenTrouble(Cursor cursor)
    {
        StringBuilder nameBuilder = new StringBuilder();

        // set if siren has an AC failure ...
        boolean ac_fail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;

        // set if siren loses sequence sync with the panel ...
        boolean panel_seq_sync = cursor.getInt(cursor.getColumnIndexOrThrow("panel_seq_sync")) == 1;

        // set if siren loses sequence sync with another siren ...
        boolean siren_seq_sync = cursor.getInt(cursor.getColumnIndexOrThrow("siren_seq_sync")) == 1;

        // set if siren low battery ...
        boolean low_batt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;

        // set if siren receiver supervisory fail ...
        boolean receiver_sup_fail = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_sup_fail")) == 1;

        // set if siren supervisory fail ...
        boolean superv_fail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        // set if siren tampered ...
        boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        if(ac_fail)
            nameBuilder.append(mContext.getString(R.string.trouble_ac_failure));

        // Panel and siren sync losses share one label, so it appears once even when both flags are
        // 1.
        if(panel_seq_sync || siren_seq_sync)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_seq_sync));
        }

        if(low_batt)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        // Receiver and siren supervisory failures likewise collapse into the single supervisory
        // label.
        if(receiver_sup_fail || superv_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if(tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return nameBuilder;
    }

    /**
     * Builds a spannable list of up to sixteen system labels. The view is the trouble TextView and
     * serves only as a snackbar anchor. Reading this row also settles a pending smoke detector
     * reset.
     */
    private CharSequence getSystemTroubles(final View view, Cursor cursor)
    {
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder();

        // set if alarm panel cover is tampered ...
        boolean cover_tamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_cover_tamper")) == 1;

        // set if alarm panel is tampered from the wall ...
        boolean wall_tamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_wall_tamper")) == 1;

        // set if system alarm panel battery is missing ...
        boolean battery_missing = cursor.getInt(cursor.getColumnIndexOrThrow("battery_missing")) == 1;

        // set if system alarm panel battery is low ...
        boolean low_battery = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery")) == 1;

        // set if there is an onboard ethernet trouble ...
        boolean onboard_ethernet_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("onboard_ethernet_trouble")) == 1;

        // set if exists local security app device trouble ...
        boolean local_security_app_device_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("local_security_app_device_trouble")) == 1;

        // set if exists expansion slot 1 trouble ...
        boolean expansion_slot_1_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_1_trouble")) == 1;

        // set if exists expansion slot 2 trouble ...
        boolean expansion_slot_2_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_2_trouble")) == 1;

        // set if exists expansion slot 3 trouble ...
        boolean expansion_slot_3_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_3_trouble")) == 1;

        // set if there is a fire trouble ...
        boolean fire_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("fire_trouble")) == 1;

        // set if system is missing AC ...
        boolean ac_failure = cursor.getInt(cursor.getColumnIndexOrThrow("ac_failure")) == 1;

        // set if system has lost comm link with CS ...
        boolean cs_comm_fail = cursor.getInt(cursor.getColumnIndexOrThrow("cs_comm_fail")) == 1;

        // set if system has lost comm link with server ...
        boolean server_comm_fail = cursor.getInt(cursor.getColumnIndexOrThrow("server_comm_fail")) == 1;

        // set if system keypads are locked out ...
        boolean keypad_lockout = cursor.getInt(cursor.getColumnIndexOrThrow("keypad_lockout")) == 1;

        // set if system keypads tampered ...
        boolean keypad_tamper = cursor.getInt(cursor.getColumnIndexOrThrow("keypad_tamper")) == 1;

        // set if there is a keyfob trouble ...
        boolean keyfob_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("keyfob_trouble")) == 1;

        // The fire label goes first, which the span placement at the end of this method depends
        // on.
        if(fire_trouble)
        {
            nameBuilder.append(mContext.getString(R.string.trouble_fire));
        }
        else if(mSnackbar != null)
        {
            // Fire trouble is absent while mSnackbar still holds the reset-in-progress snackbar,
            // so the reset has cleared it: show success and null the field. That null makes the
            // armed runner skip its failure message and keeps later binds from repeating the
            // success snackbar. Success is only noticed when this row is bound again with fresh
            // data.
            mSnackbar = StyledSnackbar.make(view, R.string.smoke_detector_reset_successful, Snackbar.LENGTH_LONG);
            mSnackbar.show();
            mSnackbar = null;
        }

        if(ac_failure)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_ac_failure));
        }

        if(cs_comm_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_cs_comm_failure));
        }

        if(keypad_lockout)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_keypads_locked_out));
        }

        if(keypad_tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_keystroke_tamper));
        }

        if(keyfob_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_keyfob));
        }

        if(server_comm_fail)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_server_comm_failure));
        }

        if(cover_tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_alarm_panel_cover_tamper));
        }

        if(wall_tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_alarm_panel_wall_tamper));
        }

        if(battery_missing)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_alarm_panel_battery_missing));
        }

        if(low_battery)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_alarm_panel_battery_low));
        }

        if(onboard_ethernet_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_onboard_ethernet));
        }

        if(local_security_app_device_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_local_security_app_device));
        }

        if(expansion_slot_1_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_exp_slot_1));
        }

        if(expansion_slot_2_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_exp_slot_2));
        }

        if(expansion_slot_3_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_exp_slot_3));
        }

        // Spans are added only after all labels are appended, since they are placed by offset into
        // the finished text.
        if(fire_trouble)
        {
            // make the fire trouble text a bold link that offers a smoke detector reset
            ClickableSpan clickableSpan = new ClickableSpan()
            {
                @Override
                public void onClick(View view)
                {
                    showResetConfirm(view);
                }
            };

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            // indexOf needs the plain text of the builder to find where the fire label starts.
            String source = nameBuilder.toString();

            String find = mContext.getString(R.string.trouble_fire);

            // Because the fire label was appended first, offset is 0 here; with a label of length
            // 12 both spans cover characters 0 to 12 and nothing after the following comma.
            int offset = source.indexOf(find);

            // EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at their edges.
            // The clickable span only reacts because onBindViewHolder set LinkMovementMethod on
            // this TextView.
            nameBuilder.setSpan(clickableSpan, offset, offset + find.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameBuilder.setSpan(boldSpan, offset, offset + find.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return nameBuilder;
    }

    /**
     * Same joining rule with zone labels, in the order general trouble, low battery, EOL,
     * malfunction, supervisory, tamper.
     */
    private CharSequence getZoneTrouble(Cursor cursor)
    {
        StringBuilder nameBuilder = new StringBuilder();

        // set if zone sensor is having a trouble ...
        boolean general_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("general_trouble")) == 1;

        // set if zone sensor low battery ...
        boolean low_battery_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_trouble")) == 1;

        // set if zone sensor has an EOL trouble ...
        boolean sensor_eol_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_eol_trouble")) == 1;

        // set if zone sensor malfunctions ...
        boolean sensor_malfunction_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_malfunction_trouble")) == 1;

        // set if zone sensor has a supervisory trouble ...
        boolean supervisory_trouble = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_trouble")) == 1;

        // set if zone sensor tampered ...
        boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        if(general_trouble)
            nameBuilder.append(mContext.getString(R.string.zone_general_trouble));

        if(low_battery_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_low_battery));
        }

        if(sensor_eol_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.zone_eol));
        }

        if(sensor_malfunction_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.zone_malf));
        }

        if(supervisory_trouble)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if(tamper)
        {
            if(nameBuilder.length() > 0)
                nameBuilder.append(", ");

            nameBuilder.append(mContext.getString(R.string.trouble_zone_tamper));
        }

        return nameBuilder;
    }

    /**
     * A header starts wherever item_type differs from the previous row, so rows of one category
     * get one header only if they sit next to each other in the cursor. Returns false for a null
     * cursor or a position the cursor cannot reach, and leaves the cursor on position - 1.
     */
    @Override
    public boolean isSection(int position)
    {
        // The first row always opens a section, which also keeps position - 1 below from reading
        // before the first row.
        if(position == 0)
            return true;

        boolean isSection = false;

        Cursor cursor = getCursor();

        if(cursor != null && cursor.moveToPosition(position))
        {
            int currentSection = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));

            cursor.moveToPosition(position - 1);

            int prevSection = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));

            isSection = (currentSection != prevSection);
        }

        return isSection;
    }

    /**
     * Dispatches on the row's category to fill the hardware id line and the trouble text of a
     * recycled holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        TroubleViewHolder troubleViewHolder = ((TroubleViewHolder) holder);

        CharSequence name = null;

        // Holders are reused across categories, so link handling left by an earlier system row is
        // cleared first; only the system branch turns it back on.
        troubleViewHolder.mTrouble.setMovementMethod(null);

        // getItemViewType moves the cursor to this same position, so the builders below still read
        // the row being bound.
        int position = cursor.getPosition();
        int itemType = getItemViewType(position);

        if(itemType == R.string.system)
        {
            String systemDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
            Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, systemDeviceId);
            // A second query on DevicesTable, keyed by the row's device_id_fkey appended to the
            // content URI, fetches only the mac column of the panel device.
            Cursor deviceCursor = mResolver.query(deviceUri, new String[] {"mac"}, null, null, null);

            // Stays empty when the query returns null or no row, and the hardware id string is
            // then formatted with an empty MAC.
            String mac = "";

            if(deviceCursor != null)
            {
                if(deviceCursor.moveToFirst())
                    mac = deviceCursor.getString(deviceCursor.getColumnIndexOrThrow("mac"));

                // Closed right after reading, since the cursor is only needed for this one value.
                deviceCursor.close();
            }

            troubleViewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, mac));
            // Lets taps reach the ClickableSpan that getSystemTroubles puts on the fire label.
            troubleViewHolder.mTrouble.setMovementMethod(LinkMovementMethod.getInstance());
            name = getSystemTroubles(troubleViewHolder.mTrouble, cursor);
        }
        else if(itemType == R.string.keypads || itemType == R.string.touchpads || itemType == R.string.bt_sirens)
        {
            // Keypads, touchpads and BT sirens share the mobile device builder and show the row's
            // _id as their hardware id.
            String mobileDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            troubleViewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, mobileDeviceId));
            name = getMobileDeviceTrouble(cursor);
        }
        else if(itemType == R.string.keyfobs)
        {
            String keyfobId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            troubleViewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, keyfobId));
            name = getKeyfobTrouble(cursor);
        }
        else if(itemType == R.string.pinpads)
        {
            String pinpadId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            troubleViewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, pinpadId));
            name = getPinpadTrouble(cursor);
        }
        else if(itemType == R.string.sirens)
        {
            String sirenId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            troubleViewHolder.mHardwareId.setText(mContext.getString(R.string.hardware_id, sirenId));
            name = getSirenTrouble(cursor);
        }
        else if(itemType == R.string.zones)
        {
            // Zones are labelled by name rather than by id.
            String zoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            // For SIMON_CONNECT panels the stored name is passed through
            // ZoneTextToken.getZoneName; other device types show it as stored.
            if(mDeviceType == DeviceType.SIMON_CONNECT)
                zoneName = ZoneTextToken.getZoneName(mContext, zoneName);

            // A null or empty name falls back to the default label formatted with the zone index,
            // for example zone_index 7 gives R.string.zone_name_default filled with 7.
            if(TextUtils.isEmpty(zoneName))
            {
                int zoneIndex = cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));
                zoneName = mContext.getString(R.string.zone_name_default, zoneIndex);
            }

            troubleViewHolder.mHardwareId.setText(zoneName);
            name = getZoneTrouble(cursor);
        }

        // If item_type matched none of the branches, name is still null and the trouble text is
        // cleared.
        troubleViewHolder.mTrouble.setText(name);
    }

    /**
     * Every view type uses the same layout and holder, so viewType is not consulted.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.list_item_helix_trouble, parent, false);
        return new TroubleViewHolder(view);
    }

    /**
     * Holds the two text views of the row so binding does not look them up again.
     */
    private static final class TroubleViewHolder extends RecyclerView.ViewHolder
    {
        final TextView mHardwareId;
        final TextView mTrouble;

        TroubleViewHolder(View view)
        {
            super(view);
            mHardwareId = view.findViewById(R.id.hardware_id);
            mTrouble = view.findViewById(R.id.trouble);
        }
    }

    /**
     * Holds the reset-in-progress snackbar; non-null means a reset awaits its outcome. Volatile so
     * a value written by either the bind path or the runner is seen by the other thread.
     */
    private volatile Snackbar mSnackbar;

    /**
     * Sends the reset over the path CommPathChooser picks for this device at call time, then sets
     * mSnackbar before arming the runner so the runner finds it.
     */
    private void sendCommand(View view)
    {
        CommPathChooser.getBestPath(mDeviceId).requestSensorReset(mDeviceId);

        // Indefinite so the message stays up until the success or failure path replaces it.
        mSnackbar = StyledSnackbar.make(view, R.string.resetting_smoke_detectors, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.show();

        // report a failed reset if the fire trouble has not cleared within 30 seconds
        mSnackRunner.executeSingular(30000L);
    }

    /**
     * Asks the user to confirm before any reset command is sent.
     */
    private void showResetConfirm(final View view)
    {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(R.string.smoke_detector_reset);
        dialogBuilder.setMessage(R.string.smoke_detector_reset_message);
        // Not cancelable, so the dialog closes only through Cancel, which does nothing, or Reset.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        // The tapped view is carried through as the anchor for the reset snackbars.
        dialogBuilder.setPositiveButton(R.string.reset, (dialogInterface, i) -> sendCommand(view));

        AlertDialog alertDialog = dialogBuilder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        alertDialog.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alertDialog));
        alertDialog.show();
    }

    /**
     * Runs after the 30 second delay armed by sendCommand and reports failure only if no success
     * was seen meanwhile.
     */
    private final HandledRunnable mSnackRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            // Null means the success path already ran, so nothing is shown.
            if(mSnackbar != null)
            {
                mSnackbar.setText(R.string.smoke_detector_reset_failed);
                // Retry calls sendCommand with the clicked view, which resends the reset, shows a
                // new in-progress snackbar and arms this runner again.
                mSnackbar.setAction(R.string.retry, (view) -> sendCommand(view));
                mSnackbar.show();
                // Cleared so the failure snackbar is not taken for a pending reset and a later
                // bind does not report success over it.
                mSnackbar = null;
            }
        }
    };
}
