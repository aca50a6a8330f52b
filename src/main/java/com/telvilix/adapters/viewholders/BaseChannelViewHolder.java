/*
 * Binds a row for one channel of a multichannel node. The row's _id is the channel and
 * node_id_fkey is the node. processCursor parses the row itself instead of calling the base
 * version, keys marshaller requests per channel, and marks the channel as responding without any
 * online-status check. sendCommands replaces the base version and sends only multichannel
 * requests: the channel's capabilities when no command list is stored, and, for channels listing
 * sensorMultilevel, a staged discovery. That discovery asks for the supported sensors first, then
 * each sensor's scales, then readings, moving on as the earlier reports appear in
 * static_state_data.
 */
package com.telvilix.adapters.viewholders;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.helix.SensorScale;
import com.telvilix.enums.helix.SensorType;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseChannelViewHolder extends BaseDeviceViewHolder {
  int mChannelId;
  final String mChannel;

  BaseChannelViewHolder(View itemView, OnItemClickListener itemClickListener, OnItemLongClickListener longClickListener) {
    super(itemView, itemClickListener, longClickListener);
    mChannel = itemView.getContext().getString(R.string.channel);
    // This class's processCursor never changes the flag, so isReady for a channel depends only on
    // the online flag and the connection.
    mResponding.set(true);
  }

  @Override
  public void processCursor(Cursor c) throws Exception {
    // Unlike the base class, _id here is the channel id and the node id comes from node_id_fkey.
    mChannelId = c.getInt(c.getColumnIndexOrThrow("_id"));
    String command_data = c.getString(c.getColumnIndexOrThrow("command_data"));
    String desired_state_data = c.getString(c.getColumnIndexOrThrow("desired_state_data"));
    mDeviceName = c.getString(c.getColumnIndexOrThrow("friendly_name"));
    mDeviceId = c.getString(c.getColumnIndexOrThrow("device_id_fkey"));
    String error_data = c.getString(c.getColumnIndexOrThrow("error_data"));
    mNodeId = c.getInt(c.getColumnIndexOrThrow("node_id_fkey"));
    String state_data = c.getString(c.getColumnIndexOrThrow("state_data"));
    String static_data = c.getString(c.getColumnIndexOrThrow("static_state_data"));
    // An empty or null column becomes empty JSON, so parsing does not throw and later has() and
    // length() checks simply find nothing.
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
    if (TextUtils.isEmpty(static_data)) {
      static_data = "{}";
    }
    mStaticStateData = new JSONObject(static_data);

    // The channel suffix gives each channel its own deduplication keys. Example: device "d1", node
    // 5, channel 2 gives "d1_Node_5_Channel_2".
    mCommandRequestId = mDeviceId + "_Node_" + mNodeId + "_Channel_" + mChannelId;
    // Resetting to zero makes this bind's first scheduled request run at 125 ms.
    mMultiplier = 0;
    // A channel that is not ready schedules nothing, not even the online check the base class
    // sends.
    if (isReady()) {
      sendCommands();
    }
    setupUI();
  }

  @Override
  void sendCommands() throws Exception {
    final String deviceId = mDeviceId;
    final int nodeId = mNodeId;
    final int channelId = mChannelId;
    // Channel commands are fetched from the device via a multichannel capability request.
    if (mCommandData.length() == 0 && sMarshaller.isFirstIssue(mCommandRequestId, "commands")) {
      App.sScheduledExecutor.schedule(() ->
              CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelGetCapabilities(deviceId, nodeId, channelId),
              ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
    }
    // The branches follow which reports are already stored: the sensor list, then the scale list,
    // then the readings.
    if (hasCommandClass("sensorMultilevel")) {
      if (mStaticStateData.has("sensorMultilevelSupportedSensorReport")) {
        JSONObject sensorTypes = mStaticStateData.optJSONObject("sensorMultilevelSupportedSensorReport");
        if (sensorTypes != null) {
          // With both the sensor and the scale reports present, readings are requested with a
          // chosen scale.
          if (mStaticStateData.has("sensorMultilevelSupportedScaleReport")) {
            // The "sensorMultiReadings" key is also used by the branch without scales, so readings
            // from either stage are issued under one key for this id.
            if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings")) {
              Iterator<String> supportedSensors = sensorTypes.keys();
              while (supportedSensors.hasNext()) {
                String supportedSensor = supportedSensors.next();
                try {
                  // Only sensors flagged true are queried. Any exception for one sensor, such as
                  // an unrecognized type or a JSON error, is logged and the loop moves on to the
                  // next sensor.
                  if (sensorTypes.optBoolean(supportedSensor, false)) {
                    SensorType sensor = SensorType.getFromValue(supportedSensor);
                    JSONObject allSensors = mStaticStateData.optJSONObject("sensorMultilevelSupportedScaleReport");
                    if (allSensors == null) {
                      continue;
                    }
                    JSONObject currentSensor = allSensors.optJSONObject(sensor.getJsonString());
                    if (currentSensor == null) {
                      continue;
                    }
                    Iterator<String> supportedScales = currentSensor.keys();
                    SensorScale sensorScale = null;
                    // The scale used is the first one flagged true that the key iterator yields.
                    while (supportedScales.hasNext()) {
                      String supportedScale = supportedScales.next();
                      if (currentSensor.optBoolean(supportedScale, false)) {
                        sensorScale = SensorScale.getFromValue(supportedScale);
                        break;
                      }
                    }
                    JSONObject request = new JSONObject();
                    request.put("sensorType", sensor.getJsonString());
                    // If no scale is flagged true, the request carries only the sensor type.
                    if (sensorScale != null) {
                      request.put("sensorScale", sensorScale.getJsonString());
                    }
                    // Each request gets the next slot. Example: the third request scheduled in
                    // this bind runs at 3 × 125 = 375 ms.
                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", request), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          } else {
            // The sensor list is known but the scales are not, so scales are requested for each
            // supported sensor.
            if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiScales")) {
              Iterator<String> supportedSensors = sensorTypes.keys();
              while (supportedSensors.hasNext()) {
                String supportedSensor = supportedSensors.next();
                try {
                  if (sensorTypes.optBoolean(supportedSensor, false)) {
                    SensorType sensor = SensorType.getFromValue(supportedSensor);
                    JSONObject request = new JSONObject();
                    request.put("sensorType", sensor.getJsonString());
                    App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelSupportedGetScale", request), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            } else {
              if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReadings")) {
                Iterator<String> supportedSensors = sensorTypes.keys();
                while (supportedSensors.hasNext()) {
                  String supportedSensor = supportedSensors.next();
                  try {
                    if (sensorTypes.optBoolean(supportedSensor, false)) {
                      SensorType sensor = SensorType.getFromValue(supportedSensor);
                      JSONObject request = new JSONObject();
                      request.put("sensorType", sensor.getJsonString());
                      App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", request), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }
        }
      } else {
        // No sensor list is stored yet, so the supported sensors and a reading with no payload are
        // both requested. The key "sensorMultiReading" is separate from "sensorMultiReadings", so
        // the per-sensor readings can still be issued later.
        if (sMarshaller.isFirstIssue(mCommandRequestId, "supportedMultiSensors")) {
          App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelSupportedGetSensor", null), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
        if (sMarshaller.isFirstIssue(mCommandRequestId, "sensorMultiReading")) {
          App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(deviceId).requestZwaveMultiChannelCommand(deviceId, nodeId, channelId, "sensorMultilevelGet", null), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
      }
    }
  }
}
