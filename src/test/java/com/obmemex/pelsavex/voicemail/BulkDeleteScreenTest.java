/*
 * Drives the bulk-delete screen under Robolectric over eight unread items that setUp inserts. Each
 * test opens the screen at a given list position, taps rows to select them, then leaves by
 * confirming, cancelling, home or back. Results are checked through the numbers left in the
 * provider, the notification manager, the content resolver's notified URIs and whether the
 * activity is finishing. The static helpers open, tap, numbers and find each let the main looper
 * run where they act, so the asserts after them see settled views.
 */
package com.obmemex.pelsavex.voicemail;

import static com.obmemex.pelsavex.voicemail.Screens.at;
import static com.obmemex.pelsavex.voicemail.Screens.insert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fake.provider.VoicemailContract.Voicemails;

/** Bulk delete. */
@RunWith(RobolectricTestRunner.class)
public class BulkDeleteScreenTest {
	@Before
	public void setUp() throws Exception {
		Screens.ready();
		// Eight unread items, newest first on the list: +85298765437 down to +85298765430; the fourth,
		// +85298765434, is a voicemail, the fifth a missed call.
		for (int i = 0; i < 8; i++)
			insert(at(2025, 12, 10 + i, 9, 0), "+8529876543" + i, (i + 2) % 3, null);
	}

	@Test
	public void opensAtTheListsPlaceAndDeletesTheSelectedRowsAfterConfirm() throws Exception {
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putInt("latestItemType", 0).commit();
		// The first visible position is 3 and the top child sits 20 px above the list's top. In
		// the newest-first order, position 3 is i = 4, which the next asserts confirm.
		BulkDeleteListAct bulk = open(3, -20);
		ListView rows = bulk.getListView();
		assertEquals(3, rows.getFirstVisiblePosition());
		assertEquals(-20, rows.getChildAt(0).getTop());
		assertEquals("+85298765434", ((TextView) rows.getChildAt(0).findViewById(R.id.tvSenderName)).getText().toString());

		// Delete starts disabled because nothing is selected. Each tap toggles one row, so two
		// taps on the same row return to no selection.
		View delete = find(bulk.getWindow().getDecorView(), "Delete");
		assertFalse(delete.isEnabled());
		tap(rows, 3); // on
		assertTrue(delete.isEnabled());
		tap(rows, 3); // off again
		assertFalse(delete.isEnabled());
		tap(rows, 3);
		// Rows 3 and 4 are +85298765434 and +85298765433. getChildAt(1) is position 4 because
		// children count from the first visible row.
		tap(rows, 4);
		assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkboxSelect)).isChecked());

		delete.performClick();
		Phone.idle();
		AlertDialog confirm = (AlertDialog) Phone.dialog();
		assertEquals("Delete the selected items?", shadowOf(confirm).getMessage());
		// One of the selected rows goes elsewhere, as a sync would, before the confirm.
		Phone.app().getContentResolver().delete(Voicemails.CONTENT_URI, "number = ?", new String[] { "+85298765433" });
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// Only 3 and 4 are missing: the row removed before the confirm stays gone, the other
		// selected row is deleted on confirm, and the rest are listed oldest first.
		assertEquals("+85298765430 +85298765431 +85298765432 +85298765435 +85298765436 +85298765437 ", numbers());
		// Confirming also cancels notification 1 and notifies the delete URI before the screen
		// finishes.
		assertNull(shadowOf(notifications).getNotification(1));
		assertTrue(DetailScreenTest.notified(Voicemails.CONTENT_URI_DELETE));
		assertTrue(bulk.isFinishing());
	}

	@Test
	public void cancelHomeAndBackLeaveWithoutDeleting() throws Exception {
		// Each way opens a fresh screen and selects row 0 first, so leaving must drop a live
		// selection rather than an empty one.
		for (String way : new String[] { "Cancel", "home", "back" }) {
			BulkDeleteListAct bulk = open(0, 0);
			tap(bulk.getListView(), 0);
			if (way.equals("Cancel"))
				find(bulk.getWindow().getDecorView(), "Cancel").performClick();
			else if (way.equals("home"))
				shadowOf(bulk).clickMenuItem(android.R.id.home);
			else
				bulk.onBackPressed();
			Phone.idle();
			assertTrue(way, bulk.isFinishing());
		}
		// split drops the trailing empty string after the last space, so 8 means no row was
		// deleted by any of the three ways.
		assertEquals(8, numbers().split(" ").length);
	}

	static BulkDeleteListAct open(int position, int offset) {
		Intent intent = new Intent(Phone.app(), BulkDeleteListAct.class)
				.putExtra(BulkDeleteListAct.EXTRA_FIRST_VISIBLE_POSITION, position)
				.putExtra(BulkDeleteListAct.EXTRA_Y_OFFSET, offset);
		// setup takes the activity through create, start, resume and visible; the idle then runs
		// the work it posted to the main looper.
		BulkDeleteListAct bulk = Robolectric.buildActivity(BulkDeleteListAct.class, intent).setup().get();
		Phone.idle();
		return bulk;
	}

	/** Taps a shown row. */
	static void tap(ListView rows, int position) {
		// getChildAt counts from the first visible row, so position 4 with first visible 3 is
		// child 1. The position is passed as both position and id.
		rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, position);
		Phone.idle();
	}

	/** The numbers of the items left, oldest first. */
	static String numbers() {
		StringBuilder out = new StringBuilder();
		for (Voicemail voicemail : VoicemailProviderHelpers.createPackageScopedVoicemailProvider(Phone.app()).getAllVoicemails())
			out.append(voicemail.getNumber()).append(' ');
		// Each number is followed by a space, including the last, and the expected strings keep
		// that space.
		return out.toString();
	}

	/** The shown view with this text, such as an action bar button. */
	static View find(View view, String text) {
		// Searches depth first and returns the first matching view in child order, or null if none
		// matches. The text must match exactly.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
