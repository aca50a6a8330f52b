/*
 * Runs a Z-Wave node detail screen. Loader results pass the node row to processCursor, which
 * parses its JSON columns, sets the health icon and the responding flag, schedules status requests
 * when the node is ready, and then hands over to the subclass's setupUI. Each result of the
 * online-flag loader restarts the node loader, and also the channel loader when a channel list
 * exists, so an online change always re-reads the node. Pull-to-refresh resets the marshaller's
 * command states for this node and restarts the online loader. Subclasses supply setupUI,
 * setListeners and setDesiredState, and may override configureButtons, which gets a flag on each
 * online or socket change.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.MultiChannelCursorAdapter;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen for one Z-Wave node. Its loaders: 0 reads the node row, 1 reads the
 * device "online" flag, and 2 reads the hub's Z-Wave roles; where the layout has a channel list,
 * loader 3 reads the node's channel rows.
 */
public abstract class BaseDeviceDetailFragment extends SocketAwareFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        DeviceClickHandler.OnDeleteListener {

    /**
     * Spacing in milliseconds between scheduled requests in sendCommands. The nth scheduled
     * request waits n times this value, so the third waits 375 ms.
     */
    static final int COMMAND_SPACING_INTERVAL = 125;

    /**
     * Comes from setNodeId or from saved state, and processCursor overwrites it with the node
     * row's "_id".
     */
    protected int mNodeId;
    /**
     * Set in processCursor from whether the command classes include "multiChannel". It decides
     * whether the channel-count request is sent.
     */
    final AtomicBoolean mSupportsMultiChannel = new AtomicBoolean();
    SwitchCompat mState;
    TextView mStatus;
    ImageView mHealthIcon, mIcon;
    String mRefreshing, mNotResponding, mDeviceName;
    /**
     * The hub's online flag from loader 1, or the value passed to setOnline before that loader
     * delivers.
     */
    private boolean mOnline;
    private DeviceClickHandler mClickHandler;
    /**
     * Default table URI. onViewCreated replaces it with the node-specific URI before loader 0 is
     * first started.
     */
    private Uri mUri = ZWaveDevicesTable.CONTENT_URI;
    /**
     * Command class names parsed from "command_data". Until the first node row is processed it is
     * null, which hasCommandClass treats as no classes.
     */
    private JSONArray mCommandData;
    /**
     * True when the hub row reports it is Z-Wave primary, is the SUC, or has an SUC present. It
     * controls the delete and replace menu items.
     */
    private boolean mNodeListModifyable;
    /**
     * True only when "error_data" has no node-out-of-range marker and the status report counts as
     * a response.
     */
    private final AtomicBoolean mResponding = new AtomicBoolean();
    private String mDeviceTags;
    /**
     * Network health score, from 0 to 10, that picks the icon and legend text. When a report has
     * no score, it keeps its previous value.
     */
    private int mHealth;
    private boolean mAntiTheft;
    /**
     * False only when a status report says the node is neither online nor sleeping.
     */
    private boolean mZwaveResponse;
    /**
     * Parsed state columns; an empty column becomes an empty object. reset sets mStateData to null
     * until the next node row arrives.
     */
    JSONObject mStateData, mStaticStateData, mDesiredStateData;
    private SwipeRefreshLayout mSwipe;
    private MultiChannelCursorAdapter mChannelAdapter;
    /**
     * Key for the shared marshaller, built as hub id + "_Node_" + node id; node 5 on hub "abc"
     * gives "abc_Node_5".
     */
    String mCommandRequestId;
    /**
     * Step counter for sendCommands delays. processCursor and reset set it back to 0.
     */
    long mMultiplier;

    abstract <T> void setDesiredState(final T state);

    abstract void setListeners();

    abstract void setupUI() throws Exception;

    /**
     * Matches clz against each listed class ignoring case, so "Battery" matches "battery".
     */
    boolean hasCommandClass(final String clz) throws Exception {
        if (mCommandData == null) {
            return false;
        }

        for (byte i = 0; i < mCommandData.length(); ++i) {
            if (mCommandData.getString(i).equalsIgnoreCase(clz)) {
                return true;
            }
        }

        return false;
    }

    public boolean isOnline() {
        return mOnline;
    }

    /**
     * Needs both the hub online and the node responding. It gates sendCommands and the
     * socket-connected button state.
     */
    boolean isReady() {
        return mOnline && mResponding.get();
    }

    boolean isResponding() {
        return mResponding.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the ids saved in onSaveInstanceState so the loaders query the same node after
        // recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("node_id")) {
                mNodeId = savedInstanceState.getInt("node_id");
            }
        }

        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads the single row for this node from mUri, matched on hub id and node id.
        if (id == 0) {
            return new CursorLoader(getActivity(), mUri, null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[] { mDeviceId, String.valueOf(mNodeId) }, null);
        } else if (id == 1) {
            // Loader 1 reads only the "online" column of the hub row whose id is appended to the
            // URI.
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[] { "online" },
                    null,
                    null,
                    null);
        } else if (id == 3) {
            // Channel rows for this node, ordered by "_id".
            return new CursorLoader(getActivity(), ZWaveMultiChannelInfoTable.CONTENT_URI, null, "device_id_fkey = ? AND node_id_fkey = ?",
                    new String[] { mDeviceId, String.valueOf(mNodeId) }, "_id");
        }

        // Any other id, in practice 2, reads the hub's three Z-Wave role columns.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                new String[] { "zwave_primary",
                        "zwave_suc",
                        "zwave_suc_present" }, null, null, null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.device_popup_menu, menu);
    }

    @Override
    public void onDeviceDeleted() {
        getActivity().finish();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();

        if (id == 0) {
            // Stops the refresh spinner whenever the node load finishes, even when no row is
            // found.
            mSwipe.setRefreshing(false);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // A parse exception is printed and skipped. Fields set before the failure keep
                    // their new values, and setupUI is not reached for that row.
                    processCursor(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Menu visibility depends on the responding flag that processCursor has just updated.
            getActivity().invalidateOptionsMenu();
        } else if (id == 1) {
            // Online only when a row exists and the column is exactly 1.
            mOnline = cursor != null
                    && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("online"))
                    == 1;
            if (mOnline) {
                // When the hub is online, buttons are enabled only if the shared web socket is
                // subscribed to this hub.
                configureButtons(SharedWebSocket.getInstance().isSubscribedToDevice(mDeviceId));
            } else {
                configureButtons(false);
            }
            // Re-reads the node row so processCursor runs again with the new online flag, which
            // may send requests.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            // The channel adapter exists only when the layout has a channel list.
            if (mChannelAdapter != null) {
                mChannelAdapter.setOnline(mOnline);
                LoaderManager.getInstance(this).restartLoader(3, null, this);
            }
        } else if (id == 3) {
            mChannelAdapter.swapCursor(cursor);
        } else {
            // Starts as false, so a missing hub row hides delete and replace.
            mNodeListModifyable = false;

            if (cursor != null && cursor.moveToFirst()) {
                final boolean primary = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_primary")) == 1;
                final boolean suc = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_suc")) == 1;
                final boolean sucPresent = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_suc_present")) == 1;
                // Any one of the three roles is enough to allow node-list changes.
                mNodeListModifyable = primary || suc || sucPresent;
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When the connection and online check fails, the selection is consumed and nothing is
        // done.
        if (!isConnectedAndOnline(mDeviceId, isOnline())) {
            return true;
        }

        // The handler was built with only the hub id, so it gets the current name, node and tags
        // on each click.
        mClickHandler.setSelectedDeviceName(mDeviceName);
        mClickHandler.setSelectedNodeId(mNodeId);
        mClickHandler.setSelectedDeviceTags(mDeviceTags);

        if (mClickHandler.onMenuItemClick(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        HelixUser user = HelixUser.getUser(mDeviceId);

        // Delete and replace are shown only to the hub's master user, only while the node is not
        // responding, and only when the hub can change its node list. A responding node hides
        // both.
        menu.findItem(R.id.delete_device).setVisible(!isResponding()
            && user.isMasterUser() && mNodeListModifyable);

        menu.findItem(R.id.replace_device).setVisible(!isResponding()
            && user.isMasterUser() && mNodeListModifyable);

        menu.findItem(R.id.notifications).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // When the check fails, the spinner stops at once. Otherwise it keeps spinning until
        // loader 0 finishes.
        if (!isConnectedAndOnline(mDeviceId, isOnline())) {
            mSwipe.setRefreshing(false);
            return;
        }

        reset();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("device_id", mDeviceId);
        savedInstanceState.putInt("node_id", mNodeId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSocketConnected() {
        // Uses full readiness rather than subscription state, unlike the online-loader path.
        configureButtons(isReady());
    }

    @Override
    public void onSocketDisconnected() {
        configureButtons(false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Cached strings for subclasses to use.
        mNotResponding = getString(R.string.not_responding);
        mRefreshing = getString(R.string.refreshing);

        mHealthIcon = v.findViewById(R.id.health);
        mHealthIcon.setOnClickListener(v1 -> showHealthIconLegend());

        mSwipe = v.findViewById(R.id.swiperefresh);
        mSwipe.setOnRefreshListener(this);

        mClickHandler = new DeviceClickHandler(getActivity(), getChildFragmentManager(),
                mDeviceId, getView());
        mClickHandler.setDeleteListener(this);

        androidx.recyclerview.widget.RecyclerView channels = v.findViewById(R.id.channels);
        if (channels != null) {
            mChannelAdapter = new MultiChannelCursorAdapter(getActivity());
            channels.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getActivity()));
            channels.setAdapter(mChannelAdapter);
        }

        // Resolved before any loader starts, because loader 0 reads mUri and depends on mDeviceId
        // and mNodeId being set already.
        mUri = ZWaveResponseUtil.getZwaveNodeUri(getActivity().getContentResolver(),
                mDeviceId, mNodeId);

        // Only loaders 1 and 2 start here; loaders 0 and 3 are started from loader 1's result.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    void configureButtons(boolean isOnline) {
    }

    void processCursor(Cursor c) throws Exception {
        // getColumnIndexOrThrow throws when a column is missing, which ends processing for this
        // row.
        mDeviceTags = c.getString(c.getColumnIndexOrThrow("tags"));
        final String commandData = c.getString(c.getColumnIndexOrThrow("command_data"));
        final String desiredStateData = c.getString(c.getColumnIndexOrThrow("desired_state_data"));
        mDeviceId = c.getString(c.getColumnIndexOrThrow("device_id_fkey"));
        mDeviceName = c.getString(c.getColumnIndexOrThrow("friendly_name"));
        String errorData = c.getString(c.getColumnIndexOrThrow("error_data"));
        mNodeId = c.getInt(c.getColumnIndexOrThrow("_id"));
        final String stateData = c.getString(c.getColumnIndexOrThrow("state_data"));
        final String staticStateData = c.getString(c.getColumnIndexOrThrow("static_state_data"));

        // An empty or null column becomes an empty JSON array or object, so the later lookups
        // never see null.
        mCommandData = new JSONArray(TextUtils.isEmpty(commandData) ? "[]" : commandData);

        mDesiredStateData = new JSONObject(TextUtils.isEmpty(desiredStateData) ? "{}" : desiredStateData);

        if (TextUtils.isEmpty(errorData)) {
            errorData = "{}";
        }

        mStateData = new JSONObject(TextUtils.isEmpty(stateData) ? "{}" : stateData);

        mStaticStateData = new JSONObject(TextUtils.isEmpty(staticStateData) ? "{}" : staticStateData);

        // With no status report, the node is treated as responding, not anti-theft locked, with
        // health 0, and the icon is hidden.
        if (!mStateData.has("onlineStatusReport")) {
            mZwaveResponse = true;
            mAntiTheft = false;
            mHealth = 0;
            mHealthIcon.setVisibility(View.GONE);
        } else {
            JSONObject nodeReport = mStateData.optJSONObject("onlineStatusReport");
            if (nodeReport == null) {
                mZwaveResponse = true;
                mAntiTheft = false;
                mHealth = 0;
                mHealthIcon.setVisibility(View.GONE);
            } else {
                // A missing "online" defaults to true, and a sleeping node also counts as a
                // response; {"online":false,"sleeping":true} gives true.
                mZwaveResponse = nodeReport.optBoolean("online", true)
                        || nodeReport.optBoolean("sleeping", false);
                mAntiTheft = nodeReport.optBoolean("antitheftLocked", false);

                if (nodeReport.has("lastNetworkHealthScore")) {
                    mHealth = nodeReport.optInt("lastNetworkHealthScore");
                    mHealthIcon.setVisibility(View.VISIBLE);
                } else {
                    mHealthIcon.setVisibility(View.GONE);
                }
            }
        }

        // No response or an anti-theft lock overrides the health score with a red alert icon,
        // shown even when no score exists. mutate keeps the tint from spreading to other users of
        // the same drawable.
        if (!mZwaveResponse || mAntiTheft) {
            mHealthIcon.setImageResource(R.drawable.alert);
            DrawableCompat.setTint(DrawableCompat.wrap(mHealthIcon.getDrawable()).mutate(),
                    ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
            mHealthIcon.setVisibility(View.VISIBLE);
        } else {
            // Score buckets are 0, 1–3, 4–5, 6–7 and 8–10. A value outside these ranges leaves the
            // current image in place.
            switch (mHealth) {
                case 0:
                    mHealthIcon.setImageResource(R.drawable.network_health_0);
                    break;

                case 1:
                case 2:
                case 3:
                    mHealthIcon.setImageResource(R.drawable.network_health_1);
                    break;

                case 4:
                case 5:
                    mHealthIcon.setImageResource(R.drawable.network_health_2);
                    break;

                case 6:
                case 7:
                    mHealthIcon.setImageResource(R.drawable.network_health_3);
                    break;

                case 8:
                case 9:
                case 10:
                    mHealthIcon.setImageResource(R.drawable.network_health_4);
                    break;
            }
        }

        // The error text is lowercased before matching, so "NodeOutOfRange" in any case marks the
        // node as not responding.
        mResponding.set(!errorData.toLowerCase().contains("nodeoutofrange") && mZwaveResponse);

        mSupportsMultiChannel.set(hasCommandClass("multiChannel"));

        mCommandRequestId = mDeviceId + "_Node_" + mNodeId;

        // Resets the step so the first scheduled request of this pass waits 125 ms.
        mMultiplier = 0;

        // Requests are sent only when the hub is online and the node responds.
        if (isReady()) {
            sendCommands();
        }

        // Runs last, so subclasses see every field set above.
        setupUI();
    }

    void reset() {
        mMultiplier = 0;

        // Resets the marshaller's command states stored under this node's key before reloading.
        BaseDeviceViewHolder.sMarshaller.resetDeviceCommandStates(mCommandRequestId);

        mStateData = null;
        // Restarting loader 1 leads to loader 0 restarting, and so to processCursor running again.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    // Follow-up requests are staggered COMMAND_SPACING_INTERVAL ms apart
    void sendCommands() throws Exception {
        // The name request is sent right away and does not advance mMultiplier. The scheduled
        // lambdas read mDeviceId and mNodeId when they run.
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "deviceName")) {
            CommPathChooser.getBestPath(mDeviceId)
                    .requestZwaveDeviceNames(mDeviceId, mNodeId, mNodeId);
        }

        // Command classes are requested only while none are known. With an empty list, only this
        // request (125 ms) and the online check (250 ms) get scheduled, because the later checks
        // need known classes.
        if (mCommandData.length() == 0
                && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "commands")) {
            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCommandClasses(mDeviceId, mNodeId),
                    COMMAND_SPACING_INTERVAL * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "online")) {
            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCheckOnlineStatus(mDeviceId, mNodeId),
                    COMMAND_SPACING_INTERVAL * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        // With classes known and every check issued for the first time, the online check runs at
        // 125 ms, channels at 250 ms and battery at 375 ms.
        if (mSupportsMultiChannel.get()
                && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "channels")) {
            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId).requestZwaveMultiChannelEndpointsCount(mDeviceId, mNodeId),
                    COMMAND_SPACING_INTERVAL * ++mMultiplier, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("battery")
                && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "battery")) {
            App.sScheduledExecutor.schedule(
                    () -> CommPathChooser.getBestPath(mDeviceId).requestZwaveBatteryLevelState(mDeviceId, mNodeId),
                    COMMAND_SPACING_INTERVAL * ++mMultiplier, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Must be set before the view is created unless saved state supplies it, because onViewCreated
     * builds the node URI from it.
     */
    public void setNodeId(final int nodeId) {
        mNodeId = nodeId;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    private void showHealthIconLegend() {
        // No dialog opens when the icon has no drawable.
        if (mHealthIcon.getDrawable() == null) {
            return;
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_zwave_health_legend, null, false);

        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(mHealthIcon.getDrawable());

        TextView text = view.findViewById(R.id.text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(view)
                .setTitle(R.string.dialog_zwave_signal_strength_title)
                .setPositiveButton(R.string.close, null);

        // The legend checks anti-theft first, then no response, then the health score. Here scores
        // 6–10 all give the green text, and Optimize is offered only for scores 1–5.
        if (mAntiTheft) {
            text.setText(R.string.dialog_anti_theft);
        } else if (!mZwaveResponse){
            text.setText(R.string.dialog_no_response_failure);
        } else {
            switch (mHealth) {
                case 0:
                    text.setText(R.string.dialog_offline_signal_strength);
                    break;

                case 1:
                case 2:
                case 3:
                    text.setText(R.string.dialog_red_signal_strength);
                    builder.setNeutralButton(R.string.optimize, (dialog, which) ->
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNode(mDeviceId, mNodeId));
                    break;

                case 4:
                case 5:
                    text.setText(R.string.dialog_yellow_signal_strength);
                    builder.setNeutralButton(R.string.optimize, (dialog, which) ->
                        CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNode(mDeviceId, mNodeId));
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    text.setText(R.string.dialog_green_signal_strength);
                    break;
            }
        }

        final AlertDialog dialog = builder.create();
        // Branding is applied from the show listener, after the dialog's views exist.
        dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
