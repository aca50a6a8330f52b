/*
 * Supplies the scene-trigger picker with every SceneTrigger value and decides which categories are
 * offered. buildList fills mMembers from the enum, getItem reads it back by position, and
 * isEnabled maps a member's filter to the flag for that category. ZONE_DWS, ZONE_MOTION and
 * ZONE_TEMP have flags separate from ZONE, so each can be switched on on its own. Setters only
 * store flags; nothing changes on screen until the list is redrawn.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Collections;

/**
 * The trigger types a scene can use on this device. The picker turns each category on once it
 * knows the panel has something of that kind; call notifyDatasetChanged afterwards.
 */
public class TriggersEnumAdapter extends BaseSceneMemberAdapter {
	/**
	 * Every flag starts false, so a category stays off until its setter receives true; a picker
	 * that never calls a setter offers only members without a category or with an unlisted filter.
	 */
	private boolean mHasAudio;
	private boolean mHasBattery;
	private boolean mHasFob;
	private boolean mHasHelipad;
	private boolean mHasHelitouch;
	private boolean mHasPinger;
	private boolean mHasPinpad;
	private boolean mHasPosition;
	private boolean mHasSecurity;
	private boolean mHasSensor;
	private boolean mHasZone;
	private boolean mHasZoneDws;
	private boolean mHasZoneMotion;
	private boolean mHasZoneTemp;
	private boolean mHasZwave;

	public TriggersEnumAdapter(final Context context, final OnItemClickListener listener, final String deviceId) {
		super(context, listener, deviceId);
	}

	@Override
	void buildList() {
		// Positions follow SceneTrigger declaration order, so getItem(0) is the first declared
		// trigger.
		Collections.addAll(mMembers, SceneTrigger.values());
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
			case AUDIO:
				return mHasAudio;
			case BARRIER:
				return mHasBarrier;
			case BATTERY:
				return mHasBattery;
			case DIMMER:
				return mHasDimmer;
			case FOB:
				return mHasFob;
			case HELIPAD:
				return mHasHelipad;
			case HELITOUCH:
				return mHasHelitouch;
			case LOCK:
				return mHasLock;
			case PINGER:
				return mHasPinger;
			case PINPAD:
				return mHasPinpad;
			case POSITION:
				return mHasPosition;
			case SECURITY:
				return mHasSecurity;
			case SENSOR:
				return mHasSensor;
			case SWITCH:
				return mHasSwitch;
			case TSTAT:
				return mHasTStat;
			case ZONE:
				return mHasZone;
			// Enabling ZONE alone does not enable ZONE_DWS, ZONE_MOTION or ZONE_TEMP; each needs
			// its own setter.
			case ZONE_DWS:
				return mHasZoneDws;
			case ZONE_MOTION:
				return mHasZoneMotion;
			case ZONE_TEMP:
				return mHasZoneTemp;
			case ZWAVE:
				return mHasZwave;
			default:
				// Any filter without a case is offered whatever the flags say.
				return true;
		}
	}

	public void setHasAudio(final boolean hasAudio) {
		mHasAudio = hasAudio;
	}

	public void setHasBattery(final boolean hasBattery) {
		mHasBattery = hasBattery;
	}

	public void setHasFob(final boolean hasFob) {
		mHasFob = hasFob;
	}

	public void setHasHelipad(final boolean hasHelipad) {
		mHasHelipad = hasHelipad;
	}

	public void setHasHelitouch(final boolean hasHelitouch) {
		mHasHelitouch = hasHelitouch;
	}

	public void setHasPinger(final boolean hasPinger) {
		mHasPinger = hasPinger;
	}

	public void setHasPinpad(final boolean hasPinpad) {
		mHasPinpad = hasPinpad;
	}

	public void setHasPosition(final boolean hasPosition) {
		mHasPosition = hasPosition;
	}

	public void setHasSecurity(final boolean hasSecurity) {
		mHasSecurity = hasSecurity;
	}

	public void setHasSensor(final boolean hasSensor) {
		mHasSensor = hasSensor;
	}

	public void setHasZone(final boolean hasZone) {
		mHasZone = hasZone;
	}

	public void setHasZoneDws(final boolean hasZoneDws) {
		mHasZoneDws = hasZoneDws;
	}

	public void setHasZoneMotion(final boolean hasZoneMotion) {
		mHasZoneMotion = hasZoneMotion;
	}

	public void setHasZoneTemp(final boolean hasZoneTemp) {
		mHasZoneTemp = hasZoneTemp;
	}

	public void setHasZwave(final boolean hasZwave) {
		mHasZwave = hasZwave;
	}
}
