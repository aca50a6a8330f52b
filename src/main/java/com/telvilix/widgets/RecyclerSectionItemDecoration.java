/*
 * Reserves space above each item the callback marks as a section start and paints one shared
 * header view there, swapping in each section's text. getItemOffsets asks the callback which
 * adapter positions start sections and pushes those items down by the header's measured height.
 * onDrawOver then walks the attached children in order and draws the header into that gap. In
 * sticky mode the first attached child also draws its section's header, clamped to the top edge,
 * and a title equal to the one just drawn is skipped. The header is inflated once and remeasured
 * against the parent on every pass.
 */
package com.telvilix.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header above every item that starts a section. With sticky headers, the header of the
 * section at the top stays pinned until the next header pushes it up.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    private final int mHeaderLayout;
    private final boolean mSticky;
    private final SectionCallback mCallback;
    /**
     * One header instance serves every section; ensureHeader creates it lazily and drawHeader only
     * swaps its text, so all headers in a pass share one measured size.
     */
    private View mHeaderView;
    private TextView mHeaderText;

    public RecyclerSectionItemDecoration(int headerLayout, boolean sticky, @NonNull SectionCallback callback) {
        mHeaderLayout = headerLayout;
        mSticky = sticky;
        mCallback = callback;
    }

    /**
     * Depth-first search in child order that returns the first TextView it finds, or the view
     * itself if it is one. It returns null when the layout holds none, and then headers draw with
     * no title.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void ensureHeader(RecyclerView parent) {
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(parent.getContext()).inflate(mHeaderLayout, parent, false);
            mHeaderText = findTextView(mHeaderView);
        }
        // Width is the parent's exact width and height is unbounded. After padding is subtracted,
        // a match-parent header in a 1080 px parent with 16 + 16 padding is measured 1048 px wide
        // and takes its content's height.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        // Without layout params the header falls back to match-parent width and wrap-content
        // height.
        final ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
        final int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.width);
        final int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
        mHeaderView.measure(childWidth, childHeight);
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
    }

    private void drawHeader(Canvas c, View child, CharSequence title, boolean pinned) {
        if (mHeaderText != null) {
            mHeaderText.setText(title);
        }
        // The header is laid out at the origin each time; only the canvas translation below
        // decides where it appears.
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
        // Saving and restoring keeps the translation from reaching later drawing on the shared
        // canvas.
        c.save();
        // The header sits directly above the child: a child top of 40 and a header height of 100
        // give -60, and the pinned case clamps that to 0 so the header stays on screen.
        final float top = pinned
                ? Math.max(0, child.getTop() - mHeaderView.getHeight())
                : child.getTop() - mHeaderView.getHeight();
        c.translate(0, top);
        mHeaderView.draw(c);
        c.restore();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The default sets every offset to zero, so items that do not start a section get no extra
        // space.
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        // Children with NO_POSITION, such as ones being removed, get no space and the callback is
        // not asked about them.
        if (position != RecyclerView.NO_POSITION && mCallback.isSection(position)) {
            ensureHeader(parent);
            // This uses the height ensureHeader has just refreshed, so the gap matches what
            // onDrawOver paints.
            outRect.top = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // With no children attached there is nothing to draw, and the header is not inflated from
        // here.
        if (parent.getChildCount() == 0) {
            return;
        }
        ensureHeader(parent);

        // Holds the last title drawn in this pass; it starts null so the first qualifying child
        // always draws.
        CharSequence previousHeader = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            final CharSequence title = mCallback.getSectionHeader(position);
            if (mSticky) {
                // The first visible child carries the pinned header of its section.
                if (i == 0 || mCallback.isSection(position)) {
                    // Titles are compared as strings, so equal text held in different CharSequence
                    // objects counts as one header and is drawn once.
                    if (previousHeader == null || !previousHeader.toString().equals(String.valueOf(title))) {
                        drawHeader(c, child, title, true);
                        previousHeader = title;
                    }
                }
            } else if (mCallback.isSection(position)) {
                // Non-sticky headers land in the gap getItemOffsets reserved above the section's
                // first item and scroll with it.
                drawHeader(c, child, title, false);
            }
        }
    }
}
