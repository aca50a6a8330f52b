/*
 * Builds a non-cancelable AlertDialog with a branded custom title and a Done button, then in
 * onViewCreated puts a ViewPager2 of tabs into it, labelled from the adapter's title resources.
 * The device id, tag id and title set by the setters are written to the saved state and read back
 * in onCreate, so a recreated dialog still has them. onCreateDialog reads only mTitle, while
 * onViewCreated hands both ids to the pager adapter.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.TaggableViewPagerAdapter;
import com.telvilix.branding.Branding;

/**
 * Dialog that edits what a group (tag) holds: one tab per kind of item, each a TaggableListFragment
 * whose checkboxes add items to or remove them from the group at once. The setters must be called
 * before the dialog is shown.
 */
public class TaggableDialogFragment extends DialogFragment {

    private String mDeviceId;
    private String mTagId;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field value is the default, so a key missing from the bundle leaves the
        // field as it was.
        if (savedInstanceState != null) {
            mDeviceId = savedInstanceState.getString("device_id", mDeviceId);
            mTagId = savedInstanceState.getString("tag_id", mTagId);
            mTitle = savedInstanceState.getString("title", mTitle);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the builder, not a view group, owns the title view.
        View dialogTitleView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_custom_title, null);
        TextView title = dialogTitleView.findViewById(R.id.title);
        title.setText(mTitle);
        title.setBackgroundColor(Branding.getInstance().getPrimaryColor());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(dialogTitleView);
        builder.setCancelable(false);
        // Every change is saved when it is ticked, so Done only closes the dialog.
        builder.setPositiveButton(R.string.keypad_done, null);

        final AlertDialog dialog = builder.create();
        // Branding is applied each time the dialog shows, after create() has built it.
        dialog.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(dialog));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.taggable_dialog_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Each field may be null if its setter never ran; putString stores the null and onCreate
        // reads it back.
        outState.putString("device_id", mDeviceId);
        outState.putString("tag_id", mTagId);
        outState.putString("title", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ViewPager2 pager = view.findViewById(R.id.view_pager);
        // The ids are read when the view is built, so setDeviceId and setTagId must have run
        // before the dialog is shown.
        TaggableViewPagerAdapter adapter = new TaggableViewPagerAdapter(this, mDeviceId, mTagId);
        pager.setAdapter(adapter);

        // The mediator labels tab n with titles[n], so the array needs one entry per pager page,
        // or the lambda throws ArrayIndexOutOfBoundsException.
        final int[] titles = adapter.getTitles();
        TabLayout tabs = view.findViewById(R.id.pager_tabs);
        Branding.getInstance().applyBranding(tabs);
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(titles[position])).attach();

        ((AlertDialog) getDialog()).setView(view);
        // Only Done closes the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * The setters only store the value; nothing is rebuilt, so a call after the views exist
     * changes nothing on screen.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
