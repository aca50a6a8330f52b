/*
 * Base for in-memory lists of scene members that the user can pick from. notifyDatasetChanged
 * rebuilds the list: it clears mMembers, lets the subclass refill it in buildList, drops members
 * whose filter isEnabled rejects, sorts by localized name and then refreshes the RecyclerView. The
 * mHas* flags are only stored through their setters. Setting a flag does not redraw anything; the
 * list changes only on the next notifyDatasetChanged.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

abstract class BaseSceneMemberAdapter extends RecyclerView.Adapter<SceneMemberViewHolder> {
	final Context mContext;
	Vector<SceneMember> mMembers = new Vector<>();
	boolean mHasBarrier;
	boolean mHasDimmer;
	boolean mHasLock;
	boolean mHasSwitch;
	boolean mHasTStat;
	final DeviceType mDeviceType;
	private final OnItemClickListener mListener;
	private final LayoutInflater mInflater;

	BaseSceneMemberAdapter(final Context context, final OnItemClickListener listener, final String deviceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mListener = listener;
		// The device type is worked out once from the id and stays fixed for this adapter.
		mDeviceType = DeviceType.determineDeviceType(deviceId);
	}

	abstract SceneMember getItem(int pos);

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so an item's id changes whenever a rebuild re-sorts the list.
		return pos;
	}

	@Override
	public int getItemCount() {
		return mMembers.size();
	}

	abstract void buildList();

	abstract boolean isEnabled(SceneMemberFilter memberFilter);

	/**
	 * Spelled differently from RecyclerView's notifyDataSetChanged, which it calls as its final
	 * step after rebuilding mMembers.
	 */
	public void notifyDatasetChanged() {
		mMembers.clear();
		buildList();
		// Filtering goes through the iterator's remove, so items can be dropped while the vector
		// is being walked without a ConcurrentModificationException.
		final Iterator<SceneMember> iterator = mMembers.iterator();
		while (iterator.hasNext()) {
			final SceneMember member = iterator.next();
			if (!isEnabled(member.getMemberFilter())) {
				iterator.remove();
			}
		}
		// Sorting runs after filtering, so only the surviving members are ordered.
		sortList();
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final SceneMemberViewHolder holder, int pos) {
		final SceneMember member = getItem(pos);
		holder.mSceneMember = member;
		holder.mIcon.setImageResource(member.getIconId());
		// The options control is hidden for every member shown by this adapter.
		holder.mOptions.setVisibility(View.GONE);
		holder.mName.setText(member.getStringId());
	}

	@NonNull
	@Override
	public SceneMemberViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View listItem = mInflater.inflate(R.layout.list_item_scene_member, parent, false);
		return new SceneMemberViewHolder(listItem, mListener, true);
	}

	public void setHasBarrier(final boolean hasBarrier) {
		mHasBarrier = hasBarrier;
	}

	public void setHasDimmer(final boolean hasDimmer) {
		mHasDimmer = hasDimmer;
	}

	public void setHasLock(final boolean hasLock) {
		mHasLock = hasLock;
	}

	public void setHasSwitch(final boolean hasSwitch) {
		mHasSwitch = hasSwitch;
	}

	public void setHasTStat(final boolean hasTStat) {
		mHasTStat = hasTStat;
	}

	void sortList() {
		// Names are compared with String.compareTo, which is case-sensitive and orders by
		// character code; for example "Zone" sorts before "alarm".
		Collections.sort(mMembers, (m1, m2) -> {
			final String n1 = mContext.getString(m1.getStringId());
			final String n2 = mContext.getString(m2.getStringId());
			return n1.compareTo(n2);
		});
	}
}
