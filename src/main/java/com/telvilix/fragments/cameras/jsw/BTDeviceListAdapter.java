/*
 * Shows Bluetooth setup devices in a RecyclerView, one row per device with its name (or a numbered
 * fallback label) above its address, using the platform two-line list layout. setDeviceList diffs
 * the current rows against a new list through BTDeviceDiffCallback before replacing the contents,
 * then dispatches the computed changes so only affected rows update. Identity is judged by address
 * and displayed content by name. Row clicks reach the OnItemClickListener given to the constructor
 * through BaseViewHolder.
 */
package com.telvilix.fragments.cameras.jsw;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norromex.setup.BTSetupImpl;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseViewHolder;
import com.telvilix.listeners.OnItemClickListener;

import java.util.ArrayList;

public class BTDeviceListAdapter extends RecyclerView.Adapter<BTDeviceListAdapter.BTDeviceViewHolder>
{
	private final ArrayList<BTSetupImpl.BTSetupDevice> mList = new ArrayList<>();
	private final LayoutInflater mInflater;
	private final OnItemClickListener mListener;

	public BTDeviceListAdapter(Context context, OnItemClickListener listener)
	{
		mInflater = LayoutInflater.from(context);
		mListener = listener;
	}

	/**
	 * Returns the live backing list, not a copy, so changes made through it bypass the diff and
	 * notify no rows.
	 */
	public ArrayList<BTSetupImpl.BTSetupDevice> getDeviceList()
	{
		return mList;
	}

	public BTSetupImpl.BTSetupDevice getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public int getItemCount()
	{
		return mList.size();
	}

	@Override
	public void onBindViewHolder(BTDeviceViewHolder holder, int position)
	{
		BTSetupImpl.BTSetupDevice item = getItem(position);
		String name = item.getDevice().getName();
		// The fallback label embeds the row position, so a nameless device in row 3 shows the
		// unknown_device string formatted with "3".
		name = TextUtils.isEmpty(name) ? App.getInstance().getString(R.string.unknown_device, String.valueOf(position)) : name;
		holder.mText1.setText(name);
		holder.mText2.setText(item.getDevice().getAddress());
	}

	@Override
	public BTDeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// The holder finds its two TextViews by this layout's text1 and text2 ids.
		View itemView = mInflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);

		return new BTDeviceViewHolder(itemView, mListener);
	}

	public void setDeviceList(ArrayList<BTSetupImpl.BTSetupDevice> arrayList)
	{
		// The diff must be calculated before clearing, because the callback keeps a reference to
		// mList itself; clearing first would make it compare the new list against an empty one.
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(new BTDeviceDiffCallback(mList, arrayList));
		mList.clear();
		mList.addAll(arrayList);
		result.dispatchUpdatesTo(this);
	}

	protected static final class BTDeviceViewHolder extends BaseViewHolder
	{
		public final TextView mText1;
		public final TextView mText2;

		BTDeviceViewHolder(View itemView, OnItemClickListener clickListener)
		{
			super(itemView, clickListener, null);

			mText1 = itemView.findViewById(android.R.id.text1);
			mText2 = itemView.findViewById(android.R.id.text2);
		}
	}

	private static class BTDeviceDiffCallback extends DiffUtil.Callback
	{
		private final ArrayList<BTSetupImpl.BTSetupDevice> mOldList;
		private final ArrayList<BTSetupImpl.BTSetupDevice> mNewList;

		BTDeviceDiffCallback(ArrayList<BTSetupImpl.BTSetupDevice> oldList, ArrayList<BTSetupImpl.BTSetupDevice> newList)
		{
			mOldList = oldList;
			mNewList = newList;
		}

		/**
		 * Only the name counts as content: null and "" are both empty and so equal, one empty and
		 * one named differ, and two names must match exactly.
		 */
		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
		{
			BTSetupImpl.BTSetupDevice oldObject = mOldList.get(oldItemPosition);
			BTSetupImpl.BTSetupDevice newObject = mNewList.get(newItemPosition);

			// Null entries match only other null entries, in both callbacks.
			if (oldObject == null && newObject == null)
			{
				return true;
			}

			if (oldObject == null || newObject == null)
			{
				return false;
			}

			String oldName = oldObject.getDevice().getName();
			String newName = newObject.getDevice().getName();
			if (TextUtils.isEmpty(oldName) && TextUtils.isEmpty(newName))
			{
				return true;
			}

			return !TextUtils.isEmpty(oldName) && !TextUtils.isEmpty(newName) && newName.equals(oldName);
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
		{
			BTSetupImpl.BTSetupDevice oldObject = mOldList.get(oldItemPosition);
			BTSetupImpl.BTSetupDevice newObject = mNewList.get(newItemPosition);

			if (oldObject == null && newObject == null)
			{
				return true;
			}

			if (oldObject == null || newObject == null)
			{
				return false;
			}

			// The address is the identity key, so a renamed device with the same address is the
			// same item whose content changed.
			String oldId = oldObject.getDevice().getAddress();
			String newId = newObject.getDevice().getAddress();
			if (TextUtils.isEmpty(oldId) && TextUtils.isEmpty(newId))
			{
				return true;
			}

			return !TextUtils.isEmpty(oldId) && !TextUtils.isEmpty(newId) && newId.equals(oldId);
		}

		@Override
		public int getNewListSize()
		{
			return mNewList.size();
		}

		@Override
		public int getOldListSize()
		{
			return mOldList.size();
		}
	}
}
