/*
 * When the dialog is cancelled, terminates the application through the adapter's mApplication,
 * keeping the adapter it was constructed with.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class NoPccwSimCancelListener implements
		DialogInterface.OnCancelListener {
	final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;
	NoPccwSimCancelListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		adapter.mApplication.terminateApplication();
	}
}
