package com.obmemex.pelsavex.voicemail.strategy;

import com.obmemex.pelsavex.voicemail.SmartVisualVoiceMailApplication;

/**
 * Uses the base strategy's sync rules unchanged.
 *
 */
public class RichStrategy extends SyncStrategy {
	
	/**
	 * Inherits every rule from SyncStrategy, so any change to the base class changes this strategy
	 * too.
	 */
	public RichStrategy(SmartVisualVoiceMailApplication app){
		super(app);
	}

}
