/*
 * Ends the application when the client-too-old dialog is cancelled, reaching the application
 * through the adapter passed in at construction.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class ClientTooOldCancelListener implements DialogInterface.OnCancelListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	ClientTooOldCancelListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onCancel(final DialogInterface dialog) {
		adapter.mApplication.terminateApplication();
	}
}
