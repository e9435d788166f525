/*
 * Maps Voicemail objects to and from rows of the provider at Voicemails.CONTENT_URI through the
 * given ContentResolver. Every read method goes through the private query, which walks the cursor
 * and turns each row into a VoicemailImpl via getVoicemailByCursor, while insert does the reverse
 * mapping column by column. Reads build the whole list in memory and close the cursor before
 * returning.
 */
package com.example.android.voicemail.common.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fake.provider.VoicemailContract.Voicemails;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes voicemails through the voicemail provider.
 */
public class VoicemailProviderHelper {
	public enum SortOrder {
		ASCENDING, DESCENDING
	}

	private final ContentResolver mContentResolver;

	public VoicemailProviderHelper(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	/** Inserts the voicemail and returns its URI. */
	public Uri insert(Voicemail voicemail) {
		// Id and URI are not written: the provider assigns the id, and the URI it returns carries
		// it.
		ContentValues values = new ContentValues();
		values.put(Voicemails.NUMBER, voicemail.getNumber());
		values.put(Voicemails.DATE, voicemail.getTimestampMillis());
		values.put(Voicemails.DURATION, voicemail.getDuration());
		values.put(Voicemails.SOURCE_DATA, voicemail.getSourceData());
		values.put(Voicemails.SOURCE_PACKAGE, voicemail.getSourcePackage());
		values.put(Voicemails.RECORD_TYPE, voicemail.getItemType());
		// The read flag is stored as 1 or 0, which is what the "is_read = 0" filter for unread
		// records relies on.
		values.put(Voicemails.IS_READ, voicemail.isRead() ? 1 : 0);
		return mContentResolver.insert(Voicemails.CONTENT_URI, values);
	}

	public List<Voicemail> getAllVoicemails() {
		return query(null, null, null);
	}

	public List<Voicemail> getAllVoicemails(String selection, String sortColumn, SortOrder sortOrder) {
		// The order applies only when a column is given: sortColumn "date" with DESCENDING gives
		// "date DESC", while a null sortColumn ignores sortOrder. The selection has no arguments,
		// so any values must be written into it.
		return query(selection, null, sortColumn == null ? null
				: sortColumn + (sortOrder == SortOrder.DESCENDING ? " DESC" : " ASC"));
	}

	/** The newest row, or null when there is none. */
	public Voicemail getTheLatestRecord() {
		// Loads every row sorted newest first and keeps only the first, so the cost grows with the
		// table.
		List<Voicemail> all = query(null, null, Voicemails.DATE + " DESC");
		return all.isEmpty() ? null : all.get(0);
	}

	/** The unread rows of one item type, newest first. */
	public List<Voicemail> getAllUnreadRecordsByItemType(int itemType) {
		// The item type is bound as a selection argument, while the unread test is a literal in
		// the clause.
		return query(Voicemails.IS_READ + " = 0 AND " + Voicemails.RECORD_TYPE + " = ?",
				new String[] { String.valueOf(itemType) }, Voicemails.DATE + " DESC");
	}

	/** The voicemail at the cursor's current row. */
	public Voicemail getVoicemailByCursor(Cursor cursor) {
		// The cursor must already sit on a row and include every column read here;
		// getColumnIndexOrThrow throws IllegalArgumentException for a missing one. The URI is
		// rebuilt from the id, not read from the row.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails._ID));
		return VoicemailImpl.createForInsertion(
				cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DATE)),
				cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.NUMBER)))
				.setId(id)
				.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DURATION)))
				.setSourceData(cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.SOURCE_DATA)))
				.setSourcePackage(cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.SOURCE_PACKAGE)))
				.setItemType(cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.RECORD_TYPE)))
				.setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.IS_READ)) != 0)
				.setUri(ContentUris.withAppendedId(Voicemails.CONTENT_URI, id))
				.build();
	}

	private List<Voicemail> query(String selection, String[] selectionArgs, String sortOrder) {
		List<Voicemail> voicemails = new ArrayList<Voicemail>();
		// A null projection requests all columns, which getVoicemailByCursor needs.
		Cursor cursor = mContentResolver.query(Voicemails.CONTENT_URI, null, selection, selectionArgs, sortOrder);
		try {
			while (cursor.moveToNext())
				voicemails.add(getVoicemailByCursor(cursor));
		} finally {
			cursor.close();
		}
		return voicemails;
	}
}
