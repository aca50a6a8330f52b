package com.telvilix.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Row holder that reports taps and long presses on the whole row to the given listeners, with
 * the row's adapter position and item id. A null listener leaves that gesture to the row's views.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView, final OnItemClickListener clickListener,
            final OnItemLongClickListener longClickListener) {
        super(itemView);
        if (clickListener != null) {
            itemView.setOnClickListener((v) -> {
                final int position = getBindingAdapterPosition();
                // A row being removed or not yet bound has no position to report.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(v, position, getItemId());
                }
            });
        }
        if (longClickListener != null) {
            itemView.setOnLongClickListener((v) -> {
                final int position = getBindingAdapterPosition();
                return position != RecyclerView.NO_POSITION
                        && longClickListener.onItemLongClick(v, position, getItemId());
            });
        }
    }
}
