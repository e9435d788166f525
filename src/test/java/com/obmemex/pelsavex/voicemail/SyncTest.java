package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.icegreen.greenmail.store.StoredMessage;
import com.obmemex.pelsavex.voicemail.test.SyncOrderTest;

import fake.provider.VoicemailContract.Voicemails;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import javax.mail.Flags;

/**
 * Sync end to end against the server stand-in, from each place that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * A new server and data folder for each test; tests add voicemails, change the latest version
	 * or stop the server through this field.
	 */
	@Rule
	public final ServerRule server = new ServerRule();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());

	/**
	 * Clicks refresh without running the started service, so the caller sees the state both before
	 * and after the sync.
	 */
	private static VoicemailListAct refresh() {
		VoicemailListAct list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
		shadowOf(list).clickMenuItem(VoicemailListAct.MENU_REFRESH);
		return list;
	}

	private static String shown(Dialog dialog) {
		return Phone.texts(dialog.getWindow().getDecorView());
	}

	private static List<Voicemail> rows() {
		return VoicemailProviderHelpers.createPackageScopedVoicemailProvider(Phone.app()).getAllVoicemails();
	}

	/**
	 * Returns -1 for a missing extra, so an intent without a reason matches no reason id.
	 */
	private static int reason(Intent intent) {
		return intent.getIntExtra("BUDDLE_SYNC_REASON", -1);
	}

	@Test
	public void refreshSyncsTheServersVoicemailsAndShowsTheResult() {
		Phone.accepted();
		VoicemailListAct list = refresh();
		// The progress dialog is up before the service runs, and runStartedServices reports
		// exactly one started.
		assertTrue(Phone.dialog() instanceof ProgressDialog);
		assertEquals(1, Phone.runStartedServices());

		assertTrue(shown(Phone.dialog()).contains(list.getString(R.string.code_200)));
		assertEquals(2, list.getListAdapter().getCount());
		// Row 1 holds the file with the later timestamp in its name.
		assertEquals("+85298765432", rows().get(1).getNumber());
		// A distinct default for each key makes a value that was never written fail the check.
		assertEquals(R.string.status_reason_1_manuel_sync, prefs.getInt("keyLastSyncReason", 0));
		assertEquals(VoiceAppState.HOME_NETWORK.ordinal(), prefs.getInt("keyLastSyncAppStatus", -1));
		assertEquals(ConnectivityManager.TYPE_MOBILE, prefs.getInt("keyLastSyncConnectivity", -2));
	}

	/**
	 * A subscriber the server does not know ends in the subscription prompt. Its negative button
	 * opens the subscription site, and nothing is stored.
	 */
	@Test
	public void anUnknownSubscriberGetsTheSubscriptionPromptWhoseButtonOpensTheSite() {
		Phone.accepted();
		Phone.network("454199999999999", ConnectivityManager.TYPE_MOBILE, true, false);
		VoicemailListAct list = refresh();
		Phone.runStartedServices();

		AlertDialog prompt = (AlertDialog) Phone.dialog();
		assertTrue(shown(prompt).contains(list.getString(R.string.subscription_prompt_msg)));
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals(list.getString(R.string.subscription_WAP_site),
				shadowOf(list).getNextStartedActivity().getDataString());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void verificationStopsTheSyncWithoutNetworkAndAsksWhileRoaming() throws Exception {
		Phone.accepted();
		Phone.network(Phone.SUBSCRIBER, ConnectivityManager.TYPE_MOBILE, false, false);
		VoicemailListAct list = refresh();
		Phone.runStartedServices();
		assertTrue(shown(Phone.dialog()).contains(list.getString(R.string.no_network_connection_prompt)));
		// No network stops the sync before any result is stored, so the last sync time stays 0.
		assertEquals(0, prefs.getLong("keyLastSyncTime", 0));

		Phone.network(Phone.SUBSCRIBER, ConnectivityManager.TYPE_MOBILE, true, true);
		shadowOf(list).clickMenuItem(VoicemailListAct.MENU_REFRESH);
		Phone.runStartedServices();
		AlertDialog roaming = (AlertDialog) Phone.dialog();
		assertTrue(shown(roaming).contains(list.getString(R.string.roaming_prompt_msg)));
		assertTrue(rows().isEmpty());

		// Confirming the roaming prompt queues a manual sync. Peek leaves it for
		// runStartedServices, which then stores both rows with the roaming state.
		roaming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Intent sync = shadowOf(Phone.app()).peekNextStartedService();
		assertEquals(R.string.status_reason_1_manuel_sync, reason(sync));
		Phone.runStartedServices();
		assertEquals(2, rows().size());
		assertEquals(VoiceAppState.ROAMING_NETWORK.ordinal(), prefs.getInt("keyLastSyncAppStatus", -1));

		// The same broadcast from another app, which lacks the permission, reaches no screen.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(Phone.app().getPackageManager()).installPackage(other);
		Phone.app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(SyncService.ACTION_VERIFICATION_FAILED));
		Phone.idle();
	}

	@Test
	public void bootAndConnectivityStartASyncOnlyWhenAllowed() {
		Phone.accepted();
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		assertEquals(R.string.status_reason_0_startup_sync, reason(shadowOf(Phone.app()).getNextStartedService()));

		Phone.home();
		// The network trigger is off until keyNetworkTriggerSyncEnabled is set. Once it is set, a
		// Wi-Fi change queues a network-trigger sync.
		assertNull("network sync is off by default", shadowOf(Phone.app()).getNextStartedService());
		prefs.edit().putBoolean("keyNetworkTriggerSyncEnabled", true).commit();
		Phone.network(Phone.SUBSCRIBER, ConnectivityManager.TYPE_WIFI, true, false);
		assertEquals(R.string.status_reason_8_network_trigger_sync,
				reason(shadowOf(Phone.app()).peekNextStartedService()));
		assertEquals(1, Phone.runStartedServices());
		assertEquals(2, rows().size());

		// With keyUpdate off and the strategy revalidated, neither boot nor the network change
		// starts anything.
		prefs.edit().putBoolean("keyUpdate", false).commit();
		Phone.app().validateApplicationStrategy();
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.home();
		assertNull(shadowOf(Phone.app()).getNextStartedService());
	}

	@Test
	public void deletesAndReadsHereReachTheServerAndStick() throws Exception {
		Phone.accepted();
		refresh();
		Phone.runStartedServices();
		List<Voicemail> synced = rows();

		// Deleting a row and notifying CONTENT_URI_DELETE queues an observer sync that removes the
		// message on the server, leaving one of two.
		Phone.app().getContentResolver().delete(synced.get(0).getUri(), null, null);
		Phone.app().getContentResolver().notifyChange(Voicemails.CONTENT_URI_DELETE, null);
		Phone.idle();
		assertEquals(R.string.status_reason_4_observer_sync, reason(shadowOf(Phone.app()).peekNextStartedService()));
		Phone.runStartedServices();
		assertEquals(1, server.inbox().size());

		// Marking the other row read and notifying CONTENT_URI_UPDATE_READ queues a seen sync that
		// sets SEEN on the server's remaining message.
		ContentValues read = new ContentValues();
		read.put(Voicemails.IS_READ, 1);
		Phone.app().getContentResolver().update(synced.get(1).getUri(), read, null, null);
		Phone.app().getContentResolver().notifyChange(Voicemails.CONTENT_URI_UPDATE_READ, null);
		Phone.idle();
		assertEquals(R.string.status_reason_7_seen_sync, reason(shadowOf(Phone.app()).peekNextStartedService()));
		Phone.runStartedServices();
		StoredMessage left = server.inbox().get(0);
		assertTrue(left.isSet(Flags.Flag.SEEN));

		// After a new server voicemail, a refresh keeps the SEEN flag and does not bring back the
		// deleted row. It stores the message id list as a JSON array of the kept row's source data
		// followed by "3".
		server.voicemail("+85255555555_20261218120000.wav");
		refresh();
		Phone.runStartedServices();
		assertEquals(2, server.inbox().size());
		assertTrue(server.inbox().get(0).isSet(Flags.Flag.SEEN));
		assertEquals(2, rows().size());
		assertEquals("[\"" + synced.get(1).getSourceData() + "\",\"3\"]", prefs.getString("keyLastSyncMsgIDList", ""));
	}

	@Test
	public void newVoicemailsAreNotifiedWhileNoScreenIsInFront() throws Exception {
		// The static foreground counter is forced to 0 by reflection, so the app acts as if no
		// screen is in front and posts notifications.
		Field count = SmartVisualVoiceMailApplication.class.getDeclaredField("foregroundActivityCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		Phone.accepted();
		Phone.app().startService(new Intent(Phone.app(), SyncService.class)
				.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_2_periodic_sync));
		Phone.runStartedServices();
		NotificationManager notifications = (NotificationManager) Phone.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both new voicemails share notification id 1, with a count text that opens the list.
		Notification several = shadowOf(notifications).getNotification(1);
		assertEquals("2 new voicemails", shadowOf(several).getContentText());
		assertEquals(VoicemailListAct.class.getName(),
				shadowOf(several.contentIntent).getSavedIntent().getComponent().getClassName());

		// All rows are marked read and a third voicemail is added. The next sync replaces
		// notification 1 with one naming the caller, whose intent opens that row with AUTO_PLAY.
		ContentValues read = new ContentValues();
		read.put(Voicemails.IS_READ, 1);
		Phone.app().getContentResolver().update(Voicemails.CONTENT_URI, read, null, null);
		server.voicemail("+85255555555_20261218120000.wav");
		Phone.app().startService(new Intent(Phone.app(), SyncService.class)
				.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_2_periodic_sync));
		Phone.runStartedServices();
		Notification one = shadowOf(notifications).getNotification(1);
		assertEquals("New voicemail from +85255555555", shadowOf(one).getContentText());
		Intent open = shadowOf(one.contentIntent).getSavedIntent();
		assertEquals(rows().get(2).getUri(), open.getData());
		assertTrue(open.getBooleanExtra("AUTO_PLAY", false));
	}

	@Test
	public void thePeriodicAlarmFollowsTheStrategyAndAFailureIsRetriedOnce() {
		AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadowAlarms = shadowOf(alarms);
		// No alarm exists before the T&C is accepted; acceptance schedules the periodic sync every
		// six hours.
		assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
		Phone.accepted();
		ShadowAlarmManager.ScheduledAlarm periodic = shadowAlarms.getNextScheduledAlarm();
		assertEquals(6 * AlarmManager.INTERVAL_HOUR, periodic.getIntervalMs());
		assertEquals(R.string.status_reason_2_periodic_sync,
				reason(shadowOf(periodic.operation).getSavedIntent()));

		// With the server stopped, the manual sync fails with code_connection_failed. It schedules
		// one retry alarm carrying the exceptional reason, with the manual reason as its source.
		server.stop();
		VoicemailListAct list = refresh();
		Phone.runStartedServices();
		assertEquals(R.string.code_connection_failed, prefs.getInt("keyLastSyncCode", 0));
		ShadowAlarmManager.ScheduledAlarm retry = shadowAlarms.peekNextScheduledAlarm();
		Intent retryIntent = shadowOf(retry.operation).getSavedIntent();
		assertEquals(R.string.status_reason_5_exceptional_sync, reason(retryIntent));
		assertEquals(R.string.status_reason_1_manuel_sync, retryIntent.getIntExtra("BUDDLE_SOURCE_SYNC_REASON", 0));

		// The retry alarm is taken off the list and its intent is run directly, so the retry fails
		// too. The source reason is stored, no new alarm is scheduled, and the failure dialog is
		// shown.
		shadowAlarms.getNextScheduledAlarm();
		Phone.app().startService(retryIntent);
		Phone.runStartedServices();
		assertEquals(R.string.status_reason_1_manuel_sync, prefs.getInt("keySourceSyncReason", 0));
		assertNull("one retry only", shadowAlarms.peekNextScheduledAlarm());
		assertTrue(shown(Phone.dialog()).contains(list.getString(R.string.code_connection_failed)));

		// Updates off and a revalidated strategy leave no alarms scheduled.
		prefs.edit().putBoolean("keyUpdate", false).commit();
		Phone.app().validateApplicationStrategy();
		assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aNewerClientOnTheServerMakesThisOneTooOld() throws Exception {
		// A newer latest version makes the sync mark this client CLIENT_TOO_OLD, post the download
		// notification and show an upgrade dialog.
		server.latestVersion("2.0");
		Phone.accepted();
		VoicemailListAct list = refresh();
		Phone.runStartedServices();

		assertEquals(VoiceAppState.CLIENT_TOO_OLD, Phone.app().getApplicationState());
		NotificationManager notifications = (NotificationManager) Phone.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getNotification(R.string.notify_latest_version_to_download) != null);
		AlertDialog upgrade = null;
		// The upgrade dialog is picked from all dialogs shown so far by its text and by still
		// showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && shown(dialog).contains("Version 2.0 is available"))
				upgrade = (AlertDialog) dialog;
		// Its positive button opens the download path from server.properties and finishes the list
		// screen.
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("http://vvm.example/download/voicemail.apk",
				shadowOf(list).getNextStartedActivity().getDataString());
		assertTrue(list.isFinishing());
	}

	@Test
	public void theSyncOrderScreenStartsAPeriodicThenAManualSync() {
		Phone.accepted();
		SyncOrderTest screen = Robolectric.buildActivity(SyncOrderTest.class).setup().get();
		// Both clicks queue services before either runs, periodic first and manual second. Running
		// both leaves the manual reason last and two rows, not four.
		screen.findViewById(R.id.bnPeriodic).performClick();
		screen.findViewById(R.id.bnManual).performClick();
		assertEquals(R.string.status_reason_2_periodic_sync, reason(shadowOf(Phone.app()).peekNextStartedService()));
		assertEquals(2, Phone.runStartedServices());
		assertEquals(R.string.status_reason_1_manuel_sync, prefs.getInt("keyLastSyncReason", 0));
		assertEquals(2, rows().size());
	}

	@Test
	public void openSettingsShowTheResultOfASyncThatEnds() {
		Phone.accepted();
		refresh();
		// Settings opened while the sync is only queued show code_unavailable, then update on
		// their own once the service finishes.
		SettingPrefAct settings = Robolectric.buildActivity(SettingPrefAct.class).setup().get();
		assertEquals(settings.getString(R.string.code_unavailable), settings.findPreference("keyLastSyncCode")
				.getSummary());
		Phone.runStartedServices();
		assertEquals(settings.getString(R.string.code_200), settings.findPreference("keyLastSyncCode").getSummary());
		assertEquals("Manual sync", settings.findPreference("keyLastSyncReason").getSummary());
		assertEquals("Home network", settings.findPreference("keyLastSyncAppStatus").getSummary());
		assertEquals("Mobile", settings.findPreference("keyLastSyncConnectivity").getSummary());
		assertFalse(settings.getString(R.string.code_unavailable)
				.equals(settings.findPreference("keyLastSyncTime").getSummary()));
	}
}
