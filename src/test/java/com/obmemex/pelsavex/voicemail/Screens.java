package com.obmemex.pelsavex.voicemail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;

import com.example.android.voicemail.common.core.VoicemailImpl;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/** What the screen tests share: a phone past the T&C with one contact, and voicemails in the provider. */
public class Screens {
	public static final String CONTACT_NUMBER = "+85291234567";

	/** The contacts provider: PhoneLookup knows one contact, id 42, Chan Tai Man, mobile. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "type", "label", "photo_uri" };
			MatrixCursor cursor = new MatrixCursor(columns);
			if (CONTACT_NUMBER.equals(uri.getLastPathSegment())) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = columns[i].equals("_id") ? "42" : columns[i].equals("display_name") ? "Chan Tai Man"
							: columns[i].equals("type") ? "2" : null;
				cursor.addRow(row);
			}
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** T&C accepted, home network, the contacts provider. */
	public static void ready() {
		Phone.accepted();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** The time of day in the phone's zone. */
	public static long at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	/** Inserts an item; its audio, when given, is stored and lasts 90 s for the media player, else it has none. */
	public static Uri insert(long time, String number, int itemType, byte[] audio) throws Exception {
		Uri uri = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(Phone.app())
				.insert(VoicemailImpl.createForInsertion(time, number).setItemType(itemType).setSourceData("7").build());
		if (audio != null) {
			try (OutputStream out = Phone.app().getContentResolver().openOutputStream(uri)) {
				out.write(audio);
			}
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
		} else {
			ShadowMediaPlayer.addException(DataSource.toDataSource(Phone.app(), uri), new IOException("no audio"));
		}
		return uri;
	}

	public static VoicemailDetailAct detail(Uri uri) {
		VoicemailDetailAct detail = Robolectric.buildActivity(VoicemailDetailAct.class,
				new Intent(Intent.ACTION_VIEW, uri, Phone.app(), VoicemailDetailAct.class)).setup().get();
		Phone.idle();
		return detail;
	}

	/** Clicks a preference as its row would; a disabled one does nothing. */
	@SuppressWarnings("deprecation")
	public static void click(PreferenceActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		Phone.idle();
	}
}
