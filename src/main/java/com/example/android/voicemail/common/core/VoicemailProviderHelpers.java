package com.example.android.voicemail.common.core;

import android.content.Context;

/**
 * Creates helpers for the voicemail provider.
 */
public class VoicemailProviderHelpers {
	/** A helper over this package's own voicemail provider. */
	public static VoicemailProviderHelper createPackageScopedVoicemailProvider(Context context) {
		return new VoicemailProviderHelper(context.getContentResolver());
	}
}
