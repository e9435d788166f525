/*
 * Overrides the four automatic sync permissions to return false without reading any state, leaving
 * manual sync and the notification checks to SyncStrategy.
 */
package com.obmemex.pelsavex.voicemail.strategy;

import com.obmemex.pelsavex.voicemail.SmartVisualVoiceMailApplication;

/**
 * Blocks all automatic syncs; only manual sync stays allowed.
 *
 */
public class PowersaveStrategy extends SyncStrategy {
	
	public PowersaveStrategy(SmartVisualVoiceMailApplication app){
		super(app);
	}

	@Override
	public boolean allowPeriodicOrStartupSync() {
		// Startup sync is refused too, not just periodic runs.
		return false;
	}

	@Override
	public boolean allowObservedSync() {
		return false;
	}

	@Override
	public boolean allowSmsTriggeredSync() {
		return false;
	}

	@Override
	public boolean allowNetworkTriggeredSync() {
		return false;
	}
	
}
