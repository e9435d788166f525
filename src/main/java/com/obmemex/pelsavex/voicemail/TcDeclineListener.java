/*
 * Declining the terms ends the application at once; since the terms prompt cannot be cancelled,
 * this and accepting are the only ways out.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class TcDeclineListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	TcDeclineListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		adapter.mApplication.terminateApplication();
	}
}
