// Stand-in for ChatKit (com.stfalcon.chatkit), a chat UI library Maven Central does not serve:
// the adapter of a MessagesList. It keeps the newest message first and a date header after the
// last message of each day; messages of the user senderId sit on the right, others on the left
// with their avatar.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_MESSAGE = 1;

    private final String mSenderId;
    private final ImageLoader mImageLoader;
    // MESSAGE items and Date headers, newest first.
    private final List<Object> mItems = new ArrayList<>();
    private DateFormatter.Formatter mDateHeadersFormatter;
    private RecyclerView mRecyclerView;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        mSenderId = senderId;
        mImageLoader = imageLoader;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        mDateHeadersFormatter = formatter;
    }

    /**
     * Adds the newest message, with a date header when it starts a new day.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = mItems.isEmpty()
                || !DateFormatter.isSameDay(((IMessage) mItems.get(0)).getCreatedAt(), message.getCreatedAt());
        if (newDay) {
            mItems.add(0, message.getCreatedAt());
        }
        mItems.add(0, message);
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof IMessage ? VIEW_TYPE_MESSAGE : VIEW_TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_HEADER) {
            TextView header = new TextView(context);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            header.setGravity(Gravity.CENTER);
            int pad = dp(context, 8);
            header.setPadding(pad, pad, pad, pad);
            return new RecyclerView.ViewHolder(header) { };
        }
        return new MessageHolder(context, mSenderId, mImageLoader);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (holder instanceof MessageHolder) {
            ((MessageHolder) holder).bind((IMessage) item);
        } else {
            Date date = (Date) item;
            ((TextView) holder.itemView).setText(mDateHeadersFormatter != null
                    ? mDateHeadersFormatter.format(date) : DateFormatter.format(date, "MMMM d"));
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        private final String mSenderId;
        private final ImageLoader mImageLoader;
        private final ImageView mAvatar;
        private final TextView mText;
        private final TextView mTime;
        private final LinearLayout mRow;

        MessageHolder(Context context, String senderId, ImageLoader imageLoader) {
            super(new LinearLayout(context));
            mSenderId = senderId;
            mImageLoader = imageLoader;
            mRow = (LinearLayout) itemView;
            mRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mRow.setOrientation(LinearLayout.HORIZONTAL);
            int pad = dp(context, 8);
            mRow.setPadding(pad, pad / 2, pad, pad / 2);

            mAvatar = new ImageView(context);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
            avatarParams.setMarginEnd(pad);
            mRow.addView(mAvatar, avatarParams);

            LinearLayout bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(pad, pad, pad, pad);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(context, 12));
            background.setColor(0x1F000000);
            bubble.setBackground(background);
            mText = new TextView(context);
            mTime = new TextView(context);
            mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            mTime.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            bubble.addView(mText);
            bubble.addView(mTime);
            mRow.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(IMessage message) {
            IUser user = message.getUser();
            boolean outgoing = user != null && mSenderId != null && mSenderId.equals(user.getId());
            mRow.setGravity(outgoing ? Gravity.END : Gravity.START);
            // This stub keeps the avatar view visible for every incoming message and hands the
            // loader a null avatar as it is, while ChatKit's incoming holder hides the avatar and
            // skips loading when there is no image loader or the avatar string is null or empty.
            mAvatar.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            if (!outgoing && mImageLoader != null) {
                mImageLoader.loadImage(mAvatar, user == null ? null : user.getAvatar(), null);
            }
            mText.setText(message.getText());
            mTime.setText(DateFormatter.format(message.getCreatedAt(), "h:mm a"));
        }
    }
}
