/*
 * Builds a notification-settings wizard for one event source of a device: a zone, a scene or a
 * Z-Wave device. It installs a fresh JSON object as the wizard's shared data, looks the source up
 * through the content resolver and adds the one picker step that fits its type. A source with no
 * row, no recognized type or an unlisted type gets a wizard with no steps, which hasWizardSteps
 * reports as false. The class offers only static methods and cannot be instantiated.
 */
package com.telvilix.wizards.notifications;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.notifications.steps.SceneTriggeredStep;
import com.telvilix.wizards.notifications.steps.ZoneCoTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneDwsTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneGlassbreakTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneHeatTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneHighTempTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneLeakTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneLowTempTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneMotionTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZonePanicTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZoneSmokeTriggerPickerStep;
import com.telvilix.wizards.notifications.steps.ZwaveLockTriggerPickerStep;

import org.json.JSONObject;

public class NotificationWizardFactory implements UsersTable, HelixZonesTable, HelixScenesTable, ZWaveDevicesTable {
    private NotificationWizardFactory() {
        // no instantiation
    }

    /**
     * Adds at most one step to pWizard; pId is the zone index, scene id or Z-Wave row id,
     * depending on pEventType. Event types other than ZONE, SCENE and ZWAVE add nothing.
     */
    private static void buildSteps(final Context pContext, final String pDeviceId, final EventType pEventType, final int pId, final Wizard pWizard) {
        final ContentResolver lResolver = pContext.getContentResolver();
        switch (pEventType) {
            case ZONE:
                // This default is always overwritten before the inner switch reads it, since a
                // missing row leaves lDeviceType null and returns early.
                int lInputIndex = 128;
                ZoneDeviceType lDeviceType = null;
                Cursor lCursor = lResolver.query(HelixZonesTable.CONTENT_URI, new String[]{"device_type", "input_index"}, "device_id_fkey = ? AND zone_index = ?", new String[]{pDeviceId, String.valueOf(pId)}, null);
                if (lCursor != null) {
                    if (lCursor.moveToFirst()) {
                        String lDeviceTypeString = lCursor.getString(lCursor.getColumnIndexOrThrow("device_type"));
                        lInputIndex = lCursor.getInt(lCursor.getColumnIndexOrThrow("input_index"));
                        // The input index is passed along with the type string and is kept for the
                        // HOME_DISASTER, FLOOD_SENSOR and TEMPERATURE branches below.
                        lDeviceType = ZoneDeviceType.getFromValue(lDeviceTypeString, lInputIndex);

                    }
                    // The cursor is closed whether or not a row was found; only the first matching
                    // row is read.
                    lCursor.close();
                }

                // An unknown zone or type adds no step, leaving the wizard empty.
                if (lDeviceType == null) {
                    return;
                }

                // Zone types not listed here match no case and add no step.
                switch (lDeviceType) {
                    case CO:
                    case EI_CO:
                        pWizard.addWizardStep(new ZoneCoTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case DWS:
                    case LL_DWS:
                    case MICRO:
                    case EIGHT_ZONE:
                    case OUTDOOR_DWS:
                    case TILT:
                    case MEMS_TILT:
                        pWizard.addWizardStep(new ZoneDwsTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case GLASS_BREAK:
                    case GLASS_BREAK_LP:
                        pWizard.addWizardStep(new ZoneGlassbreakTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case HEAT_SENSOR:
                        pWizard.addWizardStep(new ZoneHeatTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case HOME_DISASTER:
                    case FLOOD_SENSOR:
                        // The input index picks the trigger: 128 gives the low-temperature step,
                        // 16 the high-temperature step, and any other index, for example 1, the
                        // leak step.
                        switch (lInputIndex) {
                            case 128:
                                pWizard.addWizardStep(new ZoneLowTempTriggerPickerStep(pContext, pDeviceId, pId));
                                break;
                            case 16:
                                pWizard.addWizardStep(new ZoneHighTempTriggerPickerStep(pContext, pDeviceId, pId));
                                break;
                            default:
                                pWizard.addWizardStep(new ZoneLeakTriggerPickerStep(pContext, pDeviceId, pId));
                                break;
                        }
                        break;

                    case TEMPERATURE:
                        // Unlike the case above, only 16 selects the high-temperature step; 128
                        // and every other index get the low-temperature step.
                        switch (lInputIndex) {
                            case 16:
                                pWizard.addWizardStep(new ZoneHighTempTriggerPickerStep(pContext, pDeviceId, pId));
                                break;
                            default:
                                pWizard.addWizardStep(new ZoneLowTempTriggerPickerStep(pContext, pDeviceId, pId));
                                break;
                        }
                        break;

                    case INDOOR_PIR:
                    case OPTEX_360_PIR:
                    case PIR:
                    case OUTDOOR_PIR:
                        pWizard.addWizardStep(new ZoneMotionTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case PENDANT_PANIC:
                        pWizard.addWizardStep(new ZonePanicTriggerPickerStep(pContext, pDeviceId, pId));
                        break;

                    case SMOKE:
                        pWizard.addWizardStep(new ZoneSmokeTriggerPickerStep(pContext, pDeviceId, pId));
                        break;
                }
                break;

            case SCENE:
                // Scenes need no lookup here; the step reads the scene name itself when shown.
                pWizard.addWizardStep(new SceneTriggeredStep(pContext, pDeviceId, pId));
                break;

            case ZWAVE:
                GenericType lGenericType = null;
                // lCursor was declared in the ZONE case; the whole switch body is one scope, so it
                // is reused here. pId is matched against the row's _id column.
                lCursor = lResolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"generic_type"}, "device_id_fkey = ? AND _id = ?", new String[]{pDeviceId, String.valueOf(pId)}, null);
                if (lCursor != null) {
                    if (lCursor.moveToFirst()) {
                        String lGenericTypeString = lCursor.getString(lCursor.getColumnIndexOrThrow("generic_type"));
                        lGenericType = GenericType.getFromValue(lGenericTypeString);
                    }
                    lCursor.close();
                }

                if (lGenericType == null) {
                    return;
                }
                // Only entry-control devices get a step; any other generic type leaves the wizard
                // empty.
                switch (lGenericType) {
                    case ENTRY_CONTROL:
                        pWizard.addWizardStep(new ZwaveLockTriggerPickerStep(pContext, pDeviceId, pId));
                        break;
                }
                break;
        }
    }

    private static Wizard getWizardSteps(final Context pContext, final String pDeviceId, final EventType pEventType, final int pId, JSONObject pJsonData) {
        final Wizard lWizard = new Wizard();
        // The static data is set before the steps are built and replaces whatever JSON an earlier
        // wizard left there.
        Wizard.setJsonData(pJsonData);
        buildSteps(pContext, pDeviceId, pEventType, pId, lWizard);
        return lWizard;
    }

    public static Wizard getWizardSteps(final Context pContext, final String pDeviceId, final EventType pEventType, final int pId) {
        // A new empty object carries no statuses array, so the steps start with nothing checked.
        return getWizardSteps(pContext, pDeviceId, pEventType, pId, new JSONObject());
    }
}
