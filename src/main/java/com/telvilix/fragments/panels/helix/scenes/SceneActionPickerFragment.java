/*
 * Builds the list of action types a scene can be given and adds the chosen action to the scene.
 * Four loader results decide what the adapter offers: loader 0 sets the online flag, loader 1 sets
 * panel capabilities, loader 2 scans device rows for supported Z-Wave kinds, and loader 3 counts
 * scenes. A tap stores the chosen action as JSON with a "sceneActionType" key. When the wizard
 * finishes, demo mode writes the action straight into the content tables; otherwise the action is
 * sent over the best comm path while the device is online.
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

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.ActionsEnumAdapter;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows a picker UI for scene actions
 */
public class SceneActionPickerFragment extends BaseSceneMemberPickerFragment {
    private static final String TAG = "SceneActionPickerFragment";

    @Override
    protected void createAdapter() {
        // The adapter gets this fragment as well as the device id, and its set-and-notify calls in
        // onLoadFinished decide which actions appear.
        mAdapter = new ActionsEnumAdapter(getActivity(), this, mDeviceId);
    }

    @Override
    public void onItemClick(View parentView, int position, long id) {
        // The tapped row's tag must hold a SceneMember, because the type string comes from the tag
        // and not from position or id. onViewCreated relies on this when it replays a click with a
        // tagged placeholder view.
        mSelectedMember = (SceneMember) parentView.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();

        // A fresh object is built on every tap, so only the last choice reaches wizardComplete as
        // "sceneActionType".
        mMemberJson = new JSONObject();
        try {
            mMemberJson.put("sceneActionType", mSelectedMemberType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The base handler runs only after mMemberJson is ready, so anything it starts can already
        // read the chosen action.
        super.onItemClick(parentView, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        ActionsEnumAdapter adapter = ((ActionsEnumAdapter) mAdapter);
        // A null, closed or empty cursor falls to the else branch, which turns off the features
        // for that loader id.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            if (loaderId == 0) {
                // Only a value of exactly 1 counts as online. Any other value, or the else branch,
                // leaves the device offline.
                int online = cursor.getInt(cursor.getColumnIndexOrThrow("online"));
                mOnline = (online == 1);
            } else if (loaderId == 1) {
                //determine panel capabilities
                boolean showSubPanel = isSubPanelKnown();
                boolean featureEnabled = Features.getInstance().showSecurity(mDeviceId);

                adapter.setHasSecurity(showSubPanel && featureEnabled);
                adapter.setHasSound(
                        mDeviceType == DeviceType.CONNECT_PLUS && featureEnabled);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();
            } else if (loaderId == 2) {
                boolean hasSwitch = false, hasDimmer = false,
                        hasTStat = false, hasBarrier = false,
                        hasLock = false;

                // The do-while starts on the row that moveToFirst already selected, so the first
                // row is read too.
                Cursor c = cursor; //use new var name for clarity
                do {
                    String genericType = c.getString(
                            c.getColumnIndexOrThrow("generic_type"));
                    String specificType = c.getString(
                            c.getColumnIndexOrThrow("specific_type"));
                    String commandData = c.getString(
                            c.getColumnIndexOrThrow("command_data"));

                    // The three columns are joined and lowercased so that one substring match on
                    // any of them finds the kind.
                    String typeData = genericType + specificType + commandData;

                    //check for supported zwave type
                    if (!TextUtils.isEmpty(typeData)) {
                        typeData = typeData.toLowerCase();
                        // Order matters because each row counts as only one kind. "switchmulti" is
                        // tested before "switch" because it contains it. For example,
                        // "switchmultilevel" sets both dimmer and switch, while "binaryswitch"
                        // sets only switch.
                        if (typeData.contains("barrier")) {
                            hasBarrier = true;
                        } else if (typeData.contains("thermostat")) {
                            hasTStat = true;
                        } else if (typeData.contains("switchmulti")) {
                            hasDimmer = true;
                            hasSwitch = true;
                        } else if (typeData.contains("switch")) {
                            hasSwitch = true;
                        } else if (typeData.contains("lock")) {
                            hasLock = true;
                        }
                    }
                } while (c.moveToNext());

                // Every Z-Wave kind is also gated on the home automation feature for this device.
                boolean home = Features.getInstance().showHomeAutomation(mDeviceId);

                adapter.setHasBarrier(hasBarrier && home);
                adapter.setHasDimmer(hasDimmer && home);
                adapter.setHasLock(hasLock && home);
                adapter.setHasSwitch(hasSwitch && home);
                adapter.setHasTStat(hasTStat && home);

                // The Z-Wave group is offered only when at least one kind was found, and even then
                // only if home automation is enabled.
                if (hasBarrier || hasDimmer || hasLock || hasSwitch || hasTStat) {
                    adapter.setHasZwave(home);
                } else {
                    adapter.setHasZwave(false);
                }
                adapter.notifyDatasetChanged();
            } else if (loaderId == 3) {
                int size = cursor.getCount();
                // A count of 1 leaves scenes hidden. Two or more scene rows are needed before the
                // scenes action is offered.
                adapter.setHasScenes(size > 1);
                adapter.notifyDatasetChanged();
            }
            // Runs after a non-empty result. The else branch also calls it.
            updateEmptyStatus();
        } else {
            if (loaderId == 0) {
                mOnline = false;
            } else if (loaderId == 1) {
                adapter.setHasSecurity(false);
                adapter.setHasSound(false);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();
            } else if (loaderId == 2) {
                adapter.setHasBarrier(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);
                adapter.notifyDatasetChanged();
            } else if (loaderId == 3) {
                adapter.setHasScenes(false);
                adapter.notifyDatasetChanged();
            }
            updateEmptyStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting rather than initialising loader 1 re-checks panel capabilities with fresh
        // data each time the fragment starts.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_actions);

        // When resuming a wizard step with a saved type, the earlier selection is replayed through
        // onItemClick. The placeholder view is tagged with the saved SceneAction so that the tag
        // cast works.
        if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1) {
            SceneAction member = SceneAction.getFromValue(mSelectedMemberType);
            View dummyView = new View(getActivity());
            dummyView.setTag(member);
            onItemClick(dummyView, 0, -1);
        }

        //Initialize the scenes loader
        LoaderManager.getInstance(this).initLoader(3, null, this);
    }

    @Override
    public void wizardComplete(JSONObject extra) {
        // The base class runs first, and then this method adds the action and closes the picker.
        super.wizardComplete(extra);

        // Demo mode keeps the action in the content tables. A new action row is inserted, and its
        // id is then appended to the scene's "action_ids" JSON array.
        if (App.sDemoMode) {
            ContentResolver cr = getActivity().getContentResolver();

            //retrieve array containing all action ids
            JSONArray actionArray = null;
            Cursor c = cr.query(HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)},
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String actionsJson = c.getString(
                            c.getColumnIndexOrThrow("action_ids"));
                    if (!TextUtils.isEmpty(actionsJson)) {
                        try {
                            actionArray = new JSONArray(actionsJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
            }

            // Both early returns here, and the one after the insert, leave the method before
            // setResult and finish, so the picker stays open.
            if (actionArray == null) {
                return; //something went wrong, don't continue
            }

            //Calculate the next action id
            int id = -1;
            // The next id is one more than the largest action _id for this device. For example, a
            // max of 7 gives 8. If the query yields no cursor, the id goes from -1 to 0.
            c = cr.query(HelixSceneActionsTable.CONTENT_URI,
                    new String[]{"MAX(_id) AS _id"},
                    "device_id_fkey = ?",
                    new String[]{mDeviceId}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getInt(c.getColumnIndexOrThrow("_id"));
                }
                c.close();
            }
            ContentValues values = new ContentValues();
            id++;
            values.put("_id", id);
            values.put("device_id_fkey", mDeviceId);
            values.put("action_type",
                    mMemberJson.optString("sceneActionType"));
            // A null extra stores SQL NULL in action_data. Any other extra is stored as its JSON
            // text.
            if (extra == null) {
                values.putNull("action_data");
            } else {
                values.put("action_data", extra.toString());
            }

            // The scene is updated only after the insert succeeds, so the scene never lists an id
            // that has no row.
            Uri newActionUri = cr.insert(HelixSceneActionsTable.CONTENT_URI, values);
            if (newActionUri == null) {
                return; //something went wrong, don't continue
            }

            //update the scene
            actionArray.put(id);
            values.clear();
            values.put("action_ids", actionArray.toString());
            cr.update(HelixScenesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)});

        } else if (isConnectedAndOnline(mDeviceId, mOnline)) {
            //add member to scene
            CommPathChooser.getBestPath(mDeviceId)
                    .requestLocalSceneAddAction(mDeviceId, mSceneId, mMemberJson);
        }

        FragmentActivity activity = getActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
