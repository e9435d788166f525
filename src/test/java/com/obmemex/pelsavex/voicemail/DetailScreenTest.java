/*
 * Exercises the voicemail detail screen and its embedded player under Robolectric. Each test
 * inserts an item through Screens.insert with a time, number, type and optional audio, opens it
 * with Screens.detail, then drives preferences, buttons, the seek bar, key events and broadcasts.
 * Playback time is simulated by advancing the main looper clock, and audio routing is read back
 * from the AudioManager mode. The helpers at the end read the header, is_read, notified URIs,
 * started activities and button states, and press, drag or idle so later asserts see settled
 * views.
 */
package com.obmemex.pelsavex.voicemail;

import static com.obmemex.pelsavex.voicemail.Screens.CONTACT_NUMBER;
import static com.obmemex.pelsavex.voicemail.Screens.at;
import static com.obmemex.pelsavex.voicemail.Screens.click;
import static com.obmemex.pelsavex.voicemail.Screens.detail;
import static com.obmemex.pelsavex.voicemail.Screens.insert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import fake.provider.VoicemailContract.Voicemails;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The detail screen and its player. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
	/**
	 * Stored as the item's audio bytes. The player tests treat its playing length as 90 000 ms,
	 * shown as a total time of 01:30.
	 */
	static final byte[] AUDIO = "audio".getBytes();

	@Before
	public void setUp() {
		Screens.ready();
	}

	@Test
	public void voicemailOfAContactShowsItIsMarkedReadAndItsActionsWork() throws Exception {
		// Type 0 is a voicemail with audio, so the player shows and the record-type indicator
		// stays hidden.
		Uri uri = insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO);
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		VoicemailDetailAct detail = detail(uri);

		// CONTACT_NUMBER matches a stored contact, so the header shows the name and the labelled
		// number before the date and the 24-hour time.
		assertEquals("Chan Tai Man\nMobile +85291234567\n2025-12-18\n08:15\n", header(detail));
		assertEquals(View.VISIBLE, detail.mVoicemailPlayer.getVisibility());
		assertEquals(View.GONE, detail.mRecordTypeIndicatorLayout.getVisibility());
		// Opening the screen marks the item read, notifies the read URI and cancels notification
		// 1.
		assertEquals(1, isRead(uri));
		assertTrue(notified(Voicemails.CONTENT_URI_UPDATE_READ));
		assertNull(shadowOf(notifications).getNotification(1));

		click(detail, "keyCallBack");
		// assertStarted takes the next started activity each time, so these three checks must
		// follow the order of the clicks.
		assertStarted(detail, Intent.ACTION_CALL, "tel:+85291234567");
		click(detail, "keySendMSG");
		assertStarted(detail, Intent.ACTION_SENDTO, "smsto:+85291234567");
		click(detail, "keyAddToContacts");
		// Because the number belongs to a contact, add-to-contacts views contact 42 instead of
		// creating one.
		assertStarted(detail, Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI + "/42");
		AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// On this screen the volume key moves STREAM_MUSIC, from 5 to 4.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		click(detail, "keyDelete");
		AlertDialog ask = (AlertDialog) Phone.dialog();
		assertEquals("Delete this voicemail?", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// -1 means the row is gone from the provider after confirming.
		assertEquals(-1, isRead(uri));
		assertTrue(notified(Voicemails.CONTENT_URI_DELETE));
		assertTrue(detail.isFinishing());
		// Sent after the screen has finished; the test passes only if handling this broadcast on a
		// finishing screen throws nothing.
		detail.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
		Phone.idle();
	}

	@Test
	public void callBackAndMissedCallShowTheirIndicatorAndAnUnknownCallerHasNoActions() throws Exception {
		// Type 1 is a call-back request without audio: the header has only the number, the player
		// is hidden and keySave is absent.
		VoicemailDetailAct callBack = detail(insert(at(2025, 12, 18, 20, 5), "+85298765432", 1, null));
		assertEquals("+85298765432\n2025-12-18\n20:05\n", header(callBack));
		assertEquals("This caller asked you to call back\n", Phone.texts(callBack.mRecordTypeIndicatorLayout));
		assertEquals(R.drawable.callback_detail, shadowOf(callBack.mIvRecordTypeIndicator.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, callBack.mVoicemailPlayer.getVisibility());
		assertNull(callBack.findPreference("keySave"));
		click(callBack, "keyAddToContacts");
		// A number with no contact gets show-or-create with force create set.
		Intent add = assertStarted(callBack, ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, "tel:+85298765432");
		assertTrue(add.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));

		// The number UNKNOWN shows as Unknown caller and every action is disabled; clicking them
		// anyway starts nothing.
		VoicemailDetailAct missed = detail(insert(at(2025, 12, 17, 9, 30), "UNKNOWN", 2, null));
		assertEquals("Unknown caller\n2025-12-17\n09:30\n", header(missed));
		assertEquals("You missed a call from this caller\n", Phone.texts(missed.mRecordTypeIndicatorLayout));
		assertEquals(R.drawable.misscall_detail, shadowOf(missed.mIvRecordTypeIndicator.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, missed.mVoicemailPlayer.getVisibility());
		for (String key : new String[] { "keyCallBack", "keySendMSG", "keyAddToContacts" }) {
			assertFalse(key, missed.findPreference(key).isEnabled());
			click(missed, key);
		}
		assertNull(shadowOf(missed).getNextStartedActivity());
	}

	@Test
	public void aVoicemailThatIsGoneOpensTheListInstead() throws Exception {
		Uri uri = insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO);
		// Deleting first means the detail screen finds no row when it is created.
		Phone.app().getContentResolver().delete(uri, null, null);
		// As on the phone, an activity that finishes in onCreate goes straight to onDestroy.
		ActivityController<VoicemailDetailAct> controller = Robolectric.buildActivity(VoicemailDetailAct.class,
				new Intent(Intent.ACTION_VIEW, uri, Phone.app(), VoicemailDetailAct.class)).create();
		assertTrue(controller.get().isFinishing());
		assertEquals(VoicemailListAct.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// destroy completes the lifecycle of the activity that finished during create.
		controller.destroy();
	}

	@Test
	public void saveCopiesTheAudioUnderSvvmOneFilePerTimeOfDay() throws Exception {
		// The two items differ only by hour, 08 and 20; the 24-hour time in the file name keeps
		// the two files apart.
		for (int hour : new int[] { 8, 20 })
			click(detail(insert(at(2025, 12, 18, hour, 15), CONTACT_NUMBER, 0, ("audio at " + hour).getBytes())), "keySave");

		File svvm = new File(Environment.getExternalStorageDirectory(), "svvm");
		// The name is VM_, the number, then yyyyMMddHHmmss of the item's time, then .m4a; 08:15 on
		// the 18th gives 20251218081500.
		assertEquals("audio at 8", new String(Files.readAllBytes(new File(svvm, "VM_+85291234567_20251218081500.m4a").toPath())));
		assertEquals("audio at 20", new String(Files.readAllBytes(new File(svvm, "VM_+85291234567_20251218201500.m4a").toPath())));
		// Only the later save's toast is checked, and it reports the sdcard path.
		assertEquals("Saved to sdcard/svvm/VM_+85291234567_20251218201500.m4a", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerPlaysPausesSeeksAndSwitchesBetweenEarpieceAndSpeaker() throws Exception {
		VoicemailDetailAct detail = detail(insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO));
		CustomVoicemailPlayer player = detail.mVoicemailPlayer;
		AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) player.findViewById(R.id.mediaProgress);
		assertEquals("01:30", text(player, R.id.totalTime));
		// Before play the screen is in earpiece mode, so the speaker button shows.
		assertEquals("play speaker", buttons(player));

		press(player, R.id.playButton);
		// 30 500 ms brings playback to 30.5 s of 90 s. The bar's 1000-step progress is 1000 ×
		// 30500 / 90000 = 338 after integer division, and the time shows 00:30.
		idle(30500);
		assertTrue(player.mMediaPlayer.isPlaying());
		assertEquals("pause speaker", buttons(player));
		assertEquals("00:30", text(player, R.id.currentTime));
		assertEquals(338, bar.getProgress());
		// Earpiece playback puts the phone in MODE_IN_COMMUNICATION.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		// Switching to speaker sets MODE_NORMAL and shows the earpiece button; switching back
		// restores communication mode.
		press(player, R.id.soundButton);
		assertEquals("pause earpiece", buttons(player));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		press(player, R.id.muteButton);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		// Pausing resets routing: the mode becomes NORMAL and the speaker button shows again.
		press(player, R.id.pauseButton);
		assertFalse(player.mMediaPlayer.isPlaying());
		assertEquals("play speaker", buttons(player));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		drag(bar, 0.75f);
		idle(100); // the player's next tick; Robolectric's player reports the new position once the seek is done
		assertEquals(750, bar.getProgress(), 10);
		// The position follows progress over 1000 steps of 90 000 ms. Near 750 that is about 67
		// 500 ms, shown as 01:07.
		assertEquals(bar.getProgress() * 90000 / 1000, player.mMediaPlayer.getCurrentPosition());
		assertEquals("01:07", text(player, R.id.currentTime));

		press(player, R.id.playButton);
		// The headset broadcast pauses playback.
		detail.sendBroadcast(new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
		Phone.idle();
		assertFalse(player.mMediaPlayer.isPlaying());

		press(player, R.id.playButton);
		// From about 67.5 s, 23 s passes the 90 s end, so completion rewinds to 00:00, sets
		// progress to 0 and returns the mode to NORMAL.
		idle(23000);
		assertEquals("play speaker", buttons(player));
		assertEquals("00:00", text(player, R.id.currentTime));
		assertEquals(0, bar.getProgress());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void anotherVoicemailOnThePlayerStopsThePlayingOne() throws Exception {
		VoicemailDetailAct detail = detail(insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO));
		CustomVoicemailPlayer player = detail.mVoicemailPlayer;
		press(player, R.id.playButton);
		MediaPlayer first = player.mMediaPlayer;
		// The first player holds a wake lock while it plays.
		PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(firstLock.isHeld());

		// Loading another URI on the same player ends the first MediaPlayer, releases its lock and
		// resets the mode.
		player.setVoicemailUri(insert(at(2025, 12, 18, 9, 0), CONTACT_NUMBER, 0, AUDIO), false);
		Phone.idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertFalse(firstLock.isHeld());
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) detail.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	/** A player error is recovered from by preparing again, unless preparing is what failed. */
	@Test
	public void aVoicemailThatCannotBePreparedIsNotTriedAgain() throws Exception {
		Uri broken = insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO);
		// Media info is registered for this URI only, with a preparation delay of -1, so the error
		// below arrives while this item is still preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), broken), new ShadowMediaPlayer.MediaInfo(90000, -1));
		CustomVoicemailPlayer player = detail(broken).mVoicemailPlayer;
		shadowOf(player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Phone.idle();
		// A failed prepare leaves the player idle with play disabled, not preparing again.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mMediaPlayer).getState());
		assertFalse(player.findViewById(R.id.playButton).isEnabled());

		player = detail(insert(at(2025, 12, 18, 9, 0), CONTACT_NUMBER, 0, AUDIO)).mVoicemailPlayer;
		press(player, R.id.playButton);
		// Here the error comes after a successful prepare, during playback, so the player prepares
		// again and play works.
		shadowOf(player.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		Phone.idle();
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player.mMediaPlayer).getState());
		press(player, R.id.playButton);
		assertTrue(player.mMediaPlayer.isPlaying());
	}

	@Test
	public void theBarFollowsAMessageLongerThanHalfAnHour() throws Exception {
		Uri uri = insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO);
		// 62 minutes is 3 720 000 ms. 1000 × a position above about 2 147 483 ms is beyond int
		// range, so this checks the bar past that point.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), uri), new ShadowMediaPlayer.MediaInfo(62 * 60000, 0));
		CustomVoicemailPlayer player = detail(uri).mVoicemailPlayer;
		SeekBar bar = (SeekBar) player.findViewById(R.id.mediaProgress);
		// 0.6 of 3 720 000 is 2 232 000 ms. 180 s of play brings it to about 2 412 000 ms, past 40
		// minutes, where progress is about 648.
		drag(bar, 0.6f);
		press(player, R.id.playButton);
		idle(180000);
		long position = player.mMediaPlayer.getCurrentPosition();
		assertTrue(position > 40 * 60000);
		// position is a long, so the expected value is computed without overflow; a tolerance of
		// one step covers rounding.
		assertEquals(1000 * position / (62 * 60000), bar.getProgress(), 1);
	}

	@Test
	public void playIsRefusedDuringACall() throws Exception {
		VoicemailDetailAct detail = detail(insert(at(2025, 12, 18, 8, 15), CONTACT_NUMBER, 0, AUDIO));
		AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
		// In a call, play shows a toast, stays stopped and leaves the call mode untouched.
		audio.setMode(AudioManager.MODE_IN_CALL);
		press(detail.mVoicemailPlayer, R.id.playButton);
		assertEquals("Playback is not allowed during a call", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.mVoicemailPlayer.mMediaPlayer.isPlaying());
		assertEquals("play speaker", buttons(detail.mVoicemailPlayer));
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
	}

	static String header(VoicemailDetailAct detail) {
		// Reads the texts under the contact name's parent, which is the whole header block, one
		// per line, visible views only.
		return Phone.texts((View) detail.mContactName.getParent());
	}

	/** The item's is_read, or -1 when it is gone. */
	static int isRead(Uri uri) {
		try (Cursor cursor = Phone.app().getContentResolver().query(uri, null, null, null, null)) {
			// A cursor with no row means the item was deleted.
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.IS_READ)) : -1;
		}
	}

	static boolean notified(Uri uri) {
		for (ShadowContentResolver.NotifiedUri notified : shadowOf(Phone.app().getContentResolver()).getNotifiedUris())
			if (notified.uri.equals(uri))
				return true;
		return false;
	}

	static Intent assertStarted(VoicemailDetailAct detail, String action, String data) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next start
		// in order; if nothing was started, the intent is null and the next line throws.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		return intent;
	}

	static String text(View player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The visible buttons: play or pause, and speaker (shown in earpiece mode) or earpiece. */
	static String buttons(View player) {
		// Joins the names of the visible buttons; play and speaker shown gives "play speaker".
		return (player.findViewById(R.id.playButton).getVisibility() == View.VISIBLE ? "play" : "")
				+ (player.findViewById(R.id.pauseButton).getVisibility() == View.VISIBLE ? "pause" : "")
				+ (player.findViewById(R.id.soundButton).getVisibility() == View.VISIBLE ? " speaker" : "")
				+ (player.findViewById(R.id.muteButton).getVisibility() == View.VISIBLE ? " earpiece" : "");
	}

	static void press(View player, int id) {
		View button = player.findViewById(id);
		// Asserting enabled first stops a click on a disabled button from passing unnoticed.
		assertTrue(button.isEnabled());
		button.performClick();
		Phone.idle();
	}

	static void idle(long millis) {
		// Advances the main looper clock by millis and runs every callback due in that span, which
		// drives the player's ticks and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Touches the bar at the given fraction of its track and lets go. */
	static void drag(SeekBar bar, float fraction) {
		// x stays inside the padding: fraction 0 is the track's left edge and 1 its right edge.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		// Down, move and up at the same point and time form a single touch, so the seek happens on
		// release.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		Phone.idle();
	}
}
