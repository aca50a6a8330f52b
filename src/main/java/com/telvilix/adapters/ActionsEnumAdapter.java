/*
 * Supplies the scene-action picker with every SceneAction value and decides which categories are
 * offered. buildList fills mMembers from the enum, getItem reads it back by position, and
 * isEnabled maps a member's filter to the flag for that category. The setters only store flags, so
 * a change shows only once the list is redrawn.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Collections;

/**
 * The action types a scene can use on this device. The picker turns each category on once it
 * knows the panel has something of that kind; call notifyDatasetChanged afterwards.
 */
public class ActionsEnumAdapter extends BaseSceneMemberAdapter {
	/**
	 * Each flag starts false, so its category stays off until the picker passes true to the
	 * matching setter.
	 */
	private boolean mHasScenes;
	private boolean mHasSecurity;
	private boolean mHasSound;
	private boolean mHasVideo;
	private boolean mHasVoice;
	private boolean mHasZwave;

	public ActionsEnumAdapter(final Context context, final OnItemClickListener listener, final String deviceId) {
		super(context, listener, deviceId);
	}

	@Override
	void buildList() {
		// Positions follow the SceneAction declaration order.
		Collections.addAll(mMembers, SceneAction.values());
	}

	@Override
	SceneMember getItem(final int pos) {
		// Expects pos within mMembers; a value past the end throws from the list.
		return mMembers.get(pos);
	}

	/**
	 * Members without a category are always offered.
	 */
	@Override
	boolean isEnabled(final SceneMemberFilter memberFilter) {
		if (memberFilter == null) {
			return true;
		}
		switch (memberFilter) {
			case BARRIER:
				return mHasBarrier;
			case DIMMER:
				return mHasDimmer;
			case LOCK:
				return mHasLock;
			case SCENES:
				return mHasScenes;
			case SECURITY:
				return mHasSecurity;
			case SOUND:
				return mHasSound;
			case SWITCH:
				return mHasSwitch;
			case TSTAT:
				return mHasTStat;
			case VIDEO:
				return mHasVideo;
			case VOICE:
				return mHasVoice;
			case ZWAVE:
				return mHasZwave;
			default:
				// A filter with no case here is offered whatever the flags say.
				return true;
		}
	}

	public void setHasScenes(final boolean hasScenes) {
		mHasScenes = hasScenes;
	}

	public void setHasSecurity(final boolean hasSecurity) {
		mHasSecurity = hasSecurity;
	}

	public void setHasSound(final boolean hasSound) {
		mHasSound = hasSound;
	}

	public void setHasVideo(final boolean hasVideo) {
		mHasVideo = hasVideo;
	}

	public void setHasVoice(final boolean hasVoice) {
		mHasVoice = hasVoice;
	}

	public void setHasZwave(final boolean hasZwave) {
		mHasZwave = hasZwave;
	}
}
