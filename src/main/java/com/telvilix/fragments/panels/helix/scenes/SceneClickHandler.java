/*
 * Handles taps and long presses on the scene rows of one device. A tap opens the scene detail
 * screen. A long press reads the scene's row, stores it as the selected scene and shows a popup
 * menu whose items depend on the user's role and the scene's actions. Each menu choice then acts
 * on that stored selection: rename, delete, perform now, group picking or the notification wizard.
 * Each change is written straight to the local scenes table in demo mode. Otherwise it is sent
 * over the best comm path when that path is connected, and a snackbar reports when it is not.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.EventType;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPath;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the selected scene's id, alt id, name and tags between a long press and the later menu or
 * dialog callbacks, so handleLongClick or the setters must run before a menu action uses them.
 */
public class SceneClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {
    private final Context mContext;
    private final String mDeviceId;
    private final FragmentManager mFragMan;
    private final ContentResolver mResolver;
    private final View mView;
    /**
     * The most recently built dialog; each dialog method overwrites it, so destroy can dismiss
     * only the last one.
     */
    private AlertDialog mAlert;
    /**
     * The indefinite progress snackbar, or null when none is showing; showProgress,
     * dismissProgress and the timeout runner all reset it to null after dismissing.
     */
    private Snackbar mProgress;
    /**
     * alt_id is what the group picker and notification wizard receive, while the row _id below is
     * used for detail, perform now, rename and delete.
     */
    private int mSelectedSceneAltId;
    private int mSelectedSceneId;
    private String mSelectedSceneName;
    private String mSelectedSceneTags;
    // Dismisses the progress snackbar if it is still showing after the timeout
    private final HandledRunnable mDismissRunner = new HandledRunnable() {
        @Override
        public void run() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };
    /**
     * The notification wizard in progress; wizardComplete and wizardCanceled set it back to null.
     */
    private Wizard mWizard;

    public SceneClickHandler(Context context, FragmentManager fragMan, String deviceId, View view) {
        mContext = context;
        mDeviceId = deviceId;
        mFragMan = fragMan;
        mResolver = context.getContentResolver();
        mView = view;
    }

    /**
     * Dismisses only the last dialog; a showing progress snackbar is left for dismissProgress.
     */
    public void destroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    public void dismissProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * The row id is narrowed to int, the same type the rest of this class stores scene ids in.
     */
    public void handleClick(long id) {
        Intent intent = new Intent(mContext, SceneDetailActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
        intent.putExtra("EXTRA_SCENE_ID", (int) id);
        mContext.startActivity(intent);
    }

    /**
     * Always returns true to consume the long press, even when the query yields no cursor and no
     * menu is shown.
     */
    public boolean handleLongClick(View view, long id) {
        HelixUser user = HelixUser.getUser(mDeviceId);
        BrandablePopupMenu popup = new BrandablePopupMenu(mContext, view.findViewById(R.id.name));
        popup.inflate(R.menu.scene_menu);
        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();
        // The groups item follows a boolean resource rather than the user's role.
        boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);
        menu.findItem(R.id.groups).setVisible(showGroups);
        if (user.isMasterUser()) {
            menu.findItem(R.id.notifications).setVisible(false);
        } else {
            menu.findItem(R.id.notifications).setVisible(false);
        }
        // The name is cleared so that when no row matches, the rename dialog opens empty; the id,
        // alt id and tags keep whatever values they had before.
        mSelectedSceneId = (int) id;
        mSelectedSceneName = null;
        // Reads the row for this device and scene id; only the name, action list, tags and alt id
        // are needed to build the menu.
        Cursor cursor = mResolver.query(HelixScenesTable.CONTENT_URI,
                new String[] { "scene_name", "action_ids", "tags", "alt_id" },
                "device_id_fkey = ? AND _id = ?",
                new String[] { mDeviceId, String.valueOf(mSelectedSceneId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSelectedSceneAltId = cursor.getInt(cursor.getColumnIndexOrThrow("alt_id"));
                mSelectedSceneName = cursor.getString(cursor.getColumnIndexOrThrow("scene_name"));
                String json = cursor.getString(cursor.getColumnIndexOrThrow("action_ids"));
                // A missing action list is read as an empty JSON array, so parsing succeeds and
                // perform now is hidden.
                if (TextUtils.isEmpty(json)) {
                    json = "[]";
                }
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // Perform now shows only when the scene has actions and the user is the master
                    // user; for example "[3,7]" has length 2, so visibility follows the role,
                    // while "[]" hides the item.
                    if (jsonArray.length() == 0) {
                        menu.findItem(R.id.perform_now).setVisible(false);
                    } else {
                        menu.findItem(R.id.perform_now).setVisible(user.isMasterUser());
                    }
                } catch (JSONException e) {
                    // An action list that cannot be parsed hides perform now rather than offering
                    // to run the scene.
                    e.printStackTrace();
                    menu.findItem(R.id.perform_now).setVisible(false);
                }
                String tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
                // Empty tags become "[]", so the group picker always receives a JSON array string.
                if (TextUtils.isEmpty(tags)) {
                    tags = "[]";
                }
                mSelectedSceneTags = tags;
            }
            // Rename and delete follow only the user's role, and are set even when no row was
            // found.
            menu.findItem(R.id.rename_scene).setVisible(user.isMasterUser());
            menu.findItem(R.id.delete_scene).setVisible(user.isMasterUser());
            cursor.close();
            // The menu is shown only when the query returned a cursor, and only after that cursor
            // is closed.
            popup.show();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rename_scene) {
            showRenameDialog();
            return true;
        }
        if (id == R.id.perform_now) {
            // Perform now is refused in demo mode, and outside it is sent only over a connected
            // path.
            if (App.sDemoMode) {
                StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG)
                        .show();
            } else {
                CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
                final boolean canSend = path.isConnected();
                if (canSend) {
                    path.requestLocalSceneExecuteNow(mDeviceId, mSelectedSceneId);
                } else {
                    StyledSnackbar.make(mView, R.string.not_connected_to_service,
                            Snackbar.LENGTH_LONG).show();
                }
            }
            return true;
        }
        if (id == R.id.groups) {
            // The picker gets the alt id, the current tags and the scenes table URI, so it can
            // change this scene's tags itself.
            GroupPickerDialogFragment groupsFragment = new GroupPickerDialogFragment();
            groupsFragment.setDeviceId(mDeviceId);
            groupsFragment.setTags(mSelectedSceneTags);
            groupsFragment.setItemId(mSelectedSceneAltId);
            groupsFragment.setUri(HelixScenesTable.CONTENT_URI);
            groupsFragment.show(mFragMan, "group_picker_dialog");
            return true;
        }
        if (id == R.id.notifications) {
            // If the factory yields no steps, the wizard is completed at once; otherwise this
            // handler is registered to hear about completion or cancellation before the first step
            // is shown.
            mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.SCENE,
                    mSelectedSceneAltId);
            if (mWizard.hasWizardSteps()) {
                mWizard.setWizardCompleteListener(SceneClickHandler.this);
                mWizard.showNextWizardStep();
            } else {
                mWizard.wizardComplete();
            }
            return true;
        }
        if (id == R.id.delete_scene) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * These setters fill the same selection state that handleLongClick fills from the database.
     */
    public void setSelectedSceneAltId(int id) {
        mSelectedSceneAltId = id;
    }

    public void setSelectedSceneId(int id) {
        mSelectedSceneId = id;
    }

    public void setSelectedSceneName(String name) {
        mSelectedSceneName = name;
    }

    public void setSelectedSceneTags(String tags) {
        mSelectedSceneTags = tags;
    }

    /**
     * Blank or whitespace-only names close the dialog without adding anything.
     */
    public void showAddDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scene_input, null);
        final EditText input = view.findViewById(R.id.text_input_box);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setTitle(R.string.dialog_add_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = input.getText().toString();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
                return;
            }
            // The name is trimmed and then stripped of double quotes, angle brackets, carets and
            // percent signs; for example "  50% <Night>  " becomes "50% <Night>", then "50%
            // Night", then "50 Night".
            name = name.trim();
            name = name.replace("\"", "");
            name = name.replace("<", "");
            name = name.replace(">", "");
            name = name.replace("^", "");
            name = name.replace("%", "");
            // In demo mode the new scene takes the device's highest _id plus one as both _id and
            // alt_id; for example, with rows 0 to 4 the new row gets 5, and if the query returns
            // no cursor the id becomes 0.
            if (App.sDemoMode) {
                Cursor c = mResolver.query(HelixScenesTable.CONTENT_URI, new String[]{"MAX(_id) AS _id"},
                        "device_id_fkey = ?", new String[]{mDeviceId}, null);
                int id = -1;
                if (c != null) {
                    if (c.moveToFirst()) {
                        id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    }
                    c.close();
                }
                id += 1;
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("alt_id", id);
                values.put("scene_name", name);
                values.put("active", false);
                values.put("device_id_fkey", mDeviceId);
                mResolver.insert(HelixScenesTable.CONTENT_URI, values);
            } else {
                final CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
                // When connected, the progress snackbar is shown and only the name is sent;
                // nothing is written locally here.
                if (path.isConnected()) {
                    showProgress();
                    CommPathChooser.getBestPath(mDeviceId).requestLocalSceneAdd(mDeviceId, name);
                } else {
                    StyledSnackbar.make(mView, R.string.not_connected_to_service,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
        mAlert = builder.create();
        // Branding is applied in the show listener because the dialog's buttons exist only once it
        // is shown.
        mAlert.setOnShowListener((DialogInterface dialog) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Asks for confirmation, then deletes the scene held in mSelectedSceneId for this device.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_delete_scene_title);
        builder.setMessage(R.string.dialog_delete_scene_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete,
                (dialog, which) -> {
                    if (App.sDemoMode) {
                        mResolver.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ? AND _id = ?",
                                new String[] { mDeviceId, String.valueOf(mSelectedSceneId) });
                    } else {
                        final CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
                        if (path.isConnected()) {
                            // When connected, the local row is removed straight after the delete
                            // request is sent, without waiting for a reply; when not connected,
                            // nothing is deleted.
                            showProgress();
                            CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDelete(mDeviceId, mSelectedSceneId);
                            mResolver.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ? AND _id = ?",
                                    new String[] { mDeviceId, String.valueOf(mSelectedSceneId) });
                        } else {
                            StyledSnackbar.make(mView, R.string.not_connected_to_service,
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
        mAlert = builder.create();
        mAlert.setOnShowListener((DialogInterface dialog) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Replaces any showing progress snackbar with a new one.
     */
    public void showProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        mProgress = StyledSnackbar.make(mView, R.string.dialog_updating_scenes_title, Snackbar.LENGTH_INDEFINITE);
        // The timeout is armed with 10000L only once the snackbar is shown, and cancel is called
        // when it is dismissed, so an earlier dismissal through dismissProgress or a replacement
        // leaves no pending runner.
        mProgress.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                mDismissRunner.cancel();
            }

            @Override
            public void onShown(Snackbar snackbar) {
                mDismissRunner.executeSingular(10000L);
            }
        });
        mProgress.show();
    }

    /**
     * The input is prefilled with the selected scene's name when it has one.
     */
    private void showRenameDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scene_input, null);
        final EditText input = view.findViewById(R.id.text_input_box);
        if (!TextUtils.isEmpty(mSelectedSceneName)) {
            input.setText(mSelectedSceneName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setTitle(R.string.dialog_rename_scene_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = input.getText().toString();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
                return;
            }
            name = name.trim();
            // An unchanged trimmed name does nothing; the comparison runs before the characters
            // below are removed.
            if (!TextUtils.isEmpty(mSelectedSceneName) && name.equals(mSelectedSceneName)) {
                // do nothing
            } else {
                name = name.replace("\"", "");
                name = name.replace("<", "");
                name = name.replace(">", "");
                name = name.replace("^", "");
                name = name.replace("%", "");
                mSelectedSceneName = name;
                // Demo mode only updates the local row, addressed by appending the scene id to the
                // table URI.
                if (App.sDemoMode) {
                    ContentValues values = new ContentValues();
                    values.put("scene_name", mSelectedSceneName);
                    Uri uri = Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId));
                    mResolver.update(uri, values, null, null);
                } else {
                    final CommPath<?> path = CommPathChooser.getBestPath(mDeviceId);
                    if (path.isConnected()) {
                        // When connected, the rename is sent and the local row is updated at once,
                        // so the list shows the new name before the device answers.
                        CommPathChooser.getBestPath(mDeviceId).requestLocalSceneRename(mDeviceId, mSelectedSceneId, name);
                        ContentValues values = new ContentValues();
                        values.put("scene_name", mSelectedSceneName);
                        Uri uri = Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, String.valueOf(mSelectedSceneId));
                        mResolver.update(uri, values, null, null);
                        // After 3 s, the panel is asked for the range from this scene id to the
                        // same id, refreshing just that scene. The id is captured now, so a new
                        // selection within 3 s does not change which scene is refreshed.
                        final int sceneId = mSelectedSceneId;
                        App.sScheduledExecutor.schedule(() -> CommPathChooser.getBestPath(mDeviceId).requestLocalScenes(mDeviceId, sceneId, sceneId), 3, TimeUnit.SECONDS);
                    } else {
                        StyledSnackbar.make(mView, R.string.not_connected_to_service,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener((DialogInterface dialog) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    @Override
    public void wizardCanceled() {
        mWizard = null;
    }

    @Override
    public void wizardComplete(JSONObject data) {
        mWizard = null;
        if (App.sDemoMode) {
            StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG)
                    .show();
        }
    }
}
