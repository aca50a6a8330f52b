/*
 * Turns raw response packets from a P2P device into JSON objects for a BaseCmdListener, and runs
 * the password-based login exchange. baseProcess parses a control header, copies out the payload
 * that follows it, and switches on the control type. Each branch decodes the payload with a
 * matching response class or by fixed byte offsets, then calls onCommand with a Constant response
 * id. loginProcess reads an auth header and does one of three things: reports failure, answers a
 * challenge by AES-encrypting it with the password, or decrypts the session key and queues four
 * status requests through onSendCommand. The listener and password are set once in the constructor
 * and shared by both entry points; each call builds its other state locally.
 */
package com.norromex.processor;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.decoder.util.AESCodec;
import com.norromex.beans.IPCCmdBean;
import com.norromex.command.BasicCmdUtil;
import com.norromex.globol.Constant;
import com.norromex.globol.JSWException;
import com.norromex.module.JswP2PCamera;
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.EventInfo;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.extend.Ex_IOCTRLCustomName;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLFormatExtStorageResp;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.p2p.extend.Ex_IOCTRLGetVideoParameterResp;
import com.p2p.extend.Ex_IOCTRLLightControl;
import com.p2p.extend.Ex_IOCTRLListEventResp;
import com.p2p.extend.Ex_IOCTRLMotionMask;
import com.p2p.extend.Ex_IOCTRLObjectDetection;
import com.p2p.extend.Ex_IOCTRLOnOffValue;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.extend.Ex_IOCTRLRemoveEventResp;
import com.p2p.extend.Ex_IOCTRLSensorSetup;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.p2p.extend.Ex_SWifiAp;
import com.p2p.extend.Packet;
import com.p2p.extend.SensorInfo;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPPP_NetInfo;
import com.p2pcamera.WiFiListParam;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCmdProcessor implements AUTH_AV_IO_Proto {

   private static final String TAG = "BaseCmdProcessor";

   /**
    * Receives every decoded result and every outgoing command. It may be null: baseProcess then
    * returns before decoding anything, and loginProcess checks it before each callback.
    */
   private final BaseCmdListener mListener;

   /**
    * Used as the AES key in both login steps, via getBytes with the platform default charset. It
    * is never null because the constructor replaces null with an empty string.
    */
   private final String mPassword;

   private Bitmap snapShotbitmap;

   /**
    * Callback surface through which all output of this processor leaves it; nothing is returned
    * directly from baseProcess or loginProcess.
    */
   public interface BaseCmdListener {

      /**
       * Receives the whole 32-byte output buffer of the AES decryption, not just the bytes the
       * decryption reported.
       */
      void onLoginSuccess(byte[] session);

      void onLoginFail();

      /**
       * Called with commands this processor needs sent back to the device: the login answer and
       * the four status requests that follow a successful login.
       */
      void onSendCommand(IPCCmdBean cmdBean);

      /**
       * The command is a Constant.RESP_* id. Depending on the response type, data is the payload,
       * the whole packet, an event snapshot, or null.
       */
      void onCommand(int command, JSONObject jsonObject, byte[] data);
   }

   /**
    * Null and empty passwords both become "", so later getBytes calls on mPassword cannot throw.
    */
   public BaseCmdProcessor(BaseCmdListener listener, String password) {
      mListener = listener;
      if (TextUtils.isEmpty(password)) {
         password = "";
      }
      mPassword = password;
   }

   /**
    * Only the bytes of data are read; the decoded header decides both the payload length and which
    * branch runs. JSONException can propagate out of any put call, and no branch catches it except
    * the one that wraps its own body in a try block.
    */
   public void baseProcess(int ioType, byte[] data) throws JSWException, JSONException {
      AVIOCtrlHead head = new AVIOCtrlHead();
      // The header is read from offset 0, so data must start with the header and not with any
      // outer framing.
      head.setData(data, 0);
      Log.v(TAG, "myDoIOCtrl, Type=" + head.getIOCtrlType() + " data length:" + head.getDataSize());

      // With no listener there is nowhere to deliver results, so the packet is not even
      // length-checked.
      if (mListener == null) {
         return;
      }

      // One fresh object per packet, so keys from an earlier response never leak into the next
      // callback.
      JSONObject jsonObject = new JSONObject();

      // payload follows the 16-byte io control header
      int dataLength = head.getDataSize();
      // Rejects a negative size or one larger than the bytes after the header. For example, a
      // 40-byte packet can carry at most 24 payload bytes, so a claimed size of 30 returns without
      // a callback. A packet shorter than 16 bytes makes the right side negative and is also
      // rejected.
      if (dataLength < 0 || data.length - 16 < dataLength) {
         Log.w(TAG, "myDoIOCtrl, invalid data length:" + dataLength + " packet length:" + data.length);
         return;
      }
      // The payload is copied into its own array so parsers and listeners index it from 0 rather
      // than from 16.
      byte[] dataReceived = new byte[dataLength];
      System.arraycopy(data, 16, dataReceived, 0, head.getDataSize());

      // Many branches first check that the payload is long enough for the offsets they read. When
      // that check fails the branch ends silently with no callback. Two types share a branch where
      // both carry the same layout.
      switch (head.getIOCtrlType()) {
         case 24:
         case 26:
            if (head.getDataSize() >= 8) {

               Ex_IOCTRLGetVideoParameterResp resp = new Ex_IOCTRLGetVideoParameterResp();
               resp.setData(dataReceived, 0);
               int quality = resp.getQuality();
               // Only the value 2 maps to "low"; every other quality value, including unknown
               // ones, is reported as "high".
               if (quality == 0x02) {
                  jsonObject.put("video_quality", "low");
               } else {
                  jsonObject.put("video_quality", "high");
               }
               int env = resp.getEnvironment();
               // Values other than 0 and 1 all fall to "outdoor", so an unexpected value is never
               // left out.
               switch (env) {
                  case 0:
                     jsonObject.put("environment", "50hz");
                     break;
                  case 1:
                     jsonObject.put("environment", "60hz");
                     break;
                  default:
                     jsonObject.put("environment", "outdoor");
                     break;
               }
               int orientation = resp.getOrientation();
               // Orientation values outside 0 to 3 leave video_flip absent from the JSON, but the
               // callback still fires.
               switch (orientation) {
                  case 0:
                     jsonObject.put("video_flip", "normal");
                     break;
                  case 1:
                     jsonObject.put("video_flip", "flip");
                     break;
                  case 2:
                     jsonObject.put("video_flip", "mirror");
                     break;
                  case 3:
                     jsonObject.put("video_flip", "both");
                     break;
               }
               mListener.onCommand(Constant.RESP_VideoParam, jsonObject, null);
            }
            break;
         case 129:
         case 131:
            if (head.getDataSize() >= 8) {
               Ex_IOCTRLGetVideoBrightnessResp resp = new Ex_IOCTRLGetVideoBrightnessResp();
               resp.setData(dataReceived, 0);
               int brightness = resp.getBrightnessValue();
               jsonObject.put("brightness", brightness);
               mListener.onCommand(Constant.RESP_VideoBrightness, jsonObject, null);
            }
            break;
         case 6:
            // The device-info parser needs 56 payload bytes; shorter replies produce no
            // RESP_DeviceVerInfo at all.
            if (head.getDataSize() >= 56) {
               Ex_IOCTRLDeviceInfoResp deviceInfoResp = new Ex_IOCTRLDeviceInfoResp();
               deviceInfoResp.setData(dataReceived, 0);

               jsonObject.put("fw_version", deviceInfoResp.getFWVersion());
               // manual_enable is derived, not read directly: it is true whenever the total
               // reported by the response is above zero.
               jsonObject.put("manual_enable", deviceInfoResp.getTotal() > 0);
               jsonObject.put("model_name", deviceInfoResp.getModel());
               jsonObject.put("free_mb", deviceInfoResp.getFreeInMB());
               jsonObject.put("total_mb", deviceInfoResp.getTotalInMB());
               jsonObject.put("mcu_version", deviceInfoResp.getMcuVersion());
               jsonObject.put("sd_status", deviceInfoResp.getSdCardString());
               jsonObject.put("new_fw_version", deviceInfoResp.getServerFwVersion());
               jsonObject.put("need_upgrade", deviceInfoResp.isFirmwareNeedUpgrade());

               st_PPPP_NetInfo st_pppp_netInfo = new st_PPPP_NetInfo();
               // This runs a local network detection on the calling thread as part of handling the
               // reply. The IP and NAT fields are added only when it returns 0, so callers must
               // treat lan_ip, wan_ip and nat_type as optional.
               int ret = PPCS_APIs.PPCS_NetworkDetect(st_pppp_netInfo, 0);
               if (ret == 0) {
                  jsonObject.put("lan_ip", st_pppp_netInfo.getLanIP());
                  jsonObject.put("wan_ip", st_pppp_netInfo.getWanIP());
                  jsonObject.put("nat_type", st_pppp_netInfo.getNatType());
               }
               mListener.onCommand(Constant.RESP_DeviceVerInfo, jsonObject, null);
            }
            break;
         case 22:
            if (dataLength >= 1) {
               // A zero first byte means success. For example, byte 0 gives result 0 and the
               // string "true", while byte 5 gives result 1 and "false". The flag is sent as a
               // string, not a boolean.
               int result = dataReceived[0] == 0 ? 0 : 1;
               jsonObject.put("result", result == 0 ? "true" : "false");
               mListener.onCommand(Constant.RESP_SetPassword, jsonObject, null);
            }
            break;
         case 28:
         case 30: {
            if (head.getDataSize() >= 4) {
               // WiFiListParam parses the whole payload, and the same payload is also passed to
               // the listener as raw data for callers needing fields not copied into the JSON.
               WiFiListParam wiFiListParam = new WiFiListParam(dataReceived);
               List<Ex_SWifiAp> wiFiApList = wiFiListParam.getWiFiList();
               JSONArray jsonArray = new JSONArray();
               for (Ex_SWifiAp swifiAp : wiFiApList) {
                  JSONObject wifi = new JSONObject();
                  wifi.put("ssid", swifiAp.getSSIDString());
                  wifi.put("enctype", swifiAp.enctype);
                  wifi.put("mode", swifiAp.mode);
                  wifi.put("signal", swifiAp.signal);
                  wifi.put("status", swifiAp.status);
                  jsonArray.put(wifi);
               }
               jsonObject.put("wifi_list", jsonArray);
               jsonObject.put("isConnected", wiFiListParam.isWifiConnected());
               jsonObject.put("status", wiFiListParam.getStatus());
               // The current SSID is trimmed so fixed-width padding from the payload does not
               // reach the listener.
               jsonObject.put("ssid", wiFiListParam.getSSID().trim());
               mListener.onCommand(Constant.RESP_WifiList, jsonObject, dataReceived);
            }
         }
         break;
         case 8:
            System.out.println("P2PDev, IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP");
            if (head.getDataSize() >= 12) {
               // This parser reads straight from the full packet at offset 16, which is where the
               // copied payload also starts.
               Ex_IOCTRLPlayRecordResp resp = new Ex_IOCTRLPlayRecordResp(data, 16);
               int cmd = resp.getCmd();
               // Only sub-commands 16, 20 and 19 are reported; any other value is consumed with no
               // callback. Only the start case carries file size and packet count.
               if (cmd == 16) {
                  jsonObject.put("file_size", resp.getFileSize());
                  jsonObject.put("file_packet", resp.getFilePacket());
                  mListener.onCommand(Constant.RESP_DownloadStart, jsonObject, null);

               } else if (cmd == 20) {
                  mListener.onCommand(Constant.RESP_DownloadEnd, jsonObject, null);

               } else if (cmd == 19) {
                  mListener.onCommand(Constant.RESP_DownloadCancel, jsonObject, null);

               }
            }
            break;
         case 9:
            // There is no length check here. A payload shorter than 2 bytes throws an index
            // exception that is caught and printed, so no callback is made. A byte value of
            // exactly 1 means enabled.
            try {
               jsonObject.put("autotrack", dataReceived[1] == 1);
               mListener.onCommand(Constant.RESP_Autotrack, jsonObject, null);
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 55:
         case 57: {
            if (dataLength >= 15) {
               // The whole payload, not just the first 14 bytes, is turned into the time string
               // and handed to Constant.formatUTC.
               String szTime = Packet.byteArrayToString(dataReceived, 0, dataLength);
               int dayLightSaving = 0;
               // Only a byte value of exactly 1 at offset 14 turns daylight saving on; any other
               // value reports false.
               if (dataReceived[14] == 1) {
                  dayLightSaving = 1;
               }
               jsonObject.put("timezone", Constant.formatUTC(szTime));
               jsonObject.put("daylightSaving", dayLightSaving != 0);
               mListener.onCommand(Constant.RESP_TimeZone, jsonObject, null);
            }
         }
         break;
         case 66:
         case 68:
            if (head.getDataSize() >= 5) {
               // The mode is taken from the fifth payload byte, and the payload is forwarded as
               // raw data alongside the JSON value.
               JswP2PCamera.MotionMode mode = JswP2PCamera.MotionMode.getFromValue(dataReceived[4]);
               jsonObject.put("motionDetectMode", mode.getJsonValue());
               mListener.onCommand(Constant.RESP_MotionMode, jsonObject, dataReceived);
            }

            break;
         case 11:

            if (dataLength >= 12) {
               Ex_IOCTRLListEventResp resp = new Ex_IOCTRLListEventResp(dataReceived);
               // When the end flag is set, the listener receives RESP_SystemBusy with an empty
               // JSON object rather than an empty list.
               if (resp.getEventEndFlag() == -1) {// end of event list
                  mListener.onCommand(Constant.RESP_SystemBusy, jsonObject, null);

               } else {
                  // Each event becomes one JSON object, keeping the order of the parsed list.
                  JSONArray jsonArray = new JSONArray();
                  List<EventInfo> eventInfoList = resp.getEventInfoList();
                  for (EventInfo event : eventInfoList) {
                     JSONObject jobj = new JSONObject();
                     jobj.put("camIndex", event.camIndex);
                     jobj.put("eventType", event.EventType);
                     jobj.put("utcTime", event.utcTime);
                     jobj.put("eventStatus", event.EventStatus);
                     jsonArray.put(jobj);
                  }
                  jsonObject.put("event_list", jsonArray);
                  mListener.onCommand(Constant.RESP_GetListEvent, jsonObject, null);
               }
            }
            break;
         case 18:
            if (head.getDataSize() >= 8) {
               Ex_IOCTRLOnOffValue onOffValue = new Ex_IOCTRLOnOffValue();
               // All eight flags come from the same on/off structure, so one reply fills every key
               // below.
               onOffValue.setData(dataReceived);
               jsonObject.put("email", onOffValue.isEmailAlertEnabled());
               jsonObject.put("email_jpeg", onOffValue.isEmailWithJPEG());
               jsonObject.put("event_notify", onOffValue.isEventNotifyEnabled());
               jsonObject.put("manual_rec_status", onOffValue.isManualRecStatusEnabled());
               jsonObject.put("auto_del_rec", onOffValue.isAutoDelRecEnabled());
               jsonObject.put("softap_connected", onOffValue.isSoftAPConnected());
               jsonObject.put("snapshot_realtime", onOffValue.isSnapshotRealtimeEnabled());
               jsonObject.put("calling_withsnapshot", onOffValue.isCallingWithSnapshotEnabled());
               mListener.onCommand(Constant.RESP_OnOffInfo, jsonObject, null);
            }
            break;
         case 40:
            // This branch has no length check: the result is parsed from whatever payload arrived,
            // and the callback always fires.
            Ex_IOCTRLFormatExtStorageResp formatXResp = new Ex_IOCTRLFormatExtStorageResp();
            formatXResp.setData(dataReceived, 0);
            // A result outside 0 to 5 and -1 leaves tf_format_status absent, yet RESP_FormatSDCard
            // is still delivered.
            switch (formatXResp.getResult()) {
               case 0:
                  jsonObject.put("tf_format_status", "format_success");
                  break;
               case 1:
                  jsonObject.put("tf_format_status", "format_no_sdcard");
                  break;
               case 2:
                  jsonObject.put("tf_format_status", "format_sdcard_readonly");
                  break;
               case 3:
                  jsonObject.put("tf_format_status", "format_hardware_error");
                  break;
               case 4:
                  jsonObject.put("tf_format_status", "format_fail");
                  break;
               case 5:
                  jsonObject.put("tf_format_status", "format_reboot");
                  break;
               case -1:
                  jsonObject.put("tf_format_status", "format_not_support");
                  break;
            }

            mListener.onCommand(Constant.RESP_FormatSDCard, jsonObject, null);
            break;
         case 70:
         case 72: {
            if (dataLength >= 2) {
               // notify_enable is a string, "true" only for byte value 1. notify_local is the raw
               // second byte, as a signed value.
               jsonObject.put("notify_enable", dataReceived[0] == 1 ? "true" : "false");
               jsonObject.put("notify_local", dataReceived[1]);
               mListener.onCommand(Constant.RESP_GetApnsServerPush, jsonObject, null);
            }
         }
         break;
         case 76:
         case 78:
            if (head.getDataSize() >= 2) {
               // Each byte is read unsigned and inverted against 100. For example, a day byte of
               // 30 reports 70, and a byte of 0 reports 100. Bytes above 100 produce negative
               // results.
               jsonObject.put("motionSensitivityDay", 100 - (dataReceived[0] & 0xFF));
               jsonObject.put("motionSensitivityNight", 100 - (dataReceived[1] & 0xFF));
               mListener.onCommand(Constant.RESP_MotionSensitivity, jsonObject, null);
            }
            break;
         case 82:
         case 84:
            if (head.getDataSize() >= 8) {
               // The custom-name parser takes the payload from its start; 8 bytes is the minimum
               // accepted before it is used.
               Ex_IOCTRLCustomName customName = new Ex_IOCTRLCustomName(dataReceived);
               jsonObject.put("isCustomOsdSupport", customName.isCustomOsdSupport());
               jsonObject.put("customName", customName.getCustomName());
               jsonObject.put("nickname", customName.getNickname());
               mListener.onCommand(Constant.RESP_DeviceCustomInfo, jsonObject, null);
            }
            break;
         case 101:
            // Logs the payload size before the 32-byte check, so short replies are still visible
            // in output.
            System.out.println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize=" + head.getDataSize());
            if (head.getDataSize() >= 32) {
               Ex_IOCTRLGetOnetDevInfoResp onetDevInfoResp = new Ex_IOCTRLGetOnetDevInfoResp(dataReceived, 0);
               jsonObject.put("onet_user_login", onetDevInfoResp.getUser_login());
               jsonObject.put("onet_user_active", onetDevInfoResp.getUser_active());
               jsonObject.put("onet_sd_file_count", onetDevInfoResp.getSD_file_count());

               int ew_video_ow_days = onetDevInfoResp.getSD_overwrite_count();
               // Overwrite codes 0 to 4 map to labels; any other code leaves
               // onet_sd_overwrite_count out of the JSON.
               switch (ew_video_ow_days) {
                  case 0:
                     jsonObject.put("onet_sd_overwrite_count", "off");
                     break;
                  case 1:
                     jsonObject.put("onet_sd_overwrite_count", "bysd");
                     break;
                  case 2:
                     jsonObject.put("onet_sd_overwrite_count", "3day");
                     break;
                  case 3:
                     jsonObject.put("onet_sd_overwrite_count", "7day");
                     break;
                  case 4:
                     jsonObject.put("onet_sd_overwrite_count", "30day");
                     break;

               }
               jsonObject.put("onet_lan_ip", onetDevInfoResp.getNetLanIP());
               jsonObject.put("onet_wan_ip", onetDevInfoResp.getNetWanIP());
               mListener.onCommand(Constant.RESP_DeviceHWInfo, jsonObject, null);
            }
            break;
         case 109:
            if (dataLength >= 16) {
               Ex_IOCTRLRemoveEventResp removeEventResp = new Ex_IOCTRLRemoveEventResp();
               removeEventResp.setData(dataReceived, 0);
               // The removed-file count becomes part of the key, not a value. For example, 3
               // removed files with result 0 yields the key delete_event_3 with value 0.
               jsonObject.put("delete_event_" + removeEventResp.getRemovedFiles(), removeEventResp.getResult());
               mListener.onCommand(Constant.RESP_RemoveEvent, jsonObject, null);
            }
            break;
         case 113:
         case 115: {
            // This branch has no length check; the timestamp parser reads the payload as it is.
            Ex_IOCTRLTimestamp timestamp = new Ex_IOCTRLTimestamp();
            timestamp.setData(dataReceived);
            String boardColor = getTimeStampColor(timestamp.getBoardColor());
            // An unknown colour index comes back as an empty string and is replaced by black here.
            // For the font colour below, the default is white instead.
            jsonObject.put("boardColor", boardColor.equals("") ? "black" : boardColor);
            // Only positions 0, 2 and 5 have their own names; every other value, including unknown
            // ones, is reported as leftdown.
            switch (timestamp.getPosition()) {
               case 0:
                  jsonObject.put("position", "leftup");
                  break;
               case 2:
                  jsonObject.put("position", "rightup");
                  break;
               case 5:
                  jsonObject.put("position", "rightdown");
                  break;
               default:
                  jsonObject.put("position", "leftdown");
                  break;
            }
            jsonObject.put("osdFormatString", timestamp.getOsdFormatString());
            jsonObject.put("osdFormatIndex", timestamp.getOsdFormatIndex());
            String fontColor = getTimeStampColor(timestamp.getFontColor());
            jsonObject.put("fontColor", fontColor.equals("") ? "white" : fontColor);
            jsonObject.put("enable", timestamp.isOsdEnabled());
            mListener.onCommand(Constant.RESP_TimeStampFormat, jsonObject, null);
         }
         break;
         case 161:
         case 163: {
            // Day and night masks come from one parse of the payload from offset 0, with no length
            // check, and the callback always fires.
            Ex_IOCTRLMotionMask motionMask = new Ex_IOCTRLMotionMask();
            motionMask.setData(dataReceived, 0);
            jsonObject.put("motionMaskDay", motionMask.getDayMask());
            jsonObject.put("motionMaskNight", motionMask.getNightMask());
            mListener.onCommand(Constant.RESP_MotionMask, jsonObject, null);
         }
         break;
         case 165:
         case 167: {
            // The fixed layout needs exactly 512 bytes: one service byte, one auth byte, three
            // 128-byte text fields at offsets 2, 130 and 258, and a 126-byte URL at 386. Since 386
            // + 126 = 512, shorter payloads are skipped.
            if (dataLength >= 512) {
               // Unlisted service codes, and unlisted auth codes below, are reported as "none"
               // rather than omitted.
               switch (dataReceived[0]) {
                  case 1:
                     jsonObject.put("service", "google");
                     break;
                  case 2:
                     jsonObject.put("service", "dropbox");
                     break;
                  case 8:
                     jsonObject.put("service", "alula");
                     break;
                  default:
                     jsonObject.put("service", "none");
                     break;
               }
               switch (dataReceived[1]) {
                  case 1:
                     jsonObject.put("auth", "OAuth V1");
                     break;
                  case 2:
                     jsonObject.put("auth", "OAuth V2");
                     break;
                  case 4:
                     jsonObject.put("auth", "Basic Auth");
                     break;
                  default:
                     jsonObject.put("auth", "none");
                     break;
               }
               // The same 128-byte buffer is reused for the three fields; each copy overwrites all
               // 128 bytes, so nothing from the previous field remains. The trim call also strips
               // the NUL padding, because trim removes characters at or below the space character.
               byte[] field = new byte[128];
               System.arraycopy(dataReceived, 2, field, 0, 128);
               jsonObject.put("deviceId", new String(field).trim());
               System.arraycopy(dataReceived, 130, field, 0, 128);
               jsonObject.put("password", new String(field).trim());
               System.arraycopy(dataReceived, 258, field, 0, 128);
               jsonObject.put("username", new String(field).trim());
               byte[] urlField = new byte[126];
               System.arraycopy(dataReceived, 386, urlField, 0, 126);
               jsonObject.put("url", new String(urlField).trim());
               // Type 167 is reported as a get and the other type in this branch, 165, as a set,
               // even though both share one decoder.
               mListener.onCommand(head.getIOCtrlType() == 167 ? Constant.RESP_GetCloudService : Constant.RESP_SetCloudService, jsonObject, null);
            }
         }
         break;
         case 181: {
            // The parser returns an untyped list, and each element is cast to SensorInfo below. An
            // element of another type would throw ClassCastException out of this method.
            List<?> sensorList = new Ex_IOCTRLSensorSetup().getStoredPositionList(dataReceived);
            Log.d(TAG, "GET_RF_DEVICE_LIST_RESP:, data length: " + dataLength + " list size: "
                    + sensorList.size());
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < sensorList.size(); index++) {
               SensorInfo sensor = (SensorInfo) sensorList.get(index);
               JSONObject jobj = new JSONObject();
               jobj.put("enable", sensor.isEnable());
               jobj.put("index", sensor.getindex());
               jobj.put("type", sensor.mType);
               jobj.put("sensorName", sensor.mSensorName);
               jobj.put("typestr", sensor.getTypeString());
               jsonArray.put(jobj);
            }
            jsonObject.put("sensor_list", jsonArray);
            mListener.onCommand(Constant.RESP_GetRFList, jsonObject, null);
         }
         break;
         case 193: {
            Ex_IOCTRLLightControl lightControl = new Ex_IOCTRLLightControl();
            lightControl.setData(dataReceived);
            // Only a status of exactly 1 means the light is on.
            jsonObject.put("ir_light", lightControl.getLightStatus() == 1);
            mListener.onCommand(Constant.RESP_IR_Light, jsonObject, null);
         }
         break;
         case 195:
         case 197: {
            if (dataLength >= 6) {
               // A zero byte at offset 5 means the chime is enabled. Offset 2 holds a signed byte
               // duration.
               boolean chimeEnabled = dataReceived[5] == 0;
               byte duration = dataReceived[2];
               if (chimeEnabled) {
                  // Durations under 5 select the mechanical chime and omit the duration. Because
                  // the byte is signed, values of 0x80 and above are negative and also fall here.
                  // For example, 10 gives the electronic chime with duration 10.
                  if (duration < 5) {
                     jsonObject.put("chimeType", JswP2PCamera.DoorbellChime.MECHANICAL.getIntValue());
                  } else {
                     jsonObject.put("chimeType", JswP2PCamera.DoorbellChime.ELECTRONIC.getIntValue());
                     jsonObject.put("duration", duration);
                  }
               } else {
                  jsonObject.put("chimeType", JswP2PCamera.DoorbellChime.NONE.getIntValue());
               }
               mListener.onCommand(Constant.RESP_Doorbell_Chime, jsonObject, null);
            }
         }
         break;
         case 199:
         case 201:
            if (dataLength >= 15) {
               // A zero byte at offset 14 means the microphone is on. The full payload is
               // forwarded for fields not put in the JSON.
               jsonObject.put("microphone_enable", dataReceived[14] == 0);
               mListener.onCommand(Constant.RESP_AudioSetting, jsonObject, dataReceived);
            }
            break;
         case 228:
         case 230:
            if (dataLength >= 8) {
               // Reads a little-endian int from bytes 4 to 7. Any positive value turns privacy on,
               // while zero or a negative value turns it off.
               jsonObject.put("privacy_mode", Packet.byteArrayToInt_Little(dataReceived, 4) > 0);
               mListener.onCommand(Constant.RESP_PrivacyMask, jsonObject, null);
            }
            break;
         case 529:
            // The count is a byte sum computed by getEventTimeLineCount, so an empty payload
            // reports 0.
            jsonObject.put("timeline_count", getEventTimeLineCount(dataReceived));
            mListener.onCommand(Constant.RESP_ListEventTimeline, jsonObject, null);
            break;
         case 535: {
            // A null snapshot is reported as false, and the listener then also receives null as
            // its data.
            byte[] eventSnapshot = Ex_DayTime_t.getEventSnapshot(dataReceived);
            jsonObject.put("snapshot", eventSnapshot != null);
            mListener.onCommand(Constant.RESP_ListEventSnapshot, jsonObject, eventSnapshot);
         }
         break;
         case 577:
         case 579:
            if (dataLength >= 1) {
               // Only a first byte of exactly 1 turns privacy mode on.
               jsonObject.put("privacyMode", dataReceived[0] == 1);
               mListener.onCommand(Constant.RESP_PrivacyMode, jsonObject, null);
            }
            break;
         case 32783:
         case 32785: {
            // The object-detection parser runs on the payload with no length check, and the
            // payload is also forwarded raw.
            Ex_IOCTRLObjectDetection detection = new Ex_IOCTRLObjectDetection();
            detection.setData(dataReceived);
            jsonObject.put("personEnabled", detection.isPersonEnabled());
            jsonObject.put("personFrame", detection.isPersonVisible());
            jsonObject.put("personSensitivity", detection.getPersonScore());
            jsonObject.put("petEnabled", detection.isPetEnabled());
            jsonObject.put("petFrame", detection.isPetVisible());
            jsonObject.put("petSensitivity", detection.getPetScore());
            jsonObject.put("vehicleEnabled", detection.isVehicleEnabled());
            jsonObject.put("vehicleFrame", detection.isVehicleVisible());
            jsonObject.put("vehicleSensitivity", detection.getVehicleScore());
            jsonObject.put("updateAvailable", detection.isUpdateAvailable());
            mListener.onCommand(Constant.RESP_ObjectDetectMode, jsonObject, dataReceived);
         }
         break;
         case 37893:
         case 37895:
            if (dataLength >= 8) {
               // Two little-endian ints: bytes 0 to 3 must equal exactly 1 for enabled, and bytes
               // 4 to 7 are the interval as read.
               jsonObject.put("enabled", Packet.byteArrayToInt_Little(dataReceived, 0) == 1);
               jsonObject.put("interval", Packet.byteArrayToInt_Little(dataReceived, 4));
               mListener.onCommand(Constant.RESP_Heartbeat, jsonObject, null);
            }
            break;
         default:
            // Unhandled types are still delivered, tagged with their type number. Unlike the other
            // branches, the whole packet including the header is passed as data.
            jsonObject.put("type", head.getIOCtrlType());
            mListener.onCommand(Constant.RESP_OtherCommand, jsonObject, data);
            break;
      }
   }


    /**
     * Each byte is masked to 0 to 255 before conversion, so negative bytes do not sign-extend. It
     * is then left-padded to two lowercase digits. For example, {0x0A, (byte) 0xFF} gives "0aff",
     * and an empty array gives "".
     */
    public String byte2hex(byte[] bys) {
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (byte by : bys) {
            tmp = Integer.toHexString(by & 0xFF);
            if (tmp.length() == 1) tmp = "0" + tmp;
            sb.append(tmp);
        }

        return sb.toString();
    }

    /**
     * Dispatches on the auth type in the header. Types other than 4, 1 and 3 are ignored. Both
     * crypto branches read 16 bytes from offset 16, so data must hold at least 32 bytes.
     */
    public void loginProcess(int msgType, byte[] data) throws JSWException {
        Ex_AuthHead pHead = new Ex_AuthHead();
        pHead.setData(data);
        switch (pHead.getAuthType()) {
            case 4:
                Log.i(TAG, "myDoAuth, AUTH_TYPE_FAILED");
                if (mListener != null) {
                    mListener.onLoginFail();
                }
                break;
            case 1: //Login
                Log.i(TAG, "myDoAuth, AUTH_TYPE_REQ");
                byte[] bAES = new byte[32];
                // The password bytes are the AES key, so the same password must be used for the
                // challenge reply and the later decryption.
                byte[] bAESPWD = mPassword.getBytes();
                byte[] bin = new byte[20];
                Arrays.fill(bAES, (byte) 0);
                // The 16 challenge bytes are copied into a 20-byte buffer. Bytes 16 to 19 stay
                // zero and are not part of the encrypted input.
                System.arraycopy(data, 16, bin, 0, 16);
                int nRet = AESCodec.AES_Encrypt(128, bin, 16, bAESPWD, bAESPWD.length, bAES);
                // A non-positive return from the encryption sends no reply. The reply command is
                // built from the first 16 bytes of the 32-byte output buffer.
                if (nRet > 0 && mListener != null) {
                    IPCCmdBean iPCCmdBean = new IPCCmdBean(2,
                            bAES, 16,
                            1,
                            true);
                    mListener.onSendCommand(iPCCmdBean);
                }
                break;
            case 3:
                Log.i(TAG, "myDoAuth, AUTH_TYPE_OK date length:" + pHead.getDataSize());
                // Shorter OK packets produce neither the success callback nor the follow-up
                // requests.
                if (pHead.getDataSize() >= 16) {
                    byte[] bPWD = mPassword.getBytes();
                    byte[] bIn = new byte[20];
                    byte[] bOut = new byte[32];
                    System.arraycopy(data, 16, bIn, 0, 16);
                    int DecLen = AESCodec.AES_Decrypt(128, bIn, 16, bPWD, bPWD.length, bOut);
                    // The session is reported before the status requests are queued, so the
                    // listener has the key before those commands are sent.
                    if (DecLen > 0 && mListener != null) {
                        mListener.onLoginSuccess(bOut);
                    }
                    // The four requests are queued even when decryption returned 0 or less, as
                    // long as a listener exists. They are issued in the order shown.
                    if (mListener != null) {
                        mListener.onSendCommand(BasicCmdUtil.fetchFunctionStatus());
                        mListener.onSendCommand(BasicCmdUtil.fetchDeviceStatus());
                        mListener.onSendCommand(BasicCmdUtil.fetchDeviceCustomInfo());
                        mListener.onSendCommand(BasicCmdUtil.fetchOnetDeviceInfo());
                    }
                }
                break;
        }
    }

    /**
     * 0x00 - Aqua
     * 0x01 - Black
     * 0x02 - Blue
     * 0x03 - Brown
     * 0x04 - Dodger Blue
     * 0x05 - Grey
     * 0x06 - Green
     * 0x07 - Khaki
     * 0x08 - Light Green
     * 0x09 - Magenta
     * 0x0A - Orange
     * 0x0B - Pink
     * 0x0C - Red
     * 0x0D - Dark Blue
     * 0x0E - White
     * 0x0F - Yellow
     *
     * @return color string, empty for an unknown index
     */
    private String getTimeStampColor(int colorIndex) {
        // The index is taken as given, with no masking, so any value outside 0x00 to 0x0F,
        // including negatives, returns "". Callers replace that with a default colour.
        switch (colorIndex) {
            case 0x00:
                return "aqua";
            case 0x01:
                return "black";
            case 0x02:
                return "blue";
            case 0x03:
                return "brown";
            case 0x04:
                return "dodger_blue";
            case 0x05:
                return "grey";
            case 0x06:
                return "green";
            case 0x07:
                return "khaki";
            case 0x08:
                return "light_green";
            case 0x09:
                return "magenta";
            case 0x0A:
                return "orange";
            case 0x0B:
                return "pink";
            case 0x0C:
                return "red";
            case 0x0D:
                return "dark_blue";
            case 0x0E:
                return "white";
            case 0x0F:
                return "yellow";
        }

        return "";
    }

    /**
     * Sums every byte as an unsigned value. For example, bytes {2, (byte) 0xFF} give 2 + 255 =
     * 257, and an empty array gives 0.
     */
    private int getEventTimeLineCount(byte[] data) {
        int count = 0;
        for (byte b : data) {
            count += b & 0xFF;
        }

        return count;
    }
}
