/*
 * When OK is pressed in the client-too-old dialog, opens the download address stored in shared
 * preferences with a view intent. It then cancels the dialog and ends the application.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ClientTooOldOkListener implements DialogInterface.OnClickListener {

	protected final IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter;

	ClientTooOldOkListener(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public void onClick(final DialogInterface dialog, final int id) {
		final Intent launchIntent = new Intent(Intent.ACTION_VIEW);
		launchIntent.setData(Uri.parse(adapter.mSharedPreferences.getString("PREF_KEY_LATEST_CLIENT_DOWNLOAD_PATH", "")));
		adapter.mAdaptee.startActivity(launchIntent);
		// cancel() also runs the dialog's cancel listener, which calls terminateApplication too.
		dialog.cancel();
		adapter.mApplication.terminateApplication();
	}
}
