/*
 * Caches the child views of one clip list row so the adapter can fill in the start time, duration,
 * size and event type and show a preview without repeated lookups, while click and long-click
 * handling goes through BaseViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.widgets.GifView;

/**
 * Row of the clip list: start time, length, size and event type, with a still thumbnail or an
 * animated GIF preview.
 */
public class ClipViewHolder extends BaseViewHolder {
    public final TextView mStart;
    public final TextView mDuration;
    public final TextView mSize;
    public final TextView mType;
    public final ImageView mImage;
    /**
     * The still thumbnail in mImage and this animated preview come from the same row layout; each
     * field is null if the inflated layout lacks its id.
     */
    public final GifView mGIFView;

    public ClipViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(itemView, listener, longListener);
        mStart = itemView.findViewById(R.id.start_time);
        mDuration = itemView.findViewById(R.id.duration);
        mSize = itemView.findViewById(R.id.size);
        mType = itemView.findViewById(R.id.type);
        mImage = itemView.findViewById(R.id.clip_image);
        mGIFView = itemView.findViewById(R.id.clip_gif);
    }
}
