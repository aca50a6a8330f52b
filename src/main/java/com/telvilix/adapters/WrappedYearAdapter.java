/*
 * Wraps another year list adapter, passing count, items, ids and views through from it. Each
 * returned view is recolored so that the activated year uses the branding's light primary color
 * and the other years use the primary text color. The wrapped adapter's views must be TextViews
 * and its items Integers, or the casts fail.
 */
package com.telvilix.adapters;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;

public class WrappedYearAdapter extends BaseAdapter {
    private final BaseAdapter mYearAdapter;
    private final ColorStateList mColorStateList;

    public WrappedYearAdapter(ListView listView, BaseAdapter yearAdapter) {
        mYearAdapter = yearAdapter;

        // Order matters: ColorStateList uses the first state set that matches, so activated must
        // come before the empty catch-all set.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_activated},
                new int[]{}
        };

        int[] colors = new int[]{
                Branding.getInstance().getPrimaryColorLight(),
                ContextCompat.getColor(App.getInstance(), R.color.primary_text)
        };

        mColorStateList = new ColorStateList(states, colors);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return mYearAdapter.getCount();
    }

    @Override
    public Integer getItem(int position) {
        return (Integer) mYearAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mYearAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mYearAdapter.getView(position, convertView, parent);

        ((TextView) view).setTextColor(mColorStateList);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
