/*
 * Robolectric tests of the voicemail list screen. Each test seeds entries through Screens, builds
 * VoicemailListAct, and reads its rows only after rows() has laid the ListView out and let the
 * activity's executor drain, so the background contact look-ups have finished. One test checks row
 * order, contact details, the read colour and which taps open VoicemailDetailAct; the other opens
 * the list from a voicemail URI and drives the menu.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoicemailListTest {
	/** Lays the rows out and waits for the background contact look-ups. */
	private static ListView rows(VoicemailListAct list) throws InterruptedException {
		ListView rows = list.getListView();
		// A ListView creates no child rows until it is measured and laid out, so without this
		// getChildAt would return null.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		// Polls at most 50 times, 20 ms apart (about one second), and stops early once the
		// executor has no running and no queued task.
		for (int i = 0; i < 50 && list.mExecutor.getActiveCount() + list.mExecutor.getQueue().size() > 0; i++)
			Thread.sleep(20);
		// The extra pause gives a task that has just finished time to hand back its result before
		// Phone.idle() is called.
		Thread.sleep(50);
		Phone.idle();
		return rows;
	}

	private static TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void rowsShowNewestFirstWithTheContactAndOpenTheDetail() throws Exception {
		Screens.ready();
		long now = System.currentTimeMillis();
		// This entry is an hour (3,600,000 ms) older, so newest-first order puts the "61234567"
		// entry at row 0 and this one at row 1.
		Screens.insert(now - 3600000, Screens.CONTACT_NUMBER, 0, null);
		Uri latest = Screens.insert(now, "61234567", 2, null);
		VoicemailListAct list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
		ListView rows = rows(list);

		assertEquals(2, rows.getChildCount());
		View missed = rows.getChildAt(0), voicemail = rows.getChildAt(1);
		assertEquals("61234567", text(missed, R.id.tvSenderName).getText().toString());
		assertEquals("Chan Tai Man", text(voicemail, R.id.tvSenderName).getText().toString());
		assertEquals("Mobile +85291234567", text(voicemail, R.id.tvNumber).getText().toString());
		assertEquals(Color.WHITE, text(voicemail, R.id.tvSenderName).getCurrentTextColor());

		// latest is row 0's entry. A tap on its call area opens its detail with AUTO_PLAY false,
		// while the play button starts the detail with AUTO_PLAY true.
		missed.findViewById(R.id.callAreaLayout).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(VoicemailDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(latest, detail.getData());
		assertFalse(detail.getBooleanExtra("AUTO_PLAY", true));
		voicemail.findViewById(R.id.ibPlay).performClick();
		assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("AUTO_PLAY", false));

		ContentValues read = new ContentValues();
		read.put("is_read", 1);
		// The entry is marked read in the provider and a new activity is built; its row 0 name
		// turns grey (0xFFAAAAAA) instead of white.
		Phone.app().getContentResolver().update(latest, read, null, null);
		list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
		assertEquals(0xFFAAAAAA, text(rows(list).getChildAt(0), R.id.tvSenderName).getCurrentTextColor());
	}

	@Test
	public void aLaunchWithAVoicemailOpensItsDetailAndTheMenuOpensTheOtherScreens() throws Exception {
		Phone.accepted();
		Uri voicemail = Screens.insert(System.currentTimeMillis(), "61234567", 0, null);
		ActivityController<VoicemailListAct> controller = Robolectric.buildActivity(VoicemailListAct.class,
				new Intent(Intent.ACTION_VIEW, voicemail)).setup();
		VoicemailListAct list = controller.get();
		// Launching with the voicemail URI starts its detail straight away with AUTO_PLAY true,
		// and no dialog is shown.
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
		// The bulk delete screen is handed the list's first visible position, which is 0 here
		// because nothing was scrolled.
		assertEquals(0, bulk.getIntExtra(BulkDeleteListAct.EXTRA_FIRST_VISIBLE_POSITION, -1));

		controller.destroy();
		assertTrue(list.mExecutor.isShutdown());
	}
}
