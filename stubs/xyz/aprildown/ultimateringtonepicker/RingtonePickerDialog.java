// Stand-in for Ultimate Ringtone Picker (xyz.aprildown.ultimateringtonepicker), which Maven
// Central does not serve: a dialog listing the system sounds of the chosen types; a tap previews
// a sound and selects it, and OK hands the selection to the listener.
package xyz.aprildown.ultimateringtonepicker;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists an optional default entry first, then every row the RingtoneManager cursor gives for each
 * requested type, and checks rows whose URI matches a preselected one once queries are dropped.
 * Checking a row stops any playing preview and plays it; with multi-select, unchecking plays
 * nothing. OK reports the checked rows in list order, and Cancel reports nothing. Settings, title
 * and listener live only in fields set by createEphemeralInstance, so a system re-created instance
 * dismisses itself in onCreate. onDestroy stops the preview.
 */
public class RingtonePickerDialog extends DialogFragment {
    // Ephemeral: kept in fields only, so a dialog re-created by the system closes itself.
    private UltimateRingtonePicker.Settings mSettings;
    private CharSequence mTitle;
    private UltimateRingtonePicker.RingtonePickedListener mListener;
    private Ringtone mPreview;

    public static RingtonePickerDialog createEphemeralInstance(UltimateRingtonePicker.Settings settings,
                                                               CharSequence title,
                                                               UltimateRingtonePicker.RingtonePickedListener listener) {
        RingtonePickerDialog dialog = new RingtonePickerDialog();
        dialog.mSettings = settings;
        dialog.mTitle = title;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSettings == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(mTitle);
        if (mSettings == null) {
            return builder.create();
        }

        List<UltimateRingtonePicker.RingtoneEntry> entries = loadEntries(context);
        CharSequence[] names = new CharSequence[entries.size()];
        boolean[] checked = new boolean[entries.size()];
        int checkedItem = -1;
        for (int i = 0; i < entries.size(); i++) {
            names[i] = entries.get(i).getName();
            checked[i] = isPreSelected(entries.get(i).getUri());
            if (checked[i] && checkedItem < 0) {
                checkedItem = i;
            }
        }

        if (mSettings.mEnableMultiSelect) {
            builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                checked[which] = isChecked;
                if (isChecked) {
                    preview(context, entries.get(which).getUri());
                }
            });
        } else {
            builder.setSingleChoiceItems(names, checkedItem, (dialog, which) -> {
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = i == which;
                }
                preview(context, entries.get(which).getUri());
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            List<UltimateRingtonePicker.RingtoneEntry> picked = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    picked.add(entries.get(i));
                }
            }
            if (mListener != null) {
                mListener.onRingtonePicked(picked);
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        stopPreview();
        super.onDestroy();
    }

    private List<UltimateRingtonePicker.RingtoneEntry> loadEntries(Context context) {
        List<UltimateRingtonePicker.RingtoneEntry> entries = new ArrayList<>();
        UltimateRingtonePicker.SystemRingtonePicker system = mSettings.mSystemRingtonePicker;
        if (system == null) {
            return entries;
        }
        if (system.mDefaultTitle != null && system.mDefaultUri != null) {
            entries.add(new UltimateRingtonePicker.RingtoneEntry(system.mDefaultUri, system.mDefaultTitle));
        }
        for (int type : system.mRingtoneTypes) {
            RingtoneManager manager = new RingtoneManager(context);
            manager.setType(type);
            Cursor cursor = manager.getCursor();
            if (cursor == null) {
                continue;
            }
            while (cursor.moveToNext()) {
                entries.add(new UltimateRingtonePicker.RingtoneEntry(
                        manager.getRingtoneUri(cursor.getPosition()),
                        cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)));
            }
        }
        return entries;
    }

    private boolean isPreSelected(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Sound URIs can carry a title query; compare without it.
        Uri plain = uri.buildUpon().clearQuery().build();
        for (Uri selected : mSettings.mPreSelectUris) {
            if (selected != null && plain.equals(selected.buildUpon().clearQuery().build())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void preview(Context context, Uri uri) {
        stopPreview();
        mPreview = RingtoneManager.getRingtone(context, uri);
        if (mPreview != null) {
            mPreview.setStreamType(mSettings.mStreamType);
            mPreview.setLooping(mSettings.mLoop);
            mPreview.play();
        }
    }

    private void stopPreview() {
        if (mPreview != null) {
            mPreview.stop();
            mPreview = null;
        }
    }
}
