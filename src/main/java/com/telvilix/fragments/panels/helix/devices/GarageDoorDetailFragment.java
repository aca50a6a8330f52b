/*
 * Shows and controls one Z-Wave garage door. onViewCreated binds the widgets and status labels
 * before handing over to the base class. setupUI redraws the icon, status text and switch from a
 * barrierOperatorReport, taken from the desired-state data first and the reported state data
 * otherwise. Toggling the switch shows the spinner, records a desired open or closed state, and
 * sends the change to the demo model or over the best comm path. While a change is pending or the
 * door is moving, setupUI leaves the switch listener detached.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageDoorDetailFragment extends BaseDeviceDetailFragment {
    private ProgressBar mBusy;
    /**
     * Localized status labels, loaded in onViewCreated so that setupUI only swaps cached strings.
     */
    private String mController, mOpen, mClosed, mStopped, mClosing, mOpening;

    @Override
    void configureButtons(boolean newState) {
        mState.setEnabled(newState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,  final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_door_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mController = getString(R.string.door_controller);
        mOpen = getString(R.string.open);
        mClosed = getString(R.string.closed);
        mStopped = getString(R.string.stopped);
        mClosing = getString(R.string.closing);
        mOpening = getString(R.string.opening);

        mIcon = view.findViewById(R.id.garage_icon);
        mState = view.findViewById(R.id.state);
        mStatus = view.findViewById(R.id.status);
        mBusy = view.findViewById(R.id.busy_spinner);

        // Called only after every widget and label above is assigned.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void reset() {
        super.reset();
        mStatus.setText(mRefreshing);
    }

    @Override
    void sendCommands() throws Exception {
        super.sendCommands();
        // Only the first "doorState" issue under the current request id schedules a query, so
        // repeated calls don't queue duplicates.
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "doorState")) {
            // mMultiplier is incremented before use, which staggers queued requests. For example,
            // 2 becomes 3, giving a 375 ms delay.
            App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorState(mDeviceId, mNodeId),
                    (mMultiplier += 1L) * 125L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    <T> void setDesiredState(final T val) {
        final JSONObject def = new JSONObject();
        final JSONObject state = new JSONObject();
        try {
            def.put("commandClass", "barrierOperator");
            def.put("command", "barrierOperatorReport");
            // val must be a Boolean: true maps to "open" and false to "closed".
            state.put("state", (Boolean) val ? "open" : "closed");
            def.put("data", state);
            // Stored as desired state under barrierOperatorReport, which setupUI checks before the
            // reported state.
            ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, def);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void setListeners() {
        // A checked switch means open and an unchecked switch means closed.
        mState.setOnCheckedChangeListener((s, v) -> {
            if (v) {
                mStatus.setText(mOpening);
            }
            else {
                mStatus.setText(mClosing);
            }
            mBusy.setVisibility(View.VISIBLE);
            // The desired state is recorded before the command goes out, so a redraw during the
            // request already shows the change as pending.
            setDesiredState(v);
            if (App.sDemoMode) {
                Demo.updateGarageDoorState(getActivity(), mNodeId, v);
            }
            else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorStateChange(mDeviceId, mNodeId, v);
            }
        });
    }

    @Override
    void setupUI() throws Exception {
        boolean issue = false;
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = mController + " " + mNodeId;
        }
        //noinspection ConstantConditions
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
        mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
        mState.setEnabled(isReady());
        // Detached so the setChecked calls below don't trigger a door command. It is reattached at
        // the end only when nothing is pending.
        mState.setOnCheckedChangeListener(null);
        JSONObject object = null;
        // Any desired-state entry counts as a pending change, even a settled value such as "open".
        if (mDesiredStateData.has("barrierOperatorReport")) {
            object = mDesiredStateData.optJSONObject("barrierOperatorReport");
            issue = true;
        }
        else if (mStateData.has("barrierOperatorReport")) {
            object = mStateData.optJSONObject("barrierOperatorReport");
        }
        if (object != null) {
            final String s = object.optString("state");
            // A reported moving door is treated as pending too.
            issue |= "opening".equals(s) || "closing".equals(s);
            mState.setEnabled(isReady());
            if (issue) {
                mBusy.setVisibility(View.VISIBLE);
            }
            else {
                mBusy.setVisibility(View.INVISIBLE);
            }
            if (TextUtils.isEmpty(s)) {
                mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_unknown);
                mState.setChecked(false);
            }
            else if (issue) {
                mIcon.setImageResource(R.drawable.garage_unknown);
                // For example, a pending desired "open" shows the opening label and a pending
                // "closed" shows the closing label. The switch position is left unchanged.
                if ("opening".equals(s) || "open".equals(s)) {
                    mStatus.setText(isResponding() ? mOpening : mNotResponding);
                }
                else {
                    mStatus.setText(isResponding() ? mClosing : mNotResponding);
                }
            }
            else if (s.equals("open")) {
                mStatus.setText(isResponding() ? mOpen : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_open);
                mState.setChecked(true);
            }
            else if (s.equals("stopped")) {
                mStatus.setText(isResponding() ? mStopped : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_unknown);
                mState.setChecked(false);
            }
            else {
                mStatus.setText(isResponding() ? mClosed : mNotResponding);
                mIcon.setImageResource(R.drawable.garage_closed);
                mState.setChecked(false);
            }
        }
        else {
            mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
            mIcon.setImageResource(R.drawable.garage_unknown);
            mState.setChecked(false);
        }
        // While a change is pending the listener stays null, so toggling the switch sends nothing
        // until a later setupUI finds no pending change.
        if (!issue) {
            setListeners();
        }
    }
}
