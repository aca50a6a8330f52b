/*
 * Shows one barrier-operator node in a list row and lets the user open or close it with a switch.
 * After the base class parses the row, setupUI reads a "barrierOperatorReport" entry and uses it
 * to pick the switch position, status text, spinner and icon; a desired-state copy of that entry
 * wins over the reported state. Toggling the switch first shows a transitional label and records
 * the new desired state locally through setDesiredState, then sends the change to the hub, or to
 * the demo store in demo mode. setupUI detaches the switch listener before setting the switch and
 * reattaches it only when nothing is pending.
 */
package com.telvilix.adapters.viewholders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.handlers.ZWaveResponse;
import com.telvilix.util.Demo;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BarrierOperatorViewHolder extends BaseDeviceViewHolder {
  private final ImageView mIcon;
  private final TextView mStatus;
  private final SwitchCompat mState;
  private final TextView mName;
  private final ProgressBar mBusy;

  /**
   * Labels are resolved once here so that each setupUI call only assigns strings.
   */
  private final String mController;
  private final String mOpen;
  private final String mClosed;
  private final String mStopped;
  private final String mClosing;
  private final String mOpening;

  public BarrierOperatorViewHolder(
      View itemView, OnItemClickListener itemClickListener, OnItemLongClickListener longClickListener) {
    super(itemView, itemClickListener, longClickListener);
    mIcon = itemView.findViewById(R.id.garage_icon);
    mStatus = itemView.findViewById(R.id.status);
    mState = itemView.findViewById(R.id.state);
    mName = itemView.findViewById(R.id.name);
    mBusy = itemView.findViewById(R.id.busy_spinner);
    mController = mContext.getString(R.string.door_controller);
    mOpen = mContext.getString(R.string.open);
    mClosed = mContext.getString(R.string.closed);
    mStopped = mContext.getString(R.string.stopped);
    mClosing = mContext.getString(R.string.closing);
    mOpening = mContext.getString(R.string.opening);
  }

  @Override
  public void reset() {
    super.reset();
    mStatus.setText(mRefreshing);
  }

  @Override
  void sendCommands() throws Exception {
    // The base queries run first and advance mMultiplier, so the door-state request is queued
    // after them. Example: if the base scheduled three requests, mMultiplier becomes 4 and this
    // one runs at 4 × 125 = 500 ms.
    super.sendCommands();
    // Values are copied to locals so the delayed lambda uses this bind's device and node, even if
    // the fields are rebound before it runs.
    final String deviceId = mDeviceId;
    final int nodeId = mNodeId;
    if (sMarshaller.isFirstIssue(mCommandRequestId, "doorState")) {
      App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveGarageDoorState(deviceId, nodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  <T> void setDesiredState(T value) {
    // Builds an object shaped like a hub report,
    // {"commandClass":"barrierOperator","command":"barrierOperatorReport","data":{"state":...}},
    // so setupUI can read the pending value through the same key. A true value gives "open" and
    // false gives "closed". A non-Boolean value throws ClassCastException, which the JSONException
    // catch does not handle.
    JSONObject hubRequest = new JSONObject();
    JSONObject inner = new JSONObject();
    try {
      hubRequest.put("commandClass", "barrierOperator");
      hubRequest.put("command", "barrierOperatorReport");

      inner.put("state", (Boolean) value ? "open" : "closed");
      hubRequest.put("data", inner);

      ZWaveResponse.processCompoundDesiredState(mDeviceId, mNodeId, 0, hubRequest);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  void setListeners() {
    // The label and spinner update at once. The desired state is stored before the request is
    // sent.
    mState.setOnCheckedChangeListener((compoundButton, b) -> {
      if (b) {
        mStatus.setText(mOpening);
      } else {
        mStatus.setText(mClosing);
      }
      mBusy.setVisibility(View.VISIBLE);
      setDesiredState(b);
      if (App.sDemoMode) {
        Demo.updateGarageDoorState(mContext, mNodeId, b);
      } else {
        CommPathChooser.getBestPath(mDeviceId).requestZwaveGarageDoorStateChange(mDeviceId, mNodeId, b);
      }
    });
  }

  @Override
  void setupUI() {
    // With no friendly name the row shows the controller label plus the node id, for example
    // "<label> 7".
    if (TextUtils.isEmpty(mDeviceName)) {
      mDeviceName = mController + " " + mNodeId;
    }
    mName.setText(mDeviceName);
    mState.setEnabled(isReady());

    // The listener still fires when we programmatically set the state.
    mState.setOnCheckedChangeListener(null);

    JSONObject result = null;
    boolean busy = false;
    // A desired-state entry counts as busy whatever its value, so the spinner stays up and the
    // listener stays detached until that entry is gone.
    if (mDesiredStateData.has("barrierOperatorReport")) {
      result = mDesiredStateData.optJSONObject("barrierOperatorReport");
      busy = true;
    } else if (mStateData.has("barrierOperatorReport")) {
      result = mStateData.optJSONObject("barrierOperatorReport");
    }

    if (result != null) {
      String state = result.optString("state");

      // Reported "opening" or "closing" states also count as busy.
      busy |= ("opening".equals(state) || "closing".equals(state));
      mState.setEnabled(isReady());

      if (busy) {
        mBusy.setVisibility(View.VISIBLE);
      } else {
        mBusy.setVisibility(View.INVISIBLE);
      }

      // optString gives an empty string when "state" is missing, so a report without a state shows
      // the unknown icon and an unchecked switch.
      if (TextUtils.isEmpty(state)) {
        mState.setChecked(false);
        mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
        mIcon.setImageResource(R.drawable.garage_unknown);
      } else if (busy) {
        mIcon.setImageResource(R.drawable.garage_unknown);
        if ("opening".equals(state)) {
          mStatus.setText(isResponding() ? mOpening : mNotResponding);
        } else if ("closing".equals(state)) {
          mStatus.setText(isResponding() ? mClosing : mNotResponding);
        } else {
          mState.setChecked("open".equals(state));
          mStatus.setText(isResponding() ? ("open".equals(state) ? mOpening : mClosing) : mNotResponding);
        }
      } else if (state.equals("open")) {
        mState.setChecked(true);
        mStatus.setText(isResponding() ? mOpen : mNotResponding);
        mIcon.setImageResource(R.drawable.garage_open);
      } else if (state.equals("stopped")) {
        mState.setChecked(false);
        mStatus.setText(isResponding() ? mStopped : mNotResponding);
        mIcon.setImageResource(R.drawable.garage_unknown);
      } else {
        mState.setChecked(false);
        mStatus.setText(isResponding() ? mClosed : mNotResponding);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.garage_closed);
        Drawable brandedDrawable = Branding.getInstance().applyBranding(drawable);
        mIcon.setImageDrawable(brandedDrawable);
      }
    } else {
      mState.setChecked(false);
      mStatus.setText(isResponding() ? mRefreshing : mNotResponding);
      mIcon.setImageResource(R.drawable.garage_unknown);
    }

    // Only re-attach the switch listener while no door movement is pending.
    if (!busy) {
      setListeners();
    }
  }
}
