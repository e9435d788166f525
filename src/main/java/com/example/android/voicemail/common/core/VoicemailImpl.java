/*
 * Holds one voicemail as plain fields that only the nested Builder writes, and the simple getters
 * return them as stored. The contact getters query the contacts provider by phone number on every
 * call, and getDayFromNowOn formats the timestamp relative to the current time. createForInsertion
 * seeds a Builder with the timestamp and number; the provider helper uses it for new voicemails
 * and for rows read back from a cursor.
 */
package com.example.android.voicemail.common.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

/**
 * Immutable voicemail, built with {@link Builder}.
 */
public class VoicemailImpl implements Voicemail {
	/**
	 * -1 marks a voicemail with no provider row id yet; Builder.setId replaces it for rows read
	 * from the provider.
	 */
	private long mId = -1;
	private String mNumber;
	private long mTimestamp;
	private long mDuration;
	private String mSourceData;
	private String mSourcePackage;
	private int mItemType;
	private boolean mIsRead;
	private Uri mUri;

	private VoicemailImpl() {
	}

	/** Starts a voicemail to insert, received at the given time from the given number. */
	public static Builder createForInsertion(long timestamp, String number) {
		return new Builder().setTimestamp(timestamp).setNumber(number);
	}

	public static class Builder {
		/**
		 * Every setter writes straight into this one instance, and build returns it without
		 * copying, so a setter called after build changes the voicemail already handed out, and
		 * repeated build calls return the same object.
		 */
		private final VoicemailImpl mVoicemail = new VoicemailImpl();

		public Builder setId(long id) {
			mVoicemail.mId = id;
			return this;
		}

		public Builder setNumber(String number) {
			mVoicemail.mNumber = number;
			return this;
		}

		public Builder setTimestamp(long timestamp) {
			mVoicemail.mTimestamp = timestamp;
			return this;
		}

		public Builder setDuration(long duration) {
			mVoicemail.mDuration = duration;
			return this;
		}

		public Builder setSourceData(String sourceData) {
			mVoicemail.mSourceData = sourceData;
			return this;
		}

		public Builder setSourcePackage(String sourcePackage) {
			mVoicemail.mSourcePackage = sourcePackage;
			return this;
		}

		public Builder setItemType(int itemType) {
			mVoicemail.mItemType = itemType;
			return this;
		}

		public Builder setIsRead(boolean isRead) {
			mVoicemail.mIsRead = isRead;
			return this;
		}

		public Builder setUri(Uri uri) {
			mVoicemail.mUri = uri;
			return this;
		}

		public Voicemail build() {
			return mVoicemail;
		}
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public String getNumber() {
		return mNumber;
	}

	@Override
	public long getTimestampMillis() {
		return mTimestamp;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public boolean hasSourceData() {
		// Only null counts as absent; an empty string still reports source data.
		return mSourceData != null;
	}

	@Override
	public String getSourceData() {
		return mSourceData;
	}

	@Override
	public String getSourcePackage() {
		return mSourcePackage;
	}

	@Override
	public int getItemType() {
		return mItemType;
	}

	@Override
	public boolean isRead() {
		return mIsRead;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public String getContactName(Context context) {
		return lookUpContact(context, ContactsContract.PhoneLookup.DISPLAY_NAME);
	}

	@Override
	public String getPhoneType(Context context) {
		// TYPE is read as a string and parsed to the int that getTypeLabel takes; LABEL is fetched
		// by a second query, and getTypeLabel uses it for custom types. A null here means no
		// contact matched or the number is empty.
		String type = lookUpContact(context, ContactsContract.PhoneLookup.TYPE);
		if (type == null)
			return null;
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(type),
				lookUpContact(context, ContactsContract.PhoneLookup.LABEL)).toString();
	}

	@Override
	public Uri getContactIconUri(Context context) {
		String photo = lookUpContact(context, ContactsContract.PhoneLookup.PHOTO_URI);
		return photo == null ? null : Uri.parse(photo);
	}

	@Override
	public String getDayFromNowOn(Context context) {
		// With DAY_IN_MILLIS as the minimum resolution, times in the current day read as "Today"
		// and the day before as "Yesterday", instead of hours or minutes.
		return DateUtils.getRelativeTimeSpanString(mTimestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
				.toString();
	}

	/** The column of the first contact whose number matches, or null. */
	private String lookUpContact(Context context, String column) {
		// A null or empty number is never looked up, so every contact getter returns null for it
		// without touching the resolver.
		if (mNumber == null || mNumber.length() == 0)
			return null;
		// The PhoneLookup filter URI matches on the URI-encoded number in its last path segment;
		// only the requested column is projected, so getString(0) reads it.
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)),
				new String[] { column }, null, null, null);
		if (cursor == null)
			return null;
		try {
			// Only the first matching contact is used, and the finally closes the cursor on both
			// the hit and the miss path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
