/*
 * Acknowledging the no-network prompt revalidates the application state and then closes the
 * dialog, without starting a sync.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class NoNetworkOkListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	NoNetworkOkListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		adapter.mApplication.validateApplicationState();
		dialog.cancel();
	}
}
