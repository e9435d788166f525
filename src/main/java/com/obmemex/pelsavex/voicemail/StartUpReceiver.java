package com.obmemex.pelsavex.voicemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

/**
 * To trigger a sync immediately when the device boots up, i.e. a startup sync
 * 
 */
public class StartUpReceiver extends BroadcastReceiver
{
	Logger logger = Logger.getLogger(StartUpReceiver.class);
	@Override
	public void onReceive(Context c, Intent i)
	{
		logger.v("Startup");
		SmartVisualVoiceMailApplication app = SmartVisualVoiceMailApplication
				.getInstance();
		SyncStrategy strategy = app.getApplicationStrategy();
		if (!strategy.allowPeriodicOrStartupSync())
			return;

		// Try to launch the "SyncService" service immediately after system
		// start-up
		Intent startIntent = new Intent(c, SyncService.class);
		startIntent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_0_startup_sync);
		startIntent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
		c.startService(startIntent);
	}

}
