/*
 * Robolectric tests that drive the application through the Phone test helper and shared
 * preferences, then check its VoiceAppState, sync strategy, content observers and notifications.
 * Each test writes the preferences it depends on, such as "keyTcAccepted" or the update switches,
 * before reading state. They cover the state after broadcasts, network and call-state changes,
 * which strategy each pair of update switches selects and what it allows, and how onCreate handles
 * a missing version name and a debuggable build.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obmemex.pelsavex.voicemail.strategy.PoorStrategy;
import com.obmemex.pelsavex.voicemail.strategy.PowersaveStrategy;
import com.obmemex.pelsavex.voicemail.strategy.RichStrategy;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;

import fake.provider.VoicemailContract.Voicemails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/**
	 * Phone.app() supplies the application under test; the preferences, telephony and notification
	 * services below are read from it.
	 */
	private final SmartVisualVoiceMailApplication app = Phone.app();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void theStartHandlesTheUpgradeAndFollowsThePhone() {
		// Straight after start the stored UID list is an empty JSON array, so
		// SyncService.getLastSyncMessageIdList reads it instead of falling back to the provider's
		// rows.
		assertEquals("[]", prefs.getString("keyLastSyncMsgIDList", null));
		// Without "keyTcAccepted" the state is T_C_PENDING with PoorStrategy, and nothing observes
		// the insert notification URI.
		assertEquals(VoiceAppState.T_C_PENDING, app.getApplicationState());
		assertTrue(app.getApplicationStrategy() instanceof PoorStrategy);
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Voicemails.CONTENT_URI_INSERT).isEmpty());

		// Accepting the T&C and moving to the home network registers exactly one observer each on
		// the delete and read-update notification URIs.
		prefs.edit().putBoolean("keyTcAccepted", true).commit();
		Phone.home();
		assertEquals(VoiceAppState.HOME_NETWORK, app.getApplicationState());
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Voicemails.CONTENT_URI_DELETE).size());
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Voicemails.CONTENT_URI_UPDATE_READ)
				.size());

		// With the SIM removed, a screen-on broadcast followed by Phone.idle() gives NO_SIM_CARD
		// and posts the no-SIM notification.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Phone.idle();
		assertEquals(VoiceAppState.NO_SIM_CARD, app.getApplicationState());
		assertNotNull(shadowOf(notifications).getNotification(R.string.notify_no_sim_msg));

		// With the SIM back, a Wi-Fi state broadcast returns the state to HOME_NETWORK and clears
		// the no-SIM notification.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		Phone.idle();
		assertEquals(VoiceAppState.HOME_NETWORK, app.getApplicationState());
		assertNull(shadowOf(notifications).getNotification(R.string.notify_no_sim_msg));

		// Here no broadcast or Phone.idle() follows the SIM removal; the ringing call state alone
		// is followed by NO_SIM_CARD.
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+85291234567");
		assertEquals(VoiceAppState.NO_SIM_CARD, app.getApplicationState());
	}

	/**
	 * Sets subscriber ID, network type, connection and roaming through Phone.network and returns
	 * the state the app reports right after.
	 */
	private VoiceAppState state(String subscriberId, int network, boolean connected, boolean roaming) {
		Phone.network(subscriberId, network, connected, roaming);
		return app.getApplicationState();
	}

	@Test
	public void theStateFollowsTheChecksInOrder() {
		// Each assertion changes one input from the accepted home case. Roaming on mobile gives
		// ROAMING_NETWORK while roaming on Wi-Fi stays HOME_NETWORK, no connection gives
		// NO_NETWORK, and the subscriber ID's prefix picks CSL_SIM or NO_PCCW_SIM, with a null ID
		// also giving NO_PCCW_SIM.
		int mobile = ConnectivityManager.TYPE_MOBILE;
		assertEquals(VoiceAppState.T_C_PENDING, state(Phone.SUBSCRIBER, mobile, true, false));
		prefs.edit().putBoolean("keyTcAccepted", true).commit();
		assertEquals(VoiceAppState.HOME_NETWORK, state(Phone.SUBSCRIBER, mobile, true, false));
		assertEquals(VoiceAppState.ROAMING_NETWORK, state(Phone.SUBSCRIBER, mobile, true, true));
		assertEquals(VoiceAppState.HOME_NETWORK, state(Phone.SUBSCRIBER, ConnectivityManager.TYPE_WIFI, true, true));
		assertEquals(VoiceAppState.NO_NETWORK, state(Phone.SUBSCRIBER, mobile, false, false));
		assertEquals(VoiceAppState.CSL_SIM, state("454001234567890", mobile, true, false));
		assertEquals(VoiceAppState.NO_PCCW_SIM, state("460001234567890", mobile, true, false));
		assertEquals(VoiceAppState.NO_PCCW_SIM, state(null, mobile, true, false));
		assertNotNull(shadowOf(notifications).getNotification(R.string.notify_no_pccw_sim_msg));

		// A stored latest version "2.0" gives CLIENT_TOO_OLD even for the valid subscriber, and
		// the download notification replaces the NO_PCCW_SIM one.
		prefs.edit().putString(SmartVisualVoiceMailApplication.PREF_KEY_LATEST_CLIENT_VERSION, "2.0").commit();
		assertEquals(VoiceAppState.CLIENT_TOO_OLD, state(Phone.SUBSCRIBER, mobile, true, false));
		assertNull(shadowOf(notifications).getNotification(R.string.notify_no_pccw_sim_msg));
		assertNotNull(shadowOf(notifications).getNotification(R.string.notify_latest_version_to_download));
	}

	/**
	 * Writes both switches, then validateApplicationStrategy recomputes the strategy from them
	 * before it is read.
	 */
	private SyncStrategy strategy(boolean update, boolean roamingUpdate) {
		prefs.edit().putBoolean("keyUpdate", update).putBoolean("keyRoamingUpdate", roamingUpdate).commit();
		app.validateApplicationStrategy();
		return app.getApplicationStrategy();
	}

	@Test
	public void theUpdateSwitchesPickTheStrategyAndItsRules() {
		prefs.edit().putBoolean("keyTcAccepted", true).commit();
		// Roaming on mobile: update on with roaming update off gives PoorStrategy, which allows
		// only manual sync; both on give RichStrategy; update off with roaming update on gives
		// PowersaveStrategy, which on the home network also allows only manual sync.
		Phone.network(Phone.SUBSCRIBER, ConnectivityManager.TYPE_MOBILE, true, true);

		SyncStrategy poor = strategy(true, false);
		assertTrue(poor instanceof PoorStrategy);
		assertFalse(poor.allowPeriodicOrStartupSync() || poor.allowSmsTriggeredSync() || poor.allowObservedSync()
				|| poor.allowNetworkTriggeredSync());
		assertTrue(poor.allowManualSync());

		SyncStrategy rich = strategy(true, true);
		assertTrue(rich instanceof RichStrategy);
		assertTrue(rich.allowPeriodicOrStartupSync() && rich.allowSmsTriggeredSync());

		SyncStrategy powersave = strategy(false, true);
		assertTrue(powersave instanceof PowersaveStrategy);
		Phone.home();
		assertFalse(powersave.allowPeriodicOrStartupSync() || powersave.allowSmsTriggeredSync()
				|| powersave.allowObservedSync() || powersave.allowNetworkTriggeredSync());
		assertTrue(powersave.allowManualSync());
		// Even with the powersave strategy on the home network, nothing observes the insert
		// notification URI.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Voicemails.CONTENT_URI_INSERT).isEmpty());
	}

	@Test
	public void aManifestWithoutAVersionNameStartsAsTheEmptyName() {
		// Clearing the package's version name before running onCreate again shows a null name
		// becomes "".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
		app.onCreate();
		assertEquals("", app.getAppVersionName());
	}

	@Test
	public void aDebugBuildRegistersTheCrashReporter() {
		// The previous default handler is restored in the finally and the StrictMode thread and VM
		// policies are reset to LAX, so the process-wide state set during the debuggable onCreate
		// does not carry into other tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |=
				ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			app.onCreate();
			assertTrue(SmartVisualVoiceMailApplication.isDebugBuild());
			assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
					.startsWith("com.nullwire.trace.ExceptionHandler"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		}
	}
}
