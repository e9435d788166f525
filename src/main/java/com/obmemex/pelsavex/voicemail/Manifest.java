/*
 * Holds permission name strings, including the permission that senders of sync-result broadcasts
 * must hold.
 */
package com.obmemex.pelsavex.voicemail;

public final class Manifest {
	public static final class permission {
	
		public static final String READ_WRITE_ALL_VOICEMAIL = "com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL";
		public static final String SYNC_RESULT = "com.obmemex.pelsavex.voicemail.permission.SYNC_RESULT";
	}

}
