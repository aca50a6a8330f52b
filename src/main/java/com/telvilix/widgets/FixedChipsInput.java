/*
 * ChipsInput subclass that applies branding to its chip list and edit field and lays the chips out
 * in start-aligned rows with a flexbox layout manager. Construction runs init, which caches the
 * edit field, finds the chip RecyclerView, brands both and installs the layout manager.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.materialchips.ChipsInput;
import com.materialchips.views.ChipsInputEditText;
import com.telvilix.R;
import com.telvilix.branding.Branding;

public class FixedChipsInput extends ChipsInput {

    /**
     * Kept for building the layout manager once the parent constructor has run.
     */
    private final Context mContext;
    private RecyclerView mRecyclerView;
    private ChipsInputEditText mEditText;

    public FixedChipsInput(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FixedChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    @Override
    public ChipsInputEditText getEditText() {
        // Caches the first result from the parent, so later calls and init's branding use the same
        // field instance.
        if (mEditText == null) mEditText = super.getEditText();
        return mEditText;
    }

    private void init() {
        // Called for its side effect: mEditText must be set before it is branded below.
        getEditText();
        mRecyclerView = findViewById(R.id.chips_recycler);
        Branding.getInstance().applyBranding(mRecyclerView);
        Branding.getInstance().applyBranding(mEditText);
        setLayoutManager();
    }

    private void setLayoutManager() {
        SafeFlexboxLayoutManager layoutManager = new SafeFlexboxLayoutManager(mContext);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        mRecyclerView.setLayoutManager(layoutManager);
        // Turns on nested scrolling for this view itself, not for the RecyclerView.
        setNestedScrollingEnabled(true);
    }

    /**
     * Flexbox layout manager whose only change is how it converts foreign layout params; its
     * constructors just pass through.
     */
    static class SafeFlexboxLayoutManager extends FlexboxLayoutManager {

        public SafeFlexboxLayoutManager(Context context) {
            super(context);
        }

        public SafeFlexboxLayoutManager(Context context, int flexDirection) {
            super(context, flexDirection);
        }

        public SafeFlexboxLayoutManager(Context context, int flexDirection, int flexWrap) {
            super(context, flexDirection, flexWrap);
        }

        public SafeFlexboxLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            return new FlexboxLayoutManager.LayoutParams(lp);
        }
    }
}
