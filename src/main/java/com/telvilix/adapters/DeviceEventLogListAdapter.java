/*
 * Binds a list of panel events to RecyclerView rows and adds one footer row after them. Once
 * setNoMore(true) has been called, the footer shows a no-more-events message with its progress bar
 * hidden. Positions 0 to size-1 map to events and position size maps to the footer, so
 * getItemViewType, onBindViewHolder and onCreateViewHolder must all use that split. Timestamps
 * come from two static formatters whose time zone is set by setPanelTimezone. The device type
 * derived from the device id decides how zone aliases are shown.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.widgets.PanelEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class DeviceEventLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both formatters are static, so a time zone set through setPanelTimezone on any instance
     * applies to every instance of this adapter.
     */
    private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("EEE, LLL d");
    private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat("h:mm:ss a zzz");
    private static final int FOOTER_VIEW = 1;
    private final Context mContext;
    private final DeviceType mDeviceType;
    private final LayoutInflater mInflater;
    /**
     * The caller's list is stored as is, not copied, so later changes to it are seen by the next
     * count or bind.
     */
    private final ArrayList<PanelEvent> mItems;
    private boolean mNoMore;

    public DeviceEventLogListAdapter(Context context, String deviceId, ArrayList<PanelEvent> items) {
        mContext = context;
        // The device type is fixed at construction, and only SIMON_CONNECT changes how zone
        // aliases are shown.
        mDeviceType = DeviceType.determineDeviceType(deviceId);
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    public PanelEvent getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an event's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer
        return mItems == null ? 0 : mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last event is the footer: with three events, position 3
        // returns FOOTER_VIEW and positions 0 to 2 return 0.
        return position == mItems.size() ? FOOTER_VIEW : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == FOOTER_VIEW) {
            final FooterViewHolder fvh = (FooterViewHolder) holder;
            // Only the no-more state is applied here, and while mNoMore is false the footer views
            // are left unchanged.
            if (mNoMore) {
                fvh.mFooterText.setText(R.string.no_more_events);
                fvh.mFooterProgress.setVisibility(View.GONE);
            }
        } else {
            final EventViewHolder eh = (EventViewHolder) holder;
            PanelEvent pe = getItem(position);
            if (pe.getDateEntered() == null) {
                eh.mEventDate.setVisibility(View.GONE);
            } else {
                String date = sDateFormatter.format(pe.getDateEntered());
                String time = sTimeFormatter.format(pe.getDateEntered());
                // Both parts must be non-empty before they are joined through the event_timestamp
                // string; otherwise the date row is hidden.
                if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                    eh.mEventDate.setText(mContext.getString(R.string.event_timestamp,
                            date, time));
                    eh.mEventDate.setVisibility(View.VISIBLE);
                } else {
                    eh.mEventDate.setVisibility(View.GONE);
                }
            }
            eh.mEventPartition.setText(mContext.getString(R.string.partition,
                    pe.getPartition()));
            eh.mEventSummary.setText(pe.getEventDescription());

            final String userZoneType = pe.getUserZoneType();
            final String userZoneAlias = pe.getUserZoneAlias();
            final int userZoneNumber = pe.getUserZoneNumber();
            // The user/zone line is built from type, number and alias, and a missing type hides
            // the whole line.
            if (TextUtils.isEmpty(userZoneType)) {
                eh.mEventUser.setVisibility(View.GONE);
            } else {
                eh.mEventUser.setText(userZoneType);
                // A literal "null" alias, in any letter case, counts as no alias, so type Zone
                // with number 3 gives "Zone: 3".
                if (TextUtils.isEmpty(userZoneAlias) || userZoneAlias.equalsIgnoreCase("null")) {
                    eh.mEventUser.append(": " + userZoneNumber);
                } else {
                    // With an alias, the number follows a space: type Zone, number 3 and alias
                    // Hall give "Zone 3: Hall", while a type other than zone or user stops at
                    // "Door 3" without the alias.
                    eh.mEventUser.append(" " + userZoneNumber);
                    if (userZoneType.equalsIgnoreCase("zone")) {
                        // For SIMON_CONNECT devices, the alias is passed to
                        // ZoneTextToken.getZoneName and its result is shown in place of the raw
                        // alias.
                        if (mDeviceType == DeviceType.SIMON_CONNECT) {
                            eh.mEventUser.append(": " + ZoneTextToken.getZoneName(mContext,
                                    userZoneAlias));
                        } else {
                            eh.mEventUser.append(": " + userZoneAlias);
                        }
                    } else if (userZoneType.equalsIgnoreCase("user")) {
                        eh.mEventUser.append(": " + userZoneAlias);
                    }
                }
                // Visibility is set in both branches because a recycled holder may have had this
                // line hidden.
                eh.mEventUser.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View v = mInflater.inflate(R.layout.list_footer_device_event, parent, false);
            return new FooterViewHolder(v);
        } else {
            View v = mInflater.inflate(R.layout.list_item_device_event, parent, false);
            return new EventViewHolder(v);
        }
    }

    /**
     * Does not notify the adapter, so the footer reflects the new flag only when it is next bound.
     */
    public void setNoMore(boolean noMore) {
        mNoMore = noMore;
    }

    /**
     * Affects rows bound after this call, and rows already on screen keep their old text until
     * they are rebound.
     */
    public void setPanelTimezone(TimeZone panelTimeZone) {
        sTimeFormatter.setTimeZone(panelTimeZone);
        sDateFormatter.setTimeZone(panelTimeZone);
    }

    private static final class EventViewHolder extends RecyclerView.ViewHolder {

        final TextView mEventDate;
        final TextView mEventPartition;
        final TextView mEventSummary;
        final TextView mEventUser;

        EventViewHolder(View v) {
            super(v);
            mEventDate        = v.findViewById(R.id.eventDate);
            mEventPartition   = v.findViewById(R.id.eventPartition);
            mEventSummary     = v.findViewById(R.id.eventSummary);
            mEventUser        = v.findViewById(R.id.eventUser);
        }
    }

    private static final class FooterViewHolder extends RecyclerView.ViewHolder {

        final TextView mFooterText;
        final ProgressBar mFooterProgress;

        FooterViewHolder(View v) {
            super(v);
            mFooterText     = v.findViewById(R.id.footerText);
            mFooterProgress = v.findViewById(R.id.footerProgress);
        }
    }
}
