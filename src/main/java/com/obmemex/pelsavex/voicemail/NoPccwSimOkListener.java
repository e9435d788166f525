/*
 * On a click, cancels the dialog and then terminates the application through the adapter's
 * mApplication; dialog.cancel() also fires any cancel listener set on the dialog.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class NoPccwSimOkListener implements
		DialogInterface.OnClickListener {
	final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;
	NoPccwSimOkListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		adapter.mApplication.terminateApplication();
	}
}
