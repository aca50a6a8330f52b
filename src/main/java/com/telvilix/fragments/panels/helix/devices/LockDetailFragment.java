/*
 * Shows and controls one Z-Wave door lock: it draws the lock mode, battery level and
 * bottom-navigation links from the device's JSON state, and turns switch toggles into lock or
 * unlock requests. sendCommands schedules state queries, and each one bumps the shared mMultiplier
 * counter so requests go out 125 ms apart. setupUI reads the desired state before the reported
 * state, and a desired doorLockOperationReport marks a change as pending. Time-parameter and
 * time-offset reports can trigger a single clock resync per reset, guarded by atomic flags, and
 * each consumed report is deleted from the row's stored state_data.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceUserListActivity;
import com.telvilix.activities.LockEventLogListActivity;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Demo;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDetailFragment extends BaseDeviceDetailFragment implements NavigationBarView.OnItemSelectedListener {
    private ProgressBar mBatteryLevel;
    private TextView mBatteryLevelText;
    private ConstraintLayout mBatteryWrapper;
    private BottomNavigationView mBottomNav;
    private ProgressBar mBusy;
    private String mJammed;
    private String mLock;
    private String mLocked;
    private String mLocking;
    private String mUnlocked;
    private String mUnlocking;
    /**
     * Support flags are set in sendCommands only when the matching command class exists and its
     * query is issued for the first time. setupUI checks them before it looks at any time report.
     */
    private final AtomicBoolean mSupportsTime = new AtomicBoolean();
    private final AtomicBoolean mSupportsTimeParameters = new AtomicBoolean();
    /**
     * Sync flags are flipped with getAndSet inside the maybeSync methods and cleared only by
     * reset(), so each resync request is scheduled at most once per reset cycle.
     */
    private final AtomicBoolean mTimeOffsetSynced = new AtomicBoolean();
    private final AtomicBoolean mTimeParamsSynced = new AtomicBoolean();

    /**
     * Only the lock switch is toggled here; the bottom navigation keeps its own enabled state from
     * setupUI.
     */
    void configureButtons(boolean enabled) {
        this.mState.setEnabled(enabled);
    }

    /**
     * Acts only when the best comm path is connected or isOnline() is false. It rebuilds the
     * lock's reported UTC time and compares it with the phone clock. Example: the lock reports
     * 12:00:00 UTC while the phone reads 12:11:00 UTC, so drift is 660000 ms, which is over 600000
     * and schedules a sync.
     */
    private void maybeSyncLockTimeParameters(JSONObject report) {
        if (CommPathChooser.getBestPath(this.mDeviceId).isConnected() || !isOnline()) {
            Calendar lockTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // clear() zeroes every field, including milliseconds, so only the reported fields
            // count. MONTH is zero-based, hence the minus one. Missing keys read as 0.
            lockTime.clear();
            lockTime.set(Calendar.YEAR, report.optInt("year"));
            lockTime.set(Calendar.MONTH, report.optInt("month") - 1);
            lockTime.set(Calendar.DAY_OF_MONTH, report.optInt("day"));
            lockTime.set(Calendar.HOUR_OF_DAY, report.optInt("hourUtc"));
            lockTime.set(Calendar.MINUTE, report.optInt("minuteUtc"));
            lockTime.set(Calendar.SECOND, report.optInt("secondUtc"));
            long drift = Math.abs(System.currentTimeMillis() - lockTime.getTimeInMillis());
            // Resync the lock clock once if it drifted more than ten minutes
            if (!this.mTimeParamsSynced.getAndSet(true) && drift > 600000L) {
                App.sScheduledExecutor.schedule(() -> {
                    CommPathChooser.getBestPath(this.mDeviceId).requestZwaveTimeParametersSync(this.mDeviceId, this.mNodeId);
                }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
            }
            // The report is dropped from stored state whether or not a sync was requested, so a
            // fresh report must arrive before the next check.
            removeCompoundStateElement(getActivity(), this.mDeviceId, this.mNodeId, "timeParametersReport");
        }
    }

    /**
     * Requests a timezone-offset sync only when the lock reports a nonzero hour or minute offset.
     * With a zero offset, neither the flag nor the stored report changes, so the check repeats on
     * every setupUI call.
     */
    private void maybeSyncTimeOffset(JSONObject report) {
        if (CommPathChooser.getBestPath(this.mDeviceId).isConnected() || !isOnline()) {
            int hourOffset = report.optInt("hourTzo");
            int minuteOffset = report.optInt("minuteTzo");
            if (hourOffset != 0 || minuteOffset != 0) {
                if (!this.mTimeOffsetSynced.getAndSet(true)) {
                    App.sScheduledExecutor.schedule(() -> {
                        CommPathChooser.getBestPath(this.mDeviceId).requestZwaveTimeOffsetSync(this.mDeviceId, this.mNodeId);
                    }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
                }
                removeCompoundStateElement(getActivity(), this.mDeviceId, this.mNodeId, "timeOffsetReport");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_detail, container, false);
    }

    /**
     * Does nothing unless the device is connected and online. Every branch returns false, so items
     * never show as selected, which matches the non-checkable setup in onViewCreated. Both
     * activities receive the same device_id and node_id extras.
     */
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (!isConnectedAndOnline(this.mDeviceId, isOnline())) {
            return false;
        }
        int itemId = menuItem.getItemId();
        if (itemId == R.id.manage_codes) {
            Intent intent = new Intent(getActivity(), DeviceUserListActivity.class);
            intent.putExtra("device_id", this.mDeviceId);
            intent.putExtra("node_id", this.mNodeId);
            startActivity(intent);
            return false;
        } else if (itemId != R.id.view_logs) {
            return false;
        } else {
            Intent intent = new Intent(getActivity(), LockEventLogListActivity.class);
            intent.putExtra("device_id", this.mDeviceId);
            intent.putExtra("node_id", this.mNodeId);
            startActivity(intent);
            return false;
        }
    }

    /**
     * Forces the notifications item visible after the base class prepares the menu.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.notifications).setVisible(true);
    }

    /**
     * Caches the status strings and views, then calls super last. Items 0 and 1 are made
     * uncheckable so the bar acts as two launch buttons. Any leftover time reports are removed on
     * creation, so a resync check only ever uses reports that arrive while this view exists.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.mJammed = getString(R.string.jammed);
        this.mLock = getString(R.string.lock);
        this.mLocked = getString(R.string.locked);
        this.mLocking = getString(R.string.locking);
        this.mUnlocked = getString(R.string.unlocked);
        this.mUnlocking = getString(R.string.unlocking);
        this.mIcon = view.findViewById(R.id.lock_icon);
        this.mState = view.findViewById(R.id.state);
        this.mStatus = view.findViewById(R.id.status);
        this.mBatteryLevel = view.findViewById(R.id.battery_level);
        this.mBatteryLevelText = view.findViewById(R.id.batt_level);
        this.mBatteryWrapper = view.findViewById(R.id.battery_wrapper);
        this.mBottomNav = view.findViewById(R.id.bottom_navigation);
        this.mBottomNav.setOnItemSelectedListener(this);
        this.mBottomNav.getMenu().getItem(0).setChecked(false);
        this.mBottomNav.getMenu().getItem(1).setChecked(false);
        this.mBottomNav.getMenu().getItem(0).setCheckable(false);
        this.mBottomNav.getMenu().getItem(1).setCheckable(false);
        this.mBusy = view.findViewById(R.id.busy_spinner);
        removeCompoundStateElement(getActivity(), this.mDeviceId, this.mNodeId, "timeParametersReport");
        removeCompoundStateElement(getActivity(), this.mDeviceId, this.mNodeId, "timeOffsetReport");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads state_data from the row matching both device id and node id, parses it (empty text
     * becomes an empty object), removes the key, and writes the JSON back. If no row matches or
     * the key is empty, nothing is written. Malformed JSON is printed and the row is left as it
     * was.
     */
    private void removeCompoundStateElement(Context context, String deviceId, int nodeId, String key) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ZWaveDevicesTable.CONTENT_URI, String.valueOf(nodeId));
        Cursor cursor = contentResolver.query(uri, new String[]{"state_data"}, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String stateData = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                try {
                    JSONObject state = TextUtils.isEmpty(stateData) ? new JSONObject() : new JSONObject(stateData);
                    // Removing a key that is absent still rewrites the row with the same JSON.
                    if (!TextUtils.isEmpty(key)) {
                        state.remove(key);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state_data", state.toString());
                        contentResolver.update(uri, contentValues, "device_id_fkey = ? AND _id = ?", new String[]{deviceId, String.valueOf(nodeId)});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    /**
     * Clearing the sync flags lets the next time reports trigger a resync again.
     */
    void reset() {
        super.reset();
        this.mTimeOffsetSynced.set(false);
        this.mTimeParamsSynced.set(false);
        this.mStatus.setText(this.mRefreshing);
    }

    /**
     * Each query is scheduled only if the marshaller says it is the first issue of that key for
     * mCommandRequestId. The log-count and user-count queries are also skipped once their
     * supported-count reports sit in the static state. Starting from mMultiplier 0 with all six
     * queries issued, the delays are 125, 250, 375, 500, 625 and 750 ms.
     */
    void sendCommands() throws Exception {
        super.sendCommands();
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "lockState")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveDoorLockMode(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("battery") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "battery")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveBatteryLevelState(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("doorLockLogging") && !this.mStaticStateData.has("doorLockLoggingRecordsSupportedReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "lockLog")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveDoorLockLogMaxCount(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("userCode") && !this.mStaticStateData.has("usersNumberReport") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "userCodes")) {
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveDoorLockUserMaxCount(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("timeParameters") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "timeParams")) {
            // The support flag is set before the query is scheduled, so setupUI may test for a
            // timeParametersReport before the reply arrives.
            this.mSupportsTimeParameters.set(true);
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveTimeParameters(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
        if (hasCommandClass("time") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(this.mCommandRequestId, "timeOffset")) {
            this.mSupportsTime.set(true);
            App.sScheduledExecutor.schedule(() -> {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveTimeOffset(this.mDeviceId, this.mNodeId);
            }, (this.mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
    }

    <T> void setDesiredState(T t) {
        // Builds a synthetic doorLockOperationReport with mode secured or unsecured and hands it
        // to processCompoundDesiredState for this node. setupUI then finds it in the desired state
        // and treats the change as pending. t is cast to Boolean, so any other type throws
        // ClassCastException.
        JSONObject report = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            report.put("commandClass", "doorLock");
            report.put("command", "doorLockOperationReport");
            String mode = "unsecured";
            // true means lock (secured) and false means unlock (unsecured), matching the switch's
            // checked state.
            if ((Boolean) t) {
                mode = "secured";
            }
            data.put("currentDoorLockMode", mode);
            report.put("data", data);
            ZWaveResponse.processCompoundDesiredState(this.mDeviceId, this.mNodeId, 0, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toggle shows locking or unlocking text, shows the spinner and records the desired state
     * before sending. In demo mode, Demo.updateLockState is called instead of the comm-path
     * request.
     */
    void setListeners() {
        this.mState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                this.mStatus.setText(this.mLocking);
            } else {
                this.mStatus.setText(this.mUnlocking);
            }
            this.mBusy.setVisibility(View.VISIBLE);
            setDesiredState(isChecked);
            if (App.sDemoMode) {
                Demo.updateLockState(getActivity(), this.mNodeId, isChecked);
            } else {
                CommPathChooser.getBestPath(this.mDeviceId).requestZwaveDoorLockModeChange(this.mDeviceId, this.mNodeId, isChecked);
            }
        });
    }

    /**
     * Rebuilds the whole screen from state. Without a stored name, the title falls back to the
     * lock label plus the node id, for example "Lock 7".
     */
    void setupUI() throws Exception {
        if (TextUtils.isEmpty(this.mDeviceName)) {
            this.mDeviceName = this.mLock + " " + this.mNodeId;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.mDeviceName);
        this.mStatus.setText(isResponding() ? this.mRefreshing : this.mNotResponding);
        this.mState.setEnabled(isReady());
        JSONObject lockReport = null;
        // The listener is removed before any setChecked call, so syncing the switch from state
        // never sends a lock command.
        this.mState.setOnCheckedChangeListener(null);
        boolean hasLogging = hasCommandClass("doorLockLogging");
        boolean hasUserCodes = hasCommandClass("userCode");
        Menu menu = this.mBottomNav.getMenu();
        menu.findItem(R.id.manage_codes).setEnabled(hasUserCodes);
        menu.findItem(R.id.manage_codes).setVisible(hasUserCodes);
        menu.findItem(R.id.view_logs).setEnabled(hasLogging);
        menu.findItem(R.id.view_logs).setVisible(hasLogging);
        HelixUser user = HelixUser.getUser(this.mDeviceId);
        // The bar is hidden when the lock has neither logging nor user codes, and also for any
        // user who is not the master user, even if both features exist.
        if (!hasLogging && !hasUserCodes || !user.isMasterUser()) {
            this.mBottomNav.setEnabled(false);
            this.mBottomNav.setVisibility(View.GONE);
        } else {
            this.mBottomNav.setEnabled(true);
            this.mBottomNav.setVisibility(View.VISIBLE);
        }
        // The switch defaults to unchecked, so a jammed or unknown mode leaves it unchecked.
        this.mState.setChecked(false);
        // A desired state means a lock change is still in progress
        boolean pending;
        if (this.mDesiredStateData.has("doorLockOperationReport")) {
            lockReport = this.mDesiredStateData.optJSONObject("doorLockOperationReport");
            pending = true;
        } else {
            if (this.mStateData.has("doorLockOperationReport")) {
                lockReport = this.mStateData.optJSONObject("doorLockOperationReport");
            }
            pending = false;
        }
        if (lockReport != null) {
            String mode = lockReport.optString("currentDoorLockMode");
            // A report with no mode shows the unlocked icon and the refreshing or not-responding
            // text, and leaves the spinner untouched.
            if (TextUtils.isEmpty(mode)) {
                this.mStatus.setText(isResponding() ? this.mRefreshing : this.mNotResponding);
                this.mIcon.setImageResource(R.drawable.lock_unlocked);
                this.mState.setChecked(false);
            } else {
                this.mState.setEnabled(isReady());
                if (pending) {
                    this.mBusy.setVisibility(View.VISIBLE);
                } else {
                    this.mBusy.setVisibility(View.INVISIBLE);
                }
                if (mode.equalsIgnoreCase("secured")) {
                    // While pending, the icon keeps its previous image and only the text shows
                    // locking; the icon changes once a non-pending report confirms the mode.
                    this.mStatus.setText(isResponding() ? pending ? this.mLocking : this.mLocked : this.mNotResponding);
                    if (!pending) {
                        this.mIcon.setImageResource(R.drawable.lock_locked);
                    }
                    this.mState.setChecked(true);
                } else if (mode.equalsIgnoreCase("unsecured")) {
                    this.mStatus.setText(isResponding() ? pending ? this.mUnlocking : this.mUnlocked : this.mNotResponding);
                    if (!pending) {
                        this.mIcon.setImageResource(R.drawable.lock_unlocked);
                    }
                    this.mState.setChecked(false);
                } else if (mode.equalsIgnoreCase("jammed")) {
                    this.mStatus.setText(isResponding() ? this.mJammed : this.mNotResponding);
                }
            }
        }
        // All three conditions must hold: no sync done yet, the time command class queried, and a
        // report present.
        if (!this.mTimeParamsSynced.get() && this.mSupportsTimeParameters.get() && this.mStateData.has("timeParametersReport")) {
            maybeSyncLockTimeParameters(this.mStateData.optJSONObject("timeParametersReport"));
        }
        if (!this.mTimeOffsetSynced.get() && this.mSupportsTime.get() && this.mStateData.has("timeOffsetReport")) {
            maybeSyncTimeOffset(this.mStateData.optJSONObject("timeOffsetReport"));
        }
        if (this.mStateData.has("batteryReport")) {
            this.mBatteryWrapper.setVisibility(View.VISIBLE);
            int level;
            Drawable drawable;
            if (isResponding()) {
                // A missing batteryLevel reads as 50, which shows orange.
                int reported = this.mStateData.optJSONObject("batteryReport").optInt("batteryLevel", 50);
                // 255 is reported as a low battery and shown as 15%
                level = Math.max(0, Math.min(reported == 255 ? 15 : reported, 100));
                drawable = level < 20
                        ? ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red)
                        : level < 50
                        ? ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_orange)
                        : ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_green);
                this.mBatteryLevelText.setVisibility(View.VISIBLE);
            } else {
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.vertical_progress_drawable_red);
                this.mBatteryLevelText.setVisibility(View.INVISIBLE);
                level = 5;
            }
            this.mBatteryLevel.setProgressDrawable(drawable);
            this.mBatteryLevel.setProgress(level);
            String levelText = level + "%";
            this.mBatteryLevelText.setText(levelText);
        } else {
            this.mBatteryWrapper.setVisibility(View.GONE);
        }
        // While a change is pending the switch keeps no listener, so taps cannot send a second
        // command until a later setupUI finds no desired state.
        if (!pending) {
            setListeners();
        }
    }
}
