package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;

class IStateDialogBehaviorAdapterStateDialogBehaviorAdapterClosure8 implements
		DialogInterface.OnCancelListener {
	final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;
	IStateDialogBehaviorAdapterStateDialogBehaviorAdapterClosure8(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		adapter.mApplication.terminateApplication();
	}
}
