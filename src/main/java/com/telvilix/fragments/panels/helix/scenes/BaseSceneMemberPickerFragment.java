/*
 * A tap on a member type builds a fresh Wizard whose steps depend on the member's filter and on
 * words in its type name; the collected data lands in mMemberJson under "data" when the wizard
 * completes. Wizard data lives in Wizard's static store, set at each tap and read back by
 * onSaveInstanceState. The current step index and that data are saved with the fragment, and the
 * next onItemClick after recreation restores the data and reopens that step once. Loaders 0 and 2
 * are started here; the subclass handles their results.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.scenes.steps.AlarmTypePickerStep;
import com.telvilix.wizards.scenes.steps.ArmingLevelPickerStep;
import com.telvilix.wizards.scenes.steps.ArmingOptionsPickerStep;
import com.telvilix.wizards.scenes.steps.BatteryLevelSettingStep;
import com.telvilix.wizards.scenes.steps.ConfirmLocationStep;
import com.telvilix.wizards.scenes.steps.DatePickerStep;
import com.telvilix.wizards.scenes.steps.HumiditySettingStep;
import com.telvilix.wizards.scenes.steps.KeyFobButtonPickerStep;
import com.telvilix.wizards.scenes.steps.KeyFobPickerStep;
import com.telvilix.wizards.scenes.steps.LockOperationPickerStep;
import com.telvilix.wizards.scenes.steps.MobDevButtonPickerStep;
import com.telvilix.wizards.scenes.steps.MobileDevicePickerStep;
import com.telvilix.wizards.scenes.steps.MomentaryStatePickerStep;
import com.telvilix.wizards.scenes.steps.MonthDayPickerStep;
import com.telvilix.wizards.scenes.steps.OutputPickerStep;
import com.telvilix.wizards.scenes.steps.PinPadPickerStep;
import com.telvilix.wizards.scenes.steps.RestoreIdStep;
import com.telvilix.wizards.scenes.steps.SceneNumberPickerStep;
import com.telvilix.wizards.scenes.steps.SoundTypePickerStep;
import com.telvilix.wizards.scenes.steps.SunriseSunsetOffsetPickerStep;
import com.telvilix.wizards.scenes.steps.SwitchLevelSettingStep;
import com.telvilix.wizards.scenes.steps.TimePickerStep;
import com.telvilix.wizards.scenes.steps.WeekdayPickerStep;
import com.telvilix.wizards.scenes.steps.ZonePickerStep;
import com.telvilix.wizards.scenes.steps.ZwaveDevicePickerStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the scene member pickers (triggers, conditions, actions). It lists the member types the
 * panel supports, and a tap runs the wizard that collects the member's data; the subclass then
 * adds the member in wizardComplete.
 *
 * Loaders: 0 the device's online flag, 1 the panel row (highest fob and pinger index, location),
 * 2 the Z-Wave rows, 3 the scenes. Subclasses read them in onLoadFinished and may replace 3.
 */
public abstract class BaseSceneMemberPickerFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, WizardCompleteListener {

    /**
     * Derived from mDeviceId in onViewCreated.
     */
    protected DeviceType mDeviceType;
    protected boolean mOnline;
    /**
     * -1 until setSceneId runs; the value is passed to SceneNumberPickerStep.
     */
    protected int mSceneId = -1;

    /**
     * When null, a tap does nothing.
     */
    protected SceneMember mSelectedMember;
    /**
     * The chosen member's type as sent to the panel. Kept across recreation, so a wizard that was
     * showing can be resumed.
     */
    protected String mSelectedMemberType;
    /**
     * What is sent to the panel: the type set by the subclass on a tap, the wizard's data under
     * "data", then the subclass's flags.
     */
    protected JSONObject mMemberJson;
    /**
     * Index of the wizard step to show again after recreation, -1 when no wizard was showing.
     */
    protected int mWizardStepResume = -1;

    /**
     * The wizard now running, null when none; replaced on each tap and cleared by wizardCanceled
     * and onDestroyView.
     */
    private Wizard mWizard;
    /**
     * Saved wizard data as a JSON string, used only by the next onItemClick and then cleared.
     */
    private String mWizardJson;

    /**
     * The panel's sub-panel type has been read from the panel (it is not UNKNOWN).
     */
    protected boolean isSubPanelKnown() {
        return SubPanelType.determineSubPanelType(mDeviceId) != SubPanelType.UNKNOWN;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys read without a default give null when absent, which onItemClick treats as no saved
        // wizard.
        if (savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString("device_id", mDeviceId);
            mSceneId = savedInstanceState.getInt("scene_id", mSceneId);
            mSelectedMemberType = savedInstanceState.getString("selected_member_type");
            mWizardStepResume = savedInstanceState.getInt("wizard_step_resume", -1);
            mWizardJson = savedInstanceState.getString("wizard_json");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than 0, 1 or 2 gets the scenes query.
        switch (id) {
            case 0:
                // A single-row uri made by appending the device id as a path segment; loaders 2
                // and 3 instead filter a whole table by device_id_fkey.
                return new CursorLoader(getActivity(),
                        Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                        new String[]{"online"}, null, null, null);
            case 1:
                return new CursorLoader(getActivity(),
                        Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                        new String[]{"highest_index_fob", "highest_index_pinger", "latitude", "longitude"},
                        null, null, null);
            case 2:
                // Every Z-Wave row of the panel, unsorted, with the type columns and command data.
                return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI,
                        new String[]{"_id", "generic_type", "specific_type", "command_data"},
                        "device_id_fkey = ?", new String[]{mDeviceId}, null);
            default:
                return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
                        new String[]{"_id"},
                        "device_id_fkey = ?", new String[]{mDeviceId}, null);
        }
    }

    @Override
    public void onDestroyView() {
        // The wizard's dialogs belong to this screen's activity.
        if (mWizard != null) {
            // Destroyed before super so the wizard is gone before the view is torn down.
            mWizard.destroy();
            mWizard = null;
        }
        super.onDestroyView();
    }

    /**
     * Runs the wizard of the chosen member (mSelectedMember and mMemberJson are set by the
     * subclass first). A member without steps completes at once. After recreation the saved
     * wizard data is restored and the step that was showing is shown again.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        if (mSelectedMember == null) {
            return;
        }

        // Only one wizard runs at a time; an earlier one is destroyed first.
        if (mWizard != null) {
            mWizard.destroy();
        }
        mWizard = new Wizard();
        JSONObject data = null;
        // Saved data is used only when a step index was also saved. JSON that fails to parse is
        // printed and replaced by an empty object, but the saved step is still reopened.
        if (mWizardStepResume > -1 && !TextUtils.isEmpty(mWizardJson)) {
            try {
                data = new JSONObject(mWizardJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The store is static, so every tap resets it; onSaveInstanceState later reads the same
        // object through Wizard.getJsonData().
        Wizard.setJsonData(data != null ? data : new JSONObject());
        addWizardSteps(mWizard);
        // The listener is set before the stepless completion or any step below can run.
        mWizard.setWizardCompleteListener(this);

        // A member with no steps completes at once, so wizardComplete fills "data" with an empty
        // object.
        if (!mWizard.hasWizardSteps()) {
            mWizard.wizardComplete();
        } else if (mWizardStepResume > -1 && mWizardStepResume < mWizard.getWizardStepCount()) {
            mWizard.showWizardStep(mWizardStepResume);
        } else {
            mWizard.showNextWizardStep();
        }
        // Resume data is spent here, so a later tap starts a fresh wizard.
        mWizardStepResume = -1;
        mWizardJson = null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapters hold no cursor.
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("scene_id", mSceneId);
        outState.putString("selected_member_type", mSelectedMemberType);
        // Written only while a step is showing and data exists; otherwise the keys are absent and
        // onCreate reads -1 and null.
        if (mWizard != null && mWizard.getCurrentWizardStepIndex() > -1 && Wizard.getJsonData() != null) {
            outState.putInt("wizard_step_resume", mWizard.getCurrentWizardStepIndex());
            outState.putString("wizard_json", Wizard.getJsonData().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super first, because the list set up there must exist before it is shown.
        super.onViewCreated(view, savedInstanceState);

        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        setListShown(true);

        // Loaders 1 and 3 are not started here.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    public void setSceneId(int sceneId) {
        mSceneId = sceneId;
    }

    @Override
    public void wizardCanceled() {
        // Only the reference is dropped; mSelectedMember and mMemberJson keep their values.
        mWizard = null;
    }

    /**
     * Puts the wizard's data under "data". For the "_fake" timed switch triggers, which are level
     * triggers, the level is fixed here: on is "level above 0", off is "level below 1".
     */
    @Override
    public void wizardComplete(JSONObject data) {
        // Null data becomes an empty object, so "data" is always written.
        JSONObject memberData = data != null ? data : new JSONObject();
        try {
            // endsWith is case-sensitive while the "above" test lowercases. For example, a name
            // ending in "_fake" that contains "Above" gets level 0, and any other "_fake" name
            // gets level 1.
            String json = mSelectedMember.getJsonString();
            if (json.endsWith("_fake")) {
                memberData.put("level", json.toLowerCase().contains("above") ? 0 : 1);
            }
            // mMemberJson must already be set by the subclass; put replaces any earlier "data".
            mMemberJson.put("data", memberData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The steps that collect a member's data, chosen by the member's category and by what its
     * type names (sunrise/sunset, weekday, day of month, date, alarm, arming, output, setpoint
     * setback/restore).
     */
    private void addWizardSteps(Wizard wizard) {
        // Every subclass other than SceneActionPickerFragment counts as a trigger picker,
        // conditions included. The flag changes the Z-Wave picker, adds the lock operation step,
        // and drops the arming options step.
        final boolean isTrigger = !(this instanceof SceneActionPickerFragment);
        // Lowercased so the contains tests below ignore case.
        final String type = mSelectedMember.getJsonString().toLowerCase();
        final SceneMemberFilter filter = mSelectedMember.getMemberFilter();

        // With no filter, only the steps named by the type are added.
        if (filter != null) {
            switch (filter) {
                case FOB:
                    // Fob members pick the fob first, then its button.
                    wizard.addWizardStep(new KeyFobPickerStep(getActivity(), mDeviceId));
                    wizard.addWizardStep(new KeyFobButtonPickerStep(getActivity()));
                    break;
                case HELIPAD:
                    // The two mobile device filters differ only in the kind string given to the
                    // picker.
                    wizard.addWizardStep(new MobileDevicePickerStep(getActivity(), mDeviceId, "helipad"));
                    wizard.addWizardStep(new MobDevButtonPickerStep(getActivity()));
                    break;
                case HELITOUCH:
                    wizard.addWizardStep(new MobileDevicePickerStep(getActivity(), mDeviceId, "helitouch"));
                    wizard.addWizardStep(new MobDevButtonPickerStep(getActivity()));
                    break;
                case POSITION:
                    wizard.addWizardStep(new ConfirmLocationStep(getActivity(), mDeviceId));
                    break;
                case PINPAD:
                    wizard.addWizardStep(new PinPadPickerStep(getActivity(), mDeviceId));
                    break;
                case ZONE:
                    // A null list passes no zone type restriction.
                    wizard.addWizardStep(new ZonePickerStep(getActivity(), mDeviceId, null));
                    break;
                case ZONE_DWS:
                    wizard.addWizardStep(new ZonePickerStep(getActivity(), mDeviceId, new String[]{
                            ZoneDeviceType.DWS.getJsonString(),
                            ZoneDeviceType.OUTDOOR_DWS.getJsonString(),
                            ZoneDeviceType.MICRO.getJsonString(),
                            ZoneDeviceType.LL_DWS.getJsonString(),
                            ZoneDeviceType.EIGHT_ZONE.getJsonString()}));
                    break;
                case ZONE_MOTION:
                    // "PIR" also matches the indoor, outdoor and 360 PIR types.
                    wizard.addWizardStep(new ZonePickerStep(getActivity(), mDeviceId, new String[]{
                            ZoneDeviceType.PIR.getJsonString()}));
                    break;
                case ZONE_TEMP:
                    wizard.addWizardStep(new ZonePickerStep(getActivity(), mDeviceId, new String[]{
                            ZoneDeviceType.TEMPERATURE.getJsonString(),
                            ZoneDeviceType.FLOOD_SENSOR.getJsonString(),
                            ZoneDeviceType.HOME_DISASTER.getJsonString()}));
                    break;
                case BARRIER:
                    // Each Z-Wave picker gets one type string and the trigger flag.
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"barrier"}, isTrigger));
                    break;
                case DIMMER:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"switchmulti"}, isTrigger));
                    break;
                case SWITCH:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"switch"}, isTrigger));
                    break;
                case LOCK:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"lock"}, isTrigger));
                    // Only triggers ask which lock operation fires them; lock actions pick just
                    // the device.
                    if (isTrigger) {
                        wizard.addWizardStep(new LockOperationPickerStep(getActivity(), mDeviceId));
                    }
                    break;
                case TSTAT:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"thermostat"}, isTrigger));
                    break;
                case SENSOR:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"sensor"}, isTrigger));
                    // Only sensor types whose name contains "humid" ask for a humidity value.
                    if (type.contains("humid")) {
                        wizard.addWizardStep(new HumiditySettingStep(getActivity()));
                    }
                    break;
                case BATTERY:
                    wizard.addWizardStep(new ZwaveDevicePickerStep(getActivity(), mDeviceId, new String[]{"battery"}, isTrigger));
                    wizard.addWizardStep(new BatteryLevelSettingStep(getActivity()));
                    break;
                case SCENES:
                    // mSceneId is -1 if setSceneId never ran.
                    wizard.addWizardStep(new SceneNumberPickerStep(getActivity(), mDeviceId, mSceneId));
                    break;
                case SOUND:
                    // The siren table is queried on the calling thread at each tap.
                    wizard.addWizardStep(new SoundTypePickerStep(getActivity(), hasOutdoorSiren()));
                    break;
                default:
                    break;
            }
        }

        // Steps named by the type itself. A dimmer level is picked for the level members, but not
        // for the "_fake" on/off pair, whose level is fixed in wizardComplete.
        if (filter == SceneMemberFilter.DIMMER && type.contains("level")) {
            wizard.addWizardStep(new SwitchLevelSettingStep(getActivity()));
        }
        // A name with both words still adds the pair only once.
        if (type.contains("sunrise") || type.contains("sunset")) {
            // "on schedule" finishes the wizard; before or after asks for the offset.
            wizard.addWizardStep(new SunriseSunsetOffsetPickerStep(getActivity()));
            wizard.addWizardStep(new TimePickerStep(getActivity(), true));
        }
        // The chain takes the first match: a type containing both "weekday" and "date" gets only
        // the weekday steps.
        if (type.contains("weekday") || type.contains("dayofweek")) {
            wizard.addWizardStep(new WeekdayPickerStep(getActivity()));
            wizard.addWizardStep(new TimePickerStep(getActivity(), false));
        } else if (type.contains("monthday") || type.contains("dayofmonth")) {
            wizard.addWizardStep(new MonthDayPickerStep(getActivity(), mDeviceId));
            wizard.addWizardStep(new TimePickerStep(getActivity(), false));
        } else if (type.contains("date")) {
            wizard.addWizardStep(new DatePickerStep(getActivity(), mDeviceId));
            wizard.addWizardStep(new TimePickerStep(getActivity(), false));
        }
        // "alarm" contains "arm", so it is tested first; an alarm type never gets the arming
        // steps.
        if (type.contains("alarm")) {
            wizard.addWizardStep(new AlarmTypePickerStep(getActivity(), mDeviceId));
        } else if (type.contains("arm")) {
            // Actions also choose arming options; triggers get only the level.
            wizard.addWizardStep(new ArmingLevelPickerStep(getActivity(), mDeviceId, isTrigger));
            if (!isTrigger) {
                wizard.addWizardStep(new ArmingOptionsPickerStep(getActivity()));
            }
        }
        // Output members pick the output, then its momentary state.
        if (type.contains("output")) {
            wizard.addWizardStep(new OutputPickerStep(getActivity()));
            wizard.addWizardStep(new MomentaryStatePickerStep(getActivity()));
        }
        // "setback" wins over "restore" when a type contains both, giving the setter mode.
        if (type.contains("setback")) {
            wizard.addWizardStep(new RestoreIdStep(getActivity(), mDeviceId, RestoreIdStep.Mode.SETTER));
        } else if (type.contains("restore")) {
            wizard.addWizardStep(new RestoreIdStep(getActivity(), mDeviceId, RestoreIdStep.Mode.GETTER));
        }
    }

    private boolean hasOutdoorSiren() {
        boolean hasOutdoorSiren = false;
        // Matches any siren_type containing "outdoor" for this panel; only the row count matters.
        Cursor cursor = getActivity().getContentResolver().query(HelixSirensTable.CONTENT_URI,
                new String[]{"_id"}, "device_id_fkey = ? AND siren_type LIKE ?",
                new String[]{mDeviceId, "%outdoor%"}, null);
        // A null cursor counts as no outdoor siren; the cursor is closed once counted.
        if (cursor != null) {
            hasOutdoorSiren = cursor.getCount() > 0;
            cursor.close();
        }
        return hasOutdoorSiren;
    }
}
