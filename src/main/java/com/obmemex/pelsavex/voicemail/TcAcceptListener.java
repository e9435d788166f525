/*
 * On accepting the terms, records acceptance in shared preferences, adds the home-screen shortcut
 * and starts SyncService with the terms sync reason and the verification flag. It then shows the
 * progress dialog and revalidates the application state, and SyncReceiver closes that dialog when
 * the sync ends.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;
import android.content.Intent;

class TcAcceptListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	TcAcceptListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		adapter.mSharedPreferences.edit().putBoolean(adapter.PREF_KEY_TC_ACCEPTED, true).commit();
		adapter.addShortcutToHomeScreen();
		Intent syncIntent = new Intent(adapter.mAdaptee, SyncService.class);
		syncIntent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_6_TC_sync);
		syncIntent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
		adapter.mAdaptee.startService(syncIntent);
		adapter.mSyncDialog.show();
		adapter.mApplication.validateApplicationState();
	}
}
