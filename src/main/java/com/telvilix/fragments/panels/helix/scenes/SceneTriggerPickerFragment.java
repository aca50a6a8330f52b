/*
 * Builds the list of trigger types a user may pick for one scene, showing only the entries that
 * the device's stored data and feature checks allow. Loaders 3, 4 and 5 are started when the view
 * is created, and loader 1 is restarted on each start. onLoadFinished handles loader ids 0 to 5
 * and turns each cursor into on/off flags on the shared TriggersEnumAdapter. Picking a row stores
 * the trigger type in mMemberJson. wizardComplete then adds the condition flags, either writes the
 * trigger into local tables in demo mode or sends it to the device, and finishes the activity with
 * RESULT_OK.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.TriggersEnumAdapter;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trigger variant of the member picker. Fields such as mDeviceId, mDeviceType, mAdapter,
 * mMemberJson and mOnline are inherited, and every method here reads or writes them.
 */
public class SceneTriggerPickerFragment extends BaseSceneMemberPickerFragment {

    private static final String TAG = "SceneTriggerPickerFragment";


    @Override
    protected void createAdapter() {
        // The adapter exists before any loader result arrives. The setHas* calls in onLoadFinished
        // later switch its entries on or off.
        mAdapter = new TriggersEnumAdapter(getActivity(), this, mDeviceId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only ids 3, 4 and 5 are built here. Any other id, including 0, 1 and 2, which
        // onLoadFinished also handles, is created by the base class.
        switch (id) {
            case 3: // mobile devices
                // DISTINCT gives one row per mobile device type for this device, which is all that
                // onLoadFinished needs to set the two mobile-device flags.
                return new CursorLoader(getActivity(), HelixMobileDevicesTable.CONTENT_URI,
                        new String[] {"DISTINCT mob_dev_type"},
                        "device_id_fkey = ?",
                        new String[] {mDeviceId},
                        null);
            case 4: // pinpads
                // Only the row count is used for pinpads, so the projection is just _id.
                return new CursorLoader(getActivity(), HelixPinpadsTable.CONTENT_URI,
                        new String[] {"_id"},
                        "device_id_fkey = ?",
                        new String[] {mDeviceId},
                        null);
            case 5: // device zones
                // The device id goes into the path rather than into a selection. Each returned
                // row's device_type and input_index are later combined by
                // ZoneDeviceType.getFromValue.
                Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
                return new CursorLoader(getActivity(),
                        uri,
                        new String[] {
                                "device_type",
                                "input_index"},
                        null, null, null);
            default:
                return super.onCreateLoader(id, bundle);
        }
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The view's tag must hold the enum constant. onViewCreated relies on this when it tags a
        // bare View to replay a saved choice.
        mSelectedMember = (SceneMember) view.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();

        // these entries in the enum are copied and re-purposed to 'fake' triggers
        if ((mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED) || (mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED)) {
            // Strips every "_fake" substring from the JSON string. These two entries then send the
            // same type string as the entries they copy while staying separate rows in the list.
            mSelectedMemberType = mSelectedMemberType.replace("_fake", "");
        }

        // A new object is made on every click, so choosing another row discards the earlier type.
        // wizardComplete later adds its flags to this same object.
        mMemberJson = new JSONObject();
        try {
            mMemberJson.put("sceneTriggerType", mSelectedMemberType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The base handler runs last, so it already sees the selected member, its type string and
        // mMemberJson.
        super.onItemClick(view, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        // The loader id decides which adapter flags this cursor controls. Each id's success branch
        // and its empty branch below set the same flags.
        TriggersEnumAdapter adapter = (TriggersEnumAdapter) mAdapter;
        // A null, closed or empty cursor goes to the else branch, which clears that id's flags
        // instead of reading rows.
        if ((cursor != null) && !cursor.isClosed() && cursor.moveToFirst()) {
            if (id == 0) {
                // Only the first row is read. The resulting mOnline feeds isConnectedAndOnline in
                // wizardComplete.
                mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
            } else if (id == 1) {
                // An index above zero is taken to mean at least one fob or pinger exists on the
                // device.
                int highestIndexFob = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_fob"));
                int highestIndexPinger = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinger"));
                boolean hasInterviewedConnectedPanels = isSubPanelKnown();
                // a position of (0,0) is not treated as valid
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                // Latitude must lie within ±85 and longitude within ±180, and neither may be
                // exactly 0.0. For example, 45.5 and -73.6 pass, while latitude 90, or a latitude
                // of 0.0 with any longitude, fails.
                boolean validLatitude = (latitude != 0.0) && (latitude >= -85) && (latitude <= 85);
                boolean validLongitude = (longitude != 0.0) && (longitude >= -180) && (longitude <= 180);
                // showSecurity gates the fob, pinger and security entries. The position entry is
                // gated by showHomeAutomation instead.
                boolean isPrivileged = Features.getInstance().showSecurity(mDeviceId);

                // Audio is switched off in both the loaded and the empty branch.
                adapter.setHasAudio(false);
                // The fob entry needs all three conditions: a fob index above zero, a CONNECT_PLUS
                // device and the security feature.
                adapter.setHasFob((highestIndexFob > 0) &&
                        (mDeviceType == DeviceType.CONNECT_PLUS) &&
                        isPrivileged);
                adapter.setHasPinger((highestIndexPinger > 0) &&
                        isPrivileged);
                adapter.setHasPosition(validLatitude &&
                        validLongitude &&
                        Features.getInstance().showHomeAutomation(mDeviceId));
                adapter.setHasSecurity(hasInterviewedConnectedPanels &&
                        isPrivileged);
                adapter.notifyDatasetChanged();
            } else if (id == 2) {
                // Loader 2 rows are scanned one by one. Each flag only ever turns from false to
                // true, so a single matching row anywhere is enough.
                boolean hasBarrier = false;
                boolean hasBattery = false;
                boolean hasDimmer = false;
                boolean hasLock = false;
                boolean hasSensor = false;
                boolean hasSwitch = false;
                boolean hasTStat = false;
                do {
                    String specificType = cursor.getString(cursor.getColumnIndexOrThrow("specific_type"));
                    String genericType = cursor.getString(cursor.getColumnIndexOrThrow("generic_type"));
                    String commandData = cursor.getString(cursor.getColumnIndexOrThrow("command_data"));
                    String types = genericType + specificType + commandData;
                    if (!TextUtils.isEmpty(types)) {
                        types = types.toLowerCase();
                        // The chain stops at the first match, so a row containing "barrier" is
                        // never also counted as a switch or lock. "switchmulti" is tested before
                        // "switch" because every string containing "switchmulti" also contains
                        // "switch".
                        if (types.contains("barrier")) {
                            hasBarrier = true;
                        } else if (types.contains("thermostat")) {
                            hasTStat = true;
                        } else if (types.contains("switchmulti")) {
                            //if we see switchmulti in an ID, it is a dimmer, so we have to have dimmer AND switch
                            hasDimmer = true;
                            hasSwitch = true;
                        } else if (types.contains("switch")) {
                            hasSwitch = true;
                        } else if (types.contains("lock")) {
                            hasLock = true;
                        }

                        // The battery and sensor checks run outside the chain above, so one row
                        // can set, for example, both hasSwitch and hasBattery. They run only when
                        // command_data is non-empty, so a "sensor" match in the type columns alone
                        // is not counted.
                        if (!TextUtils.isEmpty(commandData)) {
                            commandData = commandData.toLowerCase();
                            if (commandData.contains("battery")) {
                                hasBattery = true;
                            }
                            if (commandData.contains("sensor") || types.contains("sensor")) {
                                hasSensor = true;
                            }
                        }
                    }
                } while (cursor.moveToNext());
                // One home-automation feature check gates all eight flags set below.
                boolean isPrivileged = Features.getInstance().showHomeAutomation(mDeviceId);
                adapter.setHasBarrier(hasBarrier && isPrivileged);
                adapter.setHasBattery(hasBattery && isPrivileged);
                adapter.setHasDimmer(hasDimmer && isPrivileged);
                adapter.setHasLock(hasLock && isPrivileged);
                adapter.setHasSensor(hasSensor && isPrivileged);
                adapter.setHasSwitch(hasSwitch && isPrivileged);
                adapter.setHasTStat(hasTStat && isPrivileged);
                // The Z-Wave entry turns on when any of the five device kinds is present. Battery
                // or sensor matches alone do not enable it.
                adapter.setHasZwave((hasBarrier || hasDimmer || hasLock || hasSwitch || hasTStat)
                        && isPrivileged);
                adapter.notifyDatasetChanged();
            } else if (id == 3) {
                // Loader 3 has one row per distinct mobile device type. Matching ignores case, and
                // other type values are skipped.
                boolean hasHelipad = false;
                boolean hasHelitouch = false;
                do {
                    String mobDevType = cursor.getString(cursor.getColumnIndexOrThrow("mob_dev_type"));
                    if (!TextUtils.isEmpty(mobDevType)) {
                        if (mobDevType.equalsIgnoreCase("helipad")) {
                            hasHelipad = true;
                        } else if (mobDevType.equalsIgnoreCase("helitouch")) {
                            hasHelitouch = true;
                        }
                    }
                } while (cursor.moveToNext());
                boolean isPrivileged = Features.getInstance().showSecurity(mDeviceId);
                // A CONNECT_PLUS device shows both mobile-device entries even when no row of that
                // type exists, but still only with the security feature.
                adapter.setHasHelipad((hasHelipad || (mDeviceType == DeviceType.CONNECT_PLUS)) && isPrivileged);
                adapter.setHasHelitouch((hasHelitouch || (mDeviceType == DeviceType.CONNECT_PLUS)) && isPrivileged);
                adapter.notifyDatasetChanged();
            } else if (id == 4) {
                // The pinpad entry needs any pinpad row or a CONNECT_PLUS device. Unlike the other
                // entries, it has no feature check.
                boolean hasPinpad = ((cursor.getCount() > 0) || (mDeviceType == DeviceType.CONNECT_PLUS));
                adapter.setHasPinpad(hasPinpad);
                adapter.notifyDatasetChanged();
            } else if (id == 5) {
                // The general zone entry needs at least one zone row and a known sub-panel.
                boolean hasApzs = cursor.getCount() > 0 && isSubPanelKnown();
                boolean isPrivileged = Features.getInstance().showSecurity(mDeviceId);
                adapter.setHasZone(hasApzs && isPrivileged);
                // The three zone sub-flags are only set when a zone of the matching kind appears.
                // Kinds not seen in this load keep whatever value they had before.
                do {
                    // Rows whose device_type and input_index give no ZoneDeviceType come back as
                    // null and are skipped.
                    ZoneDeviceType deviceType = ZoneDeviceType.getFromValue(
                            cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("input_index")));
                    if (deviceType != null) {
                        switch (deviceType) {
                            case DWS:
                            case LL_DWS:
                            case MICRO:
                            case EIGHT_ZONE:
                            case OUTDOOR_DWS:
                                // Door/window kinds also need a known sub-panel. Motion kinds are
                                // hidden on BAT_CONNECT devices, and temperature, flood and
                                // disaster kinds show only on CONNECT_PLUS.
                                adapter.setHasZoneDws(isSubPanelKnown() && isPrivileged);
                                break;
                            case PIR:
                            case INDOOR_PIR:
                            case OUTDOOR_PIR:
                            case OPTEX_360_PIR:
                                adapter.setHasZoneMotion((mDeviceType != DeviceType.BAT_CONNECT) &&
                                        isPrivileged);
                                break;
                            case TEMPERATURE:
                            case FLOOD_SENSOR:
                            case HOME_DISASTER:
                                adapter.setHasZoneTemp((mDeviceType == DeviceType.CONNECT_PLUS) &&
                                        isPrivileged);
                                break;
                            default:
                                break;
                        }
                    }
                } while (cursor.moveToNext());
                adapter.notifyDatasetChanged();
            }
            // Runs after a load that returned rows. The else branch also calls it.
            updateEmptyStatus();

        } else {
            // With no usable rows, each id clears the same flags its success branch would set, and
            // id 0 treats the device as offline.
            if (id == 0) {
                mOnline = false;
            } else if (id == 1) {
                adapter.setHasAudio(false);
                adapter.setHasFob(false);
                adapter.setHasPinger(false);
                adapter.setHasPosition(false);
                adapter.setHasSecurity(false);
                adapter.notifyDatasetChanged();
            } else if (id == 2) {
                adapter.setHasBarrier(false);
                adapter.setHasBattery(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSensor(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);
                adapter.notifyDatasetChanged();
            } else if (id == 3) {
                adapter.setHasHelipad(false);
                adapter.setHasHelitouch(false);
                adapter.notifyDatasetChanged();
            } else if (id == 4) {
                adapter.setHasPinpad(false);
                adapter.notifyDatasetChanged();
            } else if (id == 5) {
                adapter.setHasZone(false);
                adapter.setHasZoneDws(false);
                adapter.setHasZoneMotion(false);
                adapter.setHasZoneTemp(false);
                adapter.notifyDatasetChanged();
            }
            updateEmptyStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // restartLoader, unlike initLoader, discards the previous result. Loader 1 is therefore
        // re-queried every time the fragment starts, picking up changed device counts and
        // location.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_triggers);

        // initLoader reuses an existing loader and redelivers its last result, so these three
        // queries are not rerun when the view is recreated.
        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);

        // When the wizard resumes at a saved step with a saved type, the choice is replayed
        // through onItemClick. The bare View carries the enum as its tag, which rebuilds
        // mMemberJson before the wizard continues.
        if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1) {
            SceneTrigger sceneTrigger = SceneTrigger.getFromValue(mSelectedMemberType);
            View dummyView = new View(getActivity());
            dummyView.setTag(sceneTrigger);
            onItemClick(dummyView, 0, -1L);
        }
    }



    @Override
    public void wizardComplete(JSONObject componentTriggerData) {
        // The base class runs first, and only then are the condition flags added to mMemberJson.
        super.wizardComplete(componentTriggerData);

        // The condition picker subclass reuses this method. notTrigger and conditional are both
        // true for conditions and both false for triggers, and ignoreConditions is always false.
        boolean isCondition = this instanceof SceneConditionPickerFragment;

        try {
            mMemberJson.put("notTrigger", isCondition);
            mMemberJson.put("conditional", isCondition);
            mMemberJson.put("ignoreConditions", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In demo mode there is no device to ask. The trigger is added by inserting a trigger row
        // and appending its id to the scene's trigger_ids array.
        if (App.sDemoMode) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            JSONArray sceneTriggers = null;

            Cursor cursor = contentResolver.query(HelixScenesTable.CONTENT_URI,
                    new String[] {"trigger_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {mDeviceId, String.valueOf(mSceneId)},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String triggerIdString = cursor.getString(cursor.getColumnIndexOrThrow("trigger_ids"));
                    if (!TextUtils.isEmpty(triggerIdString)) {
                        try {
                            sceneTriggers = new JSONArray(triggerIdString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }

            // If the scene row is missing, its trigger_ids is empty or the JSON fails to parse,
            // the method returns here without inserting and without finishing the activity.
            if (sceneTriggers == null) {
                return;
            }

            int recipeId = -1;

            // The new id is one above the largest stored id for this device, so a maximum of 7
            // gives 8. If no row comes back, recipeId stays -1 and the increment makes it 0.
            cursor = contentResolver.query(HelixSceneTriggersTable.CONTENT_URI,
                    new String[]{"MAX(_id) AS _id"},
                    "device_id_fkey = ?",
                    new String[]{mDeviceId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recipeId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
                cursor.close();
            }

            ContentValues newTrigger = new ContentValues();
            recipeId++;
            newTrigger.put("_id", recipeId);
            newTrigger.put("device_id_fkey", mDeviceId);
            newTrigger.put("not_trigger", isCondition);
            newTrigger.put("conditional", isCondition);
            newTrigger.put("trigger_type", mMemberJson.optString("sceneTriggerType"));
            // trigger_data stores the component data from the wizard as JSON text. The type and
            // the two condition flags go into their own columns.
            newTrigger.put("trigger_data", componentTriggerData.toString());
            Uri result = contentResolver.insert(HelixSceneTriggersTable.CONTENT_URI,
                    newTrigger);
            // A failed insert leaves the scene's trigger_ids unchanged and skips finishing the
            // activity.
            if (result == null) {
                return;
            }

            sceneTriggers.put(recipeId);
            // The ContentValues object is cleared and reused, so the scene update writes only
            // trigger_ids.
            newTrigger.clear();
            newTrigger.put("trigger_ids", sceneTriggers.toString());
            contentResolver.update(HelixScenesTable.CONTENT_URI,
                    newTrigger,
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {mDeviceId, String.valueOf(mSceneId)});
        } else {
            // Outside demo mode, the request is sent only when isConnectedAndOnline accepts
            // mOnline. The activity still finishes with RESULT_OK when nothing was sent.
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                CommPathChooser.getBestPath(mDeviceId).requestLocalSceneAddTrigger(mDeviceId, mSceneId, mMemberJson);
            }
        }

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

}
