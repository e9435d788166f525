package com.obmemex.pelsavex.voicemail;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows an offline page from the assets: the file named by the string resource whose id comes in
 * EXTRA_ASSET_FILE_NAME.
 */
public class OfflineWebViewAct extends Activity {
	public static final String EXTRA_ASSET_FILE_NAME = "EXTRA_ASSET_FILE_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String fileName = getString(getIntent().getIntExtra(EXTRA_ASSET_FILE_NAME, R.string.userguide_file_name));
		webView.loadUrl("file:///android_asset/" + fileName);
	}
}
