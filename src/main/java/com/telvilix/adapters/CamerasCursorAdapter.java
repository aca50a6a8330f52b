/*
 * Binds camera rows from a cursor to CameraViewHolders and refreshes every bound holder on a
 * 30-second loop on the main thread. The loop follows two lifecycles. The app's process lifecycle
 * stops it in onPause and restarts it in onResume. Destroying the fragment's view unregisters the
 * process observer and removes the pending refresh. The constructor calls getViewLifecycleOwner,
 * which throws unless the fragment's view exists, so the adapter must be built while that view is
 * alive.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.listeners.OnItemLongClickListener;

import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public class CamerasCursorAdapter extends CursorRecyclerViewAdapter<CameraViewHolder> implements DefaultLifecycleObserver {
	/**
	 * One main-looper handler is shared by all instances; each instance removes only its own
	 * mRefreshRunner from it.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private final LayoutInflater mInflater;
	private final OnItemLongClickListener mLongListener;
	private final Fragment mFragment;
	private final ThreadPoolExecutor mTaskExecutor;
	/**
	 * Gains each holder as it is bound and keeps it through recycling, so it is bounded by the
	 * number of holders this adapter created.
	 */
	private final HashSet<CameraViewHolder> mViewHolderSet = new HashSet<>();
	private final Runnable mRefreshRunner = new Runnable() {
		@Override
		public void run() {
			forceRefresh();
			// Reschedules itself, giving a 30 s loop that runs until onPause or the view's destruction removes it.
			sHandler.postDelayed(this, 30000L);
		}
	};

	public CamerasCursorAdapter(final Context context, final OnItemLongClickListener longListener, final ThreadPoolExecutor taskExecutor,
		final Fragment fragment) {
		mInflater = LayoutInflater.from(context);
		mLongListener = longListener;
		mTaskExecutor = taskExecutor;
		mFragment = fragment;
		// The camera SDKs are initialised before any holder can be created.
		App.initCameraSDKs();

		final ProcessLifecycleOwner ownerLifecycle = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
		// ProcessLifecycleOwner reports app-wide foreground and background changes, which drive
		// onResume and onPause below.
		ownerLifecycle.getLifecycle().addObserver(this);
		mFragment.getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onDestroy(@NonNull final LifecycleOwner owner) {
				ownerLifecycle.getLifecycle().removeObserver(CamerasCursorAdapter.this);
				sHandler.removeCallbacks(mRefreshRunner);
			}
		});

		// The first refresh comes 30 s after construction, not immediately.
		sHandler.postDelayed(mRefreshRunner, 30000L);
	}

	public void forceRefresh() {
		// Runs on the main thread from the handler, the same thread that adds holders in
		// onBindViewHolder.
		for (final CameraViewHolder viewHolder : mViewHolderSet) {
			viewHolder.refresh();
		}
	}

	@Override
	public void onBindViewHolder(CameraViewHolder viewHolder, Cursor cursor) {
		viewHolder.processCursor(cursor);
		// Registers the holder for the periodic refresh; adding a holder that is already in the
		// set has no effect.
		mViewHolderSet.add(viewHolder);
	}

	@NonNull
	@Override
	public CameraViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View listItem = mInflater.inflate(R.layout.list_item_camera, parent, false);
		return new CameraViewHolder(listItem, mLongListener, mTaskExecutor, mFragment);
	}

	@Override
	public void onPause(@NonNull final LifecycleOwner owner) {
		sHandler.removeCallbacks(mRefreshRunner);
	}

	@Override
	public void onResume(@NonNull final LifecycleOwner owner) {
		// Clearing first means this path never leaves two refreshes pending from one resume.
		sHandler.removeCallbacks(mRefreshRunner);
		sHandler.postDelayed(mRefreshRunner, 30000L);
	}

	@Override
	public void onViewRecycled(@NonNull final CameraViewHolder holder) {
		// Recycled holders are reset but stay in mViewHolderSet.
		holder.reset();
	}
}
