/*
 * On Sync in the roaming prompt, shows the progress dialog, starts SyncService with the manual
 * sync reason and revalidates the application state. SyncReceiver later closes the progress
 * dialog, since a manual reason counts as user-visible.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;
import android.content.Intent;

class RoamingSyncListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	RoamingSyncListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		adapter.mSyncDialog.show();
		Intent syncIntent = new Intent(adapter.mAdaptee, SyncService.class);
		syncIntent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_1_manuel_sync);
		adapter.mAdaptee.startService(syncIntent);
		adapter.mApplication.validateApplicationState();
	}
}
