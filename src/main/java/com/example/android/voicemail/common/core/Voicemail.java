package com.example.android.voicemail.common.core;

import android.content.Context;
import android.net.Uri;

/**
 * One row of the voicemail provider: a voicemail (item type 0), a call-back request (1) or a
 * missed call (2).
 */
public interface Voicemail {
	long getId();

	String getNumber();

	long getTimestampMillis();

	long getDuration();

	boolean hasSourceData();

	/** The message's UID on the server, for synced voicemails. */
	String getSourceData();

	String getSourcePackage();

	int getItemType();

	boolean isRead();

	/** The row's content URI, or null before it is inserted. */
	Uri getUri();

	/** The name of the contact whose number matches, or null when none does. */
	String getContactName(Context context);

	/** The label of the matching contact's phone type, or null when no contact matches. */
	String getPhoneType(Context context);

	/** The matching contact's photo, or null. */
	Uri getContactIconUri(Context context);

	/** When it came, relative to now, such as "Yesterday". */
	String getDayFromNowOn(Context context);
}
