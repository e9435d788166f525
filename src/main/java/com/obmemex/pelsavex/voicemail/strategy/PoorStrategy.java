/*
 * Narrows the four automatic sync permissions with a roaming check and keeps the inherited manual
 * sync and notification checks.
 */
package com.obmemex.pelsavex.voicemail.strategy;

import com.obmemex.pelsavex.voicemail.SmartVisualVoiceMailApplication;
import com.obmemex.pelsavex.voicemail.VoiceAppState;

/**
 * Like the base strategy, but blocks all automatic syncs while roaming.
 *
 */
public class PoorStrategy extends SyncStrategy {
	
	public PoorStrategy(SmartVisualVoiceMailApplication app){
		super(app);
	}

	@Override
	public boolean allowPeriodicOrStartupSync() {
		// While roaming the check short-circuits to false before super runs; otherwise the base
		// state rules decide.
		return vsvm.getApplicationState() != VoiceAppState.ROAMING_NETWORK && super.allowPeriodicOrStartupSync();
	}

	@Override
	public boolean allowObservedSync() {
		return vsvm.getApplicationState() != VoiceAppState.ROAMING_NETWORK && super.allowObservedSync();
	}

	@Override
	public boolean allowSmsTriggeredSync() {
		return vsvm.getApplicationState() != VoiceAppState.ROAMING_NETWORK && super.allowSmsTriggeredSync();
	}

	@Override
	public boolean allowNetworkTriggeredSync() {
		// Same roaming guard as the three methods above, so all four automatic triggers agree
		// while roaming.
		return vsvm.getApplicationState() != VoiceAppState.ROAMING_NETWORK && super.allowNetworkTriggeredSync();
	}

	
}
