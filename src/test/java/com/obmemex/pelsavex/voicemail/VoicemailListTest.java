package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.voicemail.common.core.VoicemailImpl;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoicemailListTest {
	/** The phone's contacts: one contact, Ann, with the mobile number +85291234567. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] columns = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL,
					PhoneLookup.PHOTO_URI };
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
			if ("+85291234567".equals(uri.getLastPathSegment())) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = new Object[] { "7", "Ann", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null,
							null }[java.util.Arrays.asList(columns).indexOf(cursor.getColumnName(i))];
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Uri insert(long time, String number, int itemType) {
		return VoicemailProviderHelpers.createPackageScopedVoicemailProvider(Phone.app())
				.insert(VoicemailImpl.createForInsertion(time, number).setItemType(itemType).build());
	}

	/** Lays the rows out and waits for the background contact look-ups. */
	private static ListView rows(VoicemailListAct list) throws InterruptedException {
		ListView rows = list.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		for (int i = 0; i < 50 && list.mExecutor.getActiveCount() + list.mExecutor.getQueue().size() > 0; i++)
			Thread.sleep(20);
		Thread.sleep(50);
		Phone.idle();
		return rows;
	}

	private static TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void rowsShowNewestFirstWithTheContactAndOpenTheDetail() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Phone.accepted();
		long now = System.currentTimeMillis();
		insert(now - 3600000, "+85291234567", 0);
		Uri latest = insert(now, "61234567", 2);
		VoicemailListAct list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
		ListView rows = rows(list);

		assertEquals(2, rows.getChildCount());
		View missed = rows.getChildAt(0), voicemail = rows.getChildAt(1);
		assertEquals("61234567", text(missed, R.id.tvSenderName).getText().toString());
		assertEquals("Ann", text(voicemail, R.id.tvSenderName).getText().toString());
		assertEquals("Mobile +85291234567", text(voicemail, R.id.tvNumber).getText().toString());
		assertEquals(Color.WHITE, text(voicemail, R.id.tvSenderName).getCurrentTextColor());

		missed.findViewById(R.id.callAreaLayout).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(VoicemailDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(latest, detail.getData());
		assertFalse(detail.getBooleanExtra("AUTO_PLAY", true));
		voicemail.findViewById(R.id.ibPlay).performClick();
		assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("AUTO_PLAY", false));

		ContentValues read = new ContentValues();
		read.put("is_read", 1);
		Phone.app().getContentResolver().update(latest, read, null, null);
		list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
		assertEquals(0xFFAAAAAA, text(rows(list).getChildAt(0), R.id.tvSenderName).getCurrentTextColor());
	}

	@Test
	public void aLaunchWithAVoicemailOpensItsDetailAndTheMenuOpensTheOtherScreens() {
		Phone.accepted();
		Uri voicemail = insert(System.currentTimeMillis(), "61234567", 0);
		VoicemailListAct list = Robolectric.buildActivity(VoicemailListAct.class,
				new Intent(Intent.ACTION_VIEW, voicemail)).setup().get();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(voicemail, detail.getData());
		assertTrue(detail.getBooleanExtra("AUTO_PLAY", false));
		assertNull(Phone.dialog());

		shadowOf(list).clickMenuItem(VoicemailListAct.MENU_SETTINGS);
		assertEquals(SettingPrefAct.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(VoicemailListAct.MENU_BULK_DELETE);
		Intent bulk = shadowOf(list).getNextStartedActivity();
		assertEquals(BulkDeleteListAct.class.getName(), bulk.getComponent().getClassName());
		assertEquals(0, bulk.getIntExtra(BulkDeleteListAct.EXTRA_FIRST_VISIBLE_POSITION, -1));
	}
}
