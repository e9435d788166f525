package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class IStateDialogBehaviorAdapterStateDialogBehaviorAdapterClosure9 implements
		DialogInterface.OnClickListener {
	final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;
	IStateDialogBehaviorAdapterStateDialogBehaviorAdapterClosure9(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		adapter.mApplication.terminateApplication();
	}
}
