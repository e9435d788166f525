/*
 * OK in the no-SIM prompt cancels the dialog, which also runs its cancel listener, and then ends
 * the application.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class NoSimOkListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	NoSimOkListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
		adapter.mApplication.terminateApplication();
	}
}
