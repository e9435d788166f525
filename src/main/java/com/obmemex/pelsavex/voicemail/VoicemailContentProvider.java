/*
 * Stores voicemail rows in one SQLite table and each row's audio in a file under the app's files
 * dir, named by row id. A URI with two path segments addresses one row: where and whereArgs
 * prepend an id filter to the caller's selection, so query, update, delete and openFile act on
 * that row only. insert sets _data once the row exists, openFile resolves _data to a file and
 * opens it in the given mode, and delete removes the files before the rows. Writes notify
 * CONTENT_URI.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import fake.provider.VoicemailContract.Voicemails;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's voicemail provider: rows in SQLite, each row's audio in a file under files/voicemail/
 * that is opened through the row's URI.
 */
public class VoicemailContentProvider extends ContentProvider {
	private static final String TABLE = "voicemail";

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Database version 1 with an empty onUpgrade: raising the version would leave the existing
		// table unchanged.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "voicemail.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + Voicemails._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Voicemails.NUMBER + " TEXT, " + Voicemails.DATE + " INTEGER, " + Voicemails.DURATION
						+ " INTEGER, " + Voicemails.SOURCE_DATA + " TEXT, " + Voicemails.SOURCE_PACKAGE + " TEXT, "
						+ Voicemails.IS_READ + " INTEGER DEFAULT 0, " + Voicemails.RECORD_TYPE
						+ " INTEGER DEFAULT 0, " + Voicemails._DATA + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Cursors watch CONTENT_URI even when queried by item URI, so the notifyChange from
		// insert, update or delete refreshes them all.
		cursor.setNotificationUri(getContext().getContentResolver(), Voicemails.CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return isItem(uri) ? Voicemails.ITEM_TYPE : "vnd.android.cursor.dir/voicemail";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The audio path needs the id SQLite assigns, so the row goes in first and _data is set by
		// a second update: id 7 gets "/voicemail/7", which audioFile places at files/voicemail/7.
		// The uri argument is not used, so an item URI still adds a new row.
		long id = db.insert(TABLE, null, values);
		ContentValues data = new ContentValues();
		data.put(Voicemails._DATA, "/voicemail/" + id);
		db.update(TABLE, data, Voicemails._ID + " = ?", new String[] { String.valueOf(id) });
		getContext().getContentResolver().notifyChange(Voicemails.CONTENT_URI, null);
		return ContentUris.withAppendedId(Voicemails.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(Voicemails.CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The files are found with the same selection before the rows go, since their paths are
		// lost once the rows are deleted.
		Cursor cursor = query(uri, new String[] { Voicemails._DATA }, selection, selectionArgs, null);
		while (cursor.moveToNext())
			audioFile(cursor.getString(0)).delete();
		cursor.close();
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(Voicemails.CONTENT_URI, null);
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { Voicemails._DATA }, null, null, null);
		try {
			// A directory URI and an unknown id both end in FileNotFoundException.
			if (!isItem(uri) || !cursor.moveToFirst())
				throw new FileNotFoundException("No voicemail at " + uri);
			File file = audioFile(cursor.getString(0));
			// Creates the voicemail directory on first open, so a write mode can create the file.
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} finally {
			cursor.close();
		}
	}

	private File audioFile(String data) {
		return new File(getContext().getFilesDir(), data);
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() == 2;
	}

	private static String where(Uri uri, String selection) {
		return isItem(uri) ? DatabaseUtils.concatenateWhere(Voicemails._ID + " = ?", selection) : selection;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isItem(uri))
			return selectionArgs;
		String[] id = new String[] { uri.getLastPathSegment() };
		// The id comes first because concatenateWhere puts "_id = ?" before the caller's
		// selection: item 7 with arguments ["0"] becomes ["7", "0"].
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}
}
