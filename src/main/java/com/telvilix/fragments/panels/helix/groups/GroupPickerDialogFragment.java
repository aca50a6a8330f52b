/*
 * Shows a group picker list inside a non-cancelable alert dialog with a branded custom title and a
 * Done button. The device id, tags, item id and uri are saved across recreation and copied onto
 * the child list fragment each time the view is created.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.branding.Branding;

/**
 * Dialog that hosts a GroupPickerListFragment. The setters must be called before the dialog is
 * shown, because the list fragment receives the values when the dialog's view is created.
 */
public class GroupPickerDialogFragment extends DialogFragment {

    protected Uri mUri;
    protected String mDeviceId;
    private String mTags;
    private long mItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys mirror onSaveInstanceState; a missing item_id reads back as 0.
            mUri = savedInstanceState.getParcelable("uri");
            mDeviceId = savedInstanceState.getString("device_id");
            mTags = savedInstanceState.getString("tags");
            mItemId = savedInstanceState.getLong("item_id");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", mUri);
        outState.putString("device_id", mDeviceId);
        outState.putString("tags", mTags);
        outState.putLong("item_id", mItemId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogTitleView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_custom_title, null);
        TextView title = dialogTitleView.findViewById(R.id.title);
        title.setText(R.string.item_groups);
        title.setBackgroundColor(Branding.getInstance().getPrimaryColor());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(dialogTitleView);
        builder.setCancelable(false);
        // The Done button has no listener, so pressing it only dismisses the dialog.
        builder.setPositiveButton(R.string.keypad_done, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(dialog));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout holds the picker frame and is attached to the dialog in
        // onViewCreated, since onCreateDialog builds a dialog with no content view.
        return inflater.inflate(R.layout.dialog_group_picker, container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        // An existing child is reused after recreation, so a new list fragment is added only when
        // none is found in the frame.
        GroupPickerListFragment listFragment = (GroupPickerListFragment) fm
                .findFragmentById(R.id.picker_frame);
        if (listFragment == null) {
            listFragment = new GroupPickerListFragment();

            fm.beginTransaction().replace(R.id.picker_frame, listFragment,
                    "group_picker_list").commitAllowingStateLoss();
        }
        // The values are copied on every view creation, including onto a reused child, so the
        // child always receives the dialog's current fields.
        listFragment.setDeviceId(mDeviceId);
        listFragment.mTags = mTags;
        listFragment.mItemId = mItemId;
        listFragment.mUri = mUri;
        ((AlertDialog) getDialog()).setView(view);
        // The fragment, outside touches and the builder are all non-cancelable, so only the Done
        // button closes the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    public void setTags(String tags) {
        mTags = tags;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }
}
