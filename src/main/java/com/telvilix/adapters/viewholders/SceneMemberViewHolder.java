package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.listeners.OnItemClickListener;

/**
 * Row for one scene trigger, condition or action. In a picker the clicked row carries its
 * SceneMember as tag; in a scene's member lists it carries this holder, and the options icon
 * opens the same click.
 */
public class SceneMemberViewHolder extends BaseViewHolder {
    public SceneMember mSceneMember;
    public boolean mUnconditional;
    public String mMemberData;

    public final ImageView mIcon;
    public final TextView mName;
    public final View mOptions;

    private final OnItemClickListener mClickListener;
    private final boolean mIsPicker;

    public SceneMemberViewHolder(View itemView, OnItemClickListener listener, boolean isPicker) {
        // Clicks are dispatched here, since the tag depends on the list kind.
        super(itemView, null, null);
        mClickListener = listener;
        mIsPicker = isPicker;

        mIcon = itemView.findViewById(R.id.icon);
        mName = itemView.findViewById(R.id.name);
        mOptions = itemView.findViewById(R.id.scene_member_options);

        itemView.setOnClickListener(v -> dispatchClick());
        if (mOptions != null) {
            mOptions.setOnClickListener(v -> dispatchClick());
        }
    }

    /**
     * The id is the adapter's id for the row (the member's _id in the member lists), read from
     * the adapter because the lists do not use stable ids.
     */
    private void dispatchClick() {
        final int position = getBindingAdapterPosition();
        if (mClickListener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        final RecyclerView.Adapter<?> adapter = getBindingAdapter();
        final long id = adapter != null ? adapter.getItemId(position) : RecyclerView.NO_ID;

        itemView.setTag(mIsPicker ? mSceneMember : this);
        mClickListener.onItemClick(itemView, position, id);
    }
}
