/*
 * Handles a sync-finished broadcast by reading the stored last and source sync reasons and
 * deciding whether the outcome should be shown to the user. It passes that decision to the
 * activity, and when the outcome is to be shown and the progress dialog is up, it closes the
 * dialog and marks the sync finished.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SyncReceiver extends BroadcastReceiver {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	SyncReceiver(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		Log.i("mReceiveSetSummary", "mReceiveSetSummary start");
		Log.v("SUBSCRIPT", "mReceiveSynchronized");
		// Reasons are stored as string resource ids; code_unavailable is the default so that
		// getString below gets a valid id when a key is absent.
		int mPREF_KEY_LAST_SYNC_REASON = adapter.mSharedPreferences.getInt(adapter.PREF_KEY_LAST_SYNC_REASON, R.string.code_unavailable);
		int mPREF_KEY_SOURCE_SYNC_REASON = adapter.mSharedPreferences.getInt(adapter.PREF_KEY_SOURCE_SYNC_REASON, R.string.code_unavailable);
		Log.v("SUBSCRIPT", "mReceiveSynchronized - mPREF_KEY_LAST_SYNC_REASON: " + context.getString(mPREF_KEY_LAST_SYNC_REASON));
		Log.v("SUBSCRIPT", "mReceiveSynchronized - mPREF_KEY_SOURCE_SYNC_REASON: " + context.getString(mPREF_KEY_SOURCE_SYNC_REASON));
		boolean isShowDialog = false;
		// Terms and manual syncs count as user-initiated, as does an exceptional sync whose source
		// was one of them. For example, last=exceptional with source=manual gives true, while
		// last=exceptional with source=unavailable gives false.
		if (mPREF_KEY_LAST_SYNC_REASON == R.string.status_reason_6_TC_sync || mPREF_KEY_LAST_SYNC_REASON == R.string.status_reason_1_manuel_sync) {
			isShowDialog = true;
		} else if (mPREF_KEY_LAST_SYNC_REASON == R.string.status_reason_5_exceptional_sync
					&& ( mPREF_KEY_SOURCE_SYNC_REASON == R.string.status_reason_6_TC_sync
							|| mPREF_KEY_SOURCE_SYNC_REASON == R.string.status_reason_1_manuel_sync) ) {
			isShowDialog = true;
		}

		Log.v("SYNCDEV", "isShowDialog = "+isShowDialog);
		((IStateDialogBehaviorAdapter.StateDialogBehaviorAdaptee)adapter.mAdaptee).updateLastSyncResult(isShowDialog);

		// isSyncFinished is set only here, so a sync that is not shown, or one that ends with the
		// dialog already closed, leaves it unchanged.
		if (isShowDialog && adapter.mSyncDialog.isShowing()) {
			adapter.mSyncDialog.cancel();
			adapter.isSyncFinished = true;
		}
	}
}
