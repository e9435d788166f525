/*
 * Cancel in the roaming prompt only closes the dialog; no sync is started and the application
 * state is left as it is.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class RoamingCancelListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	RoamingCancelListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		dialog.cancel();
	}
}
