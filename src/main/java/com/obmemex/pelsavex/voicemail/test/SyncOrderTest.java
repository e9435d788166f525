/*
 * Test screen that starts SyncService from two buttons, one per sync reason. Each click builds a
 * fresh explicit Intent with the reason and a verification flag and passes it to startService; the
 * two handlers differ only in the reason extra.
 */
package com.obmemex.pelsavex.voicemail.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obmemex.pelsavex.voicemail.R;
import com.obmemex.pelsavex.voicemail.SyncService;

public class SyncOrderTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		Button bnPeriodic = (Button) findViewById(R.id.bnPeriodic);
		Button bnManual = (Button) findViewById(R.id.bnManual);
		bnPeriodic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent periodicSyncIntent = new Intent(SyncOrderTest.this, SyncService.class);
				// The extra holds the string resource id, which is an int, not the resolved text.
				periodicSyncIntent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_2_periodic_sync);
				periodicSyncIntent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
				startService(periodicSyncIntent);
			}
		});

		bnManual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent periodicSyncIntent = new Intent(SyncOrderTest.this, SyncService.class);
				// Same extras as the periodic button, except for the reason id.
				periodicSyncIntent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_1_manuel_sync);
				periodicSyncIntent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
				startService(periodicSyncIntent);
			}
		});
	}

}
