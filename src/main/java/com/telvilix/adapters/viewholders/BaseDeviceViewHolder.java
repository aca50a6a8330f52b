/*
 * Base for device rows. processCursor parses the row's JSON columns, works out whether the node is
 * responding from its error data and online-status report, and builds the request id. It then
 * sends node queries if the device is ready, or otherwise a one-off online check, and finally
 * calls the subclass's setupUI. Requests go through the path that CommPathChooser picks for the
 * device, on App's scheduled executor, spaced mMultiplier × 125 ms apart. A static
 * CommandMarshaller shared by every holder gates each request by request id and key. Subclasses
 * supply setupUI, setListeners and setDesiredState and may extend sendCommands.
 */
package com.telvilix.adapters.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.CommandMarshaller;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDeviceViewHolder extends BaseViewHolder {
  final AtomicBoolean mResponding = new AtomicBoolean();
  final AtomicBoolean mSupportsMultiChannel = new AtomicBoolean();
  /**
   * The marshaller is static, so deduplication state is shared across all holders and stays in
   * place when a holder is recycled for another row.
   */
  public static final CommandMarshaller sMarshaller = new CommandMarshaller();

  /**
   * The delay unit in milliseconds; the k-th request scheduled in a bind runs at k × 125 ms.
   */
  static final long COMMAND_SPACING_INTERVAL = 125;

  final Context mContext;
  final String mNotResponding;
  final String mRefreshing;

  String mCommandRequestId;
  JSONArray mCommandData;
  JSONObject mDesiredStateData;
  String mDeviceId;
  String mDeviceName;
  JSONObject mErrorData;
  int mNodeId;
  JSONObject mStateData;
  JSONObject mStaticStateData;
  /**
   * This flag changes only through setOnline and starts false, so isReady is false until
   * setOnline(true) is called.
   */
  private boolean mOnline;
  /**
   * The number of requests scheduled so far in the current bind. Each schedule pre-increments it
   * to get its delay.
   */
  int mMultiplier;

  BaseDeviceViewHolder(View itemView, OnItemClickListener itemClickListener, OnItemLongClickListener longClickListener) {
    super(itemView, itemClickListener, longClickListener);
    mContext = itemView.getContext();
    mNotResponding = mContext.getString(R.string.not_responding);
    mRefreshing = mContext.getString(R.string.refreshing);
  }

  boolean hasCommandClass(String commandClass) throws Exception {
    if (mCommandData == null) {
      return false;
    }
    for (byte b = 0; b < mCommandData.length(); ++b) {
      String command = mCommandData.getString(b);
      // The match ignores case, so "Battery" in command_data matches "battery".
      if (command.equalsIgnoreCase(commandClass)) {
        return true;
      }
    }
    return false;
  }

  boolean isReady() {
    // All three conditions must hold: the online flag is set, the node is responding, and the
    // chosen path reports that it is connected.
    return mOnline && mResponding.get() && CommPathChooser.getBestPath(mDeviceId).isConnected();
  }

  boolean isResponding() {
    return mResponding.get();
  }

  abstract <T> void setDesiredState(T obj);

  abstract void setListeners();

  abstract void setupUI() throws Exception;

  public void processCursor(Cursor c) throws Exception {
    String command_data = c.getString(c.getColumnIndexOrThrow("command_data"));
    String desired_state_data = c.getString(c.getColumnIndexOrThrow("desired_state_data"));
    mDeviceId = c.getString(c.getColumnIndexOrThrow("device_id_fkey"));
    mDeviceName = c.getString(c.getColumnIndexOrThrow("friendly_name"));
    String error_data = c.getString(c.getColumnIndexOrThrow("error_data"));
    // Here _id is the node id.
    mNodeId = c.getInt(c.getColumnIndexOrThrow("_id"));
    String state_data = c.getString(c.getColumnIndexOrThrow("state_data"));
    String static_state_data = c.getString(c.getColumnIndexOrThrow("static_state_data"));
    if (TextUtils.isEmpty(command_data)) {
      command_data = "[]";
    }
    mCommandData = new JSONArray(command_data);
    if (TextUtils.isEmpty(desired_state_data)) {
      desired_state_data = "{}";
    }
    mDesiredStateData = new JSONObject(desired_state_data);
    if (TextUtils.isEmpty(error_data)) {
      error_data = "{}";
    }
    mErrorData = new JSONObject(error_data);
    if (TextUtils.isEmpty(state_data)) {
      state_data = "{}";
    }
    mStateData = new JSONObject(state_data);
    if (TextUtils.isEmpty(static_state_data)) {
      static_state_data = "{}";
    }
    mStaticStateData = new JSONObject(static_state_data);
    // A sleeping device still counts as responding.
    boolean online = true;
    // A missing report or a non-object value leaves online true, and a report without "online"
    // also counts as online.
    if (mStateData.has("onlineStatusReport")) {
      JSONObject statusReport = mStateData.optJSONObject("onlineStatusReport");
      if (statusReport != null) {
        boolean deviceOnline = statusReport.optBoolean("online", true);
        boolean deviceSleeping = statusReport.optBoolean("sleeping", false);
        online = deviceOnline || deviceSleeping;
      }
    }
    // The error text is lowercased before the check, so an error mentioning "NodeOutOfRange" in
    // any case marks the node as not responding.
    mResponding.set(!error_data.toLowerCase().contains("nodeoutofrange") && online);
    mSupportsMultiChannel.set(hasCommandClass("multiChannel"));
    mCommandRequestId = mDeviceId + "_Node_" + mNodeId;
    mMultiplier = 0;
    if (isReady()) {
      sendCommands();
    } else if(mOnline && sMarshaller.isFirstIssue(mCommandRequestId, "check_online")) {
      final String deviceId = mDeviceId;
      final int nodeId = mNodeId;
      App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveCheckOnlineStatus(deviceId, nodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
    }
    setupUI();
  }

  public void reset() {
    // Clears the delay counter and this id's marshaller states, so the next bind can issue its
    // requests again.
    mMultiplier = 0;
    sMarshaller.resetDeviceCommandStates(mCommandRequestId);
  }

  void sendCommands() throws Exception {
    final String deviceId = mDeviceId;
    final int nodeId = mNodeId;
    if (sMarshaller.isFirstIssue(mCommandRequestId, "deviceName")) {
      // The name request is sent immediately rather than scheduled, so it does not use a delay
      // slot; the node id is passed twice.
      CommPathChooser.getBestPath(mDeviceId).requestZwaveDeviceNames(mDeviceId, mNodeId, mNodeId);
    }
    // The command-class list is requested only when the stored list is empty.
    if (mCommandData.length() == 0 && sMarshaller.isFirstIssue(mCommandRequestId, "commands")) {
      App.sScheduledExecutor.schedule(() ->
              CommPathChooser.getBestPath(deviceId).requestZwaveCommandClasses(deviceId, nodeId),
              ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
    }
    if (sMarshaller.isFirstIssue(mCommandRequestId, "last_online_state")) {
      App.sScheduledExecutor.schedule(() ->
              CommPathChooser.getBestPath(deviceId).requestZwaveCheckLastOnlineStatus(deviceId, nodeId),
              ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
    }
    // Battery and power-level queries need the class in command_data. When a first bind finds the
    // list empty, they are skipped and wait for a later bind whose command_data lists them.
    if (hasCommandClass("battery")) {
      if (sMarshaller.isFirstIssue(mCommandRequestId, "battery")) {
        App.sScheduledExecutor.schedule(() ->
                CommPathChooser.getBestPath(deviceId).requestZwaveBatteryLevelState(deviceId, nodeId),
                ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
      }
    }
    if (hasCommandClass("powerlevel")) {
      if (sMarshaller.isFirstIssue(mCommandRequestId, "powerlevel")) {
        App.sScheduledExecutor.schedule(() ->
                CommPathChooser.getBestPath(deviceId).requestZwavePowerLevel(deviceId, nodeId),
                ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
      }
    }
  }

  public void setOnline(boolean online) {
    mOnline = online;
  }
}
