// Stand-in for the chips input library com.materialchips, which Maven Central does not serve:
// the selected chips in a wrapping list (id chips_recycler), each removable by a tap, above a
// text field; typing offers the matching chips of the filterable list, and picking one adds it.
package com.materialchips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.materialchips.model.ChipInterface;
import com.materialchips.views.ChipsInputEditText;
import com.telvilix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsInput extends NestedScrollView {

    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }

    /** Decides whether a chip counts as already among the selected chips, which blocks adding it. */
    public interface ChipValidator {
        boolean areEquals(ChipInterface chip, List<ChipInterface> selectedChips);
    }

    private final List<ChipInterface> mSelected = new ArrayList<>();
    private final List<ChipInterface> mFilterable = new ArrayList<>();
    private final List<ChipInterface> mSuggestions = new ArrayList<>();
    private final List<ChipsListener> mListeners = new ArrayList<>();
    private final RecyclerView mRecyclerView;
    private final ChipsInputEditText mEditText;
    private final ListPopupWindow mPopup;
    private final ArrayAdapter<String> mPopupAdapter;
    private ChipValidator mChipValidator = (chip, selected) -> {
        for (ChipInterface other : selected) {
            if (other.getId() != null && other.getId().equals(chip.getId())) {
                return true;
            }
        }
        return false;
    };
    private boolean mScrollingEnabled = true;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setId(R.id.chips_recycler);
        mRecyclerView.setLayoutManager(new FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP));
        mRecyclerView.setAdapter(new ChipsAdapter());
        content.addView(mRecyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEditText = new ChipsInputEditText(context);
        mEditText.setSingleLine(true);
        content.addView(mEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mPopupAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        mPopup = new ListPopupWindow(context);
        mPopup.setAdapter(mPopupAdapter);
        mPopup.setAnchorView(mEditText);
        mPopup.setOnItemClickListener((parent, view, position, id) -> {
            ChipInterface chip = mSuggestions.get(position);
            mEditText.setText("");
            mPopup.dismiss();
            addChip(chip);
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSuggestions(s.toString());
                for (ChipsListener listener : new ArrayList<>(mListeners)) {
                    listener.onTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public ChipsInputEditText getEditText() {
        return mEditText;
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        mFilterable.clear();
        if (list != null) {
            mFilterable.addAll(list);
        }
    }

    public void setChipValidator(ChipValidator validator) {
        mChipValidator = validator;
    }

    public void addChipsListener(ChipsListener listener) {
        mListeners.add(listener);
    }

    public List<ChipInterface> getSelectedChipList() {
        return new ArrayList<>(mSelected);
    }

    public void addChip(ChipInterface chip) {
        if (mChipValidator != null && mChipValidator.areEquals(chip, new ArrayList<>(mSelected))) {
            return;
        }
        mSelected.add(chip);
        mRecyclerView.getAdapter().notifyItemInserted(mSelected.size() - 1);
        int size = mSelected.size();
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipAdded(chip, size);
        }
    }

    public void removeChip(ChipInterface chip) {
        int index = mSelected.indexOf(chip);
        if (index < 0) {
            return;
        }
        mSelected.remove(index);
        mRecyclerView.getAdapter().notifyItemRemoved(index);
        int size = mSelected.size();
        for (ChipsListener listener : new ArrayList<>(mListeners)) {
            listener.onChipRemoved(chip, size);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onTouchEvent(ev);
    }

    private void showSuggestions(String text) {
        String query = text.trim().toLowerCase(Locale.getDefault());
        mSuggestions.clear();
        mPopupAdapter.clear();
        if (!query.isEmpty()) {
            for (ChipInterface chip : mFilterable) {
                String label = chip.getLabel() == null ? "" : chip.getLabel();
                if (label.toLowerCase(Locale.getDefault()).contains(query)) {
                    mSuggestions.add(chip);
                    mPopupAdapter.add(label);
                }
            }
        }
        if (mSuggestions.isEmpty()) {
            mPopup.dismiss();
        } else if (isAttachedToWindow()) {
            mPopup.show();
        }
    }

    private class ChipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            int padH = Math.round(12 * density);
            int padV = Math.round(6 * density);
            view.setPadding(padH, padV, padH, padV);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(16 * density);
            background.setColor(0x1F000000);
            view.setBackground(background);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    android.R.drawable.ic_menu_close_clear_cancel, 0);
            view.setCompoundDrawablePadding(Math.round(4 * density));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ChipInterface chip = mSelected.get(position);
            ((TextView) holder.itemView).setText(chip.getLabel());
            holder.itemView.setOnClickListener(v -> removeChip(chip));
        }

        @Override
        public int getItemCount() {
            return mSelected.size();
        }
    }
}
