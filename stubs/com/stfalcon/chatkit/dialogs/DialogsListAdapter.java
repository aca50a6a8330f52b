// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// the adapter of a DialogsList. Each row is the app's item layout; the views it fills are looked
// up by the ids dialogContainer, dialogAvatar, dialogName, dialogLastMessage and dialogDate.
package com.stfalcon.chatkit.dialogs;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.telvilix.R;

import java.util.ArrayList;
import java.util.List;

public class DialogsListAdapter<DIALOG extends IDialog<?>> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    public interface OnDialogClickListener<DIALOG extends IDialog<?>> {
        void onDialogClick(DIALOG dialog);
    }

    private final int mItemLayoutId;
    private final ImageLoader mImageLoader;
    private final List<DIALOG> mItems = new ArrayList<>();
    private DateFormatter.Formatter mDatesFormatter;
    private OnDialogClickListener<DIALOG> mOnDialogClickListener;

    public DialogsListAdapter(int itemLayoutId, ImageLoader imageLoader) {
        mItemLayoutId = itemLayoutId;
        mImageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        mDatesFormatter = datesFormatter;
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        mOnDialogClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        String id = mItems.get(position).getId();
        return id == null ? RecyclerView.NO_ID : id.hashCode();
    }

    @NonNull
    @Override
    public DialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayoutId, parent, false);
        return new DialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DialogViewHolder holder, int position) {
        DIALOG dialog = mItems.get(position);
        IMessage last = dialog.getLastMessage();

        if (holder.mAvatar != null && mImageLoader != null) {
            mImageLoader.loadImage(holder.mAvatar, dialog.getDialogPhoto(), null);
        }
        // In this stub an unread count only bolds the name, while ChatKit's own dialogs adapter
        // also shows the count in an unread bubble on the row.
        if (holder.mName != null) {
            holder.mName.setText(dialog.getDialogName());
            // Conversations with unread messages stand out in bold.
            holder.mName.setTypeface(null, dialog.getUnreadCount() > 0 ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.mLastMessage != null) {
            holder.mLastMessage.setText(last == null ? null : last.getText());
        }
        if (holder.mDate != null) {
            String date = "";
            if (last != null && last.getCreatedAt() != null) {
                date = mDatesFormatter != null ? mDatesFormatter.format(last.getCreatedAt())
                        : DateFormatter.format(last.getCreatedAt(), "MMM d");
            }
            holder.mDate.setText(date);
        }
        View clickable = holder.mContainer != null ? holder.mContainer : holder.itemView;
        clickable.setOnClickListener(v -> {
            if (mOnDialogClickListener != null) {
                mOnDialogClickListener.onDialogClick(dialog);
            }
        });
    }

    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        final View mContainer;
        final ImageView mAvatar;
        final TextView mName;
        final TextView mLastMessage;
        final TextView mDate;

        DialogViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.dialogContainer);
            mAvatar = itemView.findViewById(R.id.dialogAvatar);
            mName = itemView.findViewById(R.id.dialogName);
            mLastMessage = itemView.findViewById(R.id.dialogLastMessage);
            mDate = itemView.findViewById(R.id.dialogDate);
        }
    }
}
