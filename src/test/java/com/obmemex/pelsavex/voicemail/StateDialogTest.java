/*
 * Exercises the state dialogs VoicemailListAct shows and what their buttons do. Results are
 * checked through shared preferences, broadcasts, started services, notifications and whether the
 * screen finishes. Each test builds the list screen and finds the current dialog through
 * shownDialog, which fails unless the dialog's text contains the expected message. It then clicks
 * a button through press.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The state dialogs of the screens and what their buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class StateDialogTest {
	private static VoicemailListAct open() {
		return Robolectric.buildActivity(VoicemailListAct.class).setup().get();
	}

	private static AlertDialog shownDialog(int message) {
		AlertDialog dialog = (AlertDialog) Phone.dialog();
		assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains(Phone.app().getString(message)));
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Phone.idle();
	}

	/**
	 * With the T&C not yet accepted, the list opens on the T&C prompt. Accepting stores
	 * keyTcAccepted and broadcasts an INSTALL_SHORTCUT whose target is the list screen. It also
	 * starts a sync with the T&C reason and leaves the screen open in the home network state.
	 */
	@Test
	public void acceptingTheTcStoresItAddsTheShortcutAndSyncs() {
		Phone.home();
		VoicemailListAct list = open();
		press(shownDialog(R.string.TC_prompt_content), AlertDialog.BUTTON_POSITIVE);

		assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("keyTcAccepted", false));
		Intent shortcut = shadowOf(Phone.app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals(VoicemailListAct.class.getName(), ((Intent) shortcut.getParcelableExtra(
				Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		Intent sync = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(R.string.status_reason_6_TC_sync, sync.getIntExtra("BUDDLE_SYNC_REASON", 0));
		assertEquals(VoiceAppState.HOME_NETWORK, Phone.app().getApplicationState());
		assertFalse(list.isFinishing());
	}

	@Test
	public void decliningTheTcOrPressingOkOnASimPromptClosesAndEachSimNoticeOpensItsPrompt() {
		Phone.home();
		VoicemailListAct list = open();
		press(shownDialog(R.string.TC_prompt_content), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(list.isFinishing());

		// Stored directly, so the later openings skip the T&C prompt.
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("keyTcAccepted", true).commit();
		// Three cases matched by index: the subscriber, the prompt each opening shows, and the
		// notification id to tap. A null subscriber means the test subscriber with the SIM
		// removed. In the first case the notice and the prompt share one string.
		String[] subscribers = { "454001234567890", "460001234567890", null };
		int[] messages = { R.string.csl_sim_prompt_msg, R.string.no_pccw_sim_prompt_msg, R.string.no_sim_prompt_msg };
		int[] notices = { R.string.csl_sim_prompt_msg, R.string.notify_no_pccw_sim_msg, R.string.notify_no_sim_msg };
		NotificationManager notifications = (NotificationManager) Phone.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < subscribers.length; i++) {
			Phone.network(subscribers[i] == null ? Phone.SUBSCRIBER : subscribers[i],
					ConnectivityManager.TYPE_MOBILE, true, false);
			// SIM absence is set after the network, and the state is revalidated so the no-SIM
			// notification is posted.
			if (subscribers[i] == null) {
				TelephonyManager telephony = (TelephonyManager) Phone.app()
						.getSystemService(Context.TELEPHONY_SERVICE);
				shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
				Phone.app().validateApplicationState();
			}
			// The user taps the state's notification.
			Intent tap = shadowOf(shadowOf(notifications).getNotification(notices[i]).contentIntent).getSavedIntent();
			// The notification's pending intent reopens the list screen, which then shows that
			// state's prompt, and OK on it closes the screen.
			assertEquals(VoicemailListAct.class.getName(), tap.getComponent().getClassName());
			list = Robolectric.buildActivity(VoicemailListAct.class, tap).setup().get();
			press(shownDialog(messages[i]), AlertDialog.BUTTON_POSITIVE);
			assertTrue(list.isFinishing());
		}
	}

	@Test
	public void theNoNetworkPromptRevalidatesAndTheRoamingPromptCancels() {
		Phone.accepted();
		VoicemailListAct list = open();
		// With the mobile network passed as unavailable, the no-network prompt is shown directly.
		// Connected Wi-Fi is then made active, so OK revalidates into HOME_NETWORK.
		Phone.network(Phone.SUBSCRIBER, ConnectivityManager.TYPE_MOBILE, false, false);
		list.showDialog(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter.NONETWORK_PROMPT);
		ConnectivityManager connectivity = (ConnectivityManager) Phone.app()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
		press(shownDialog(R.string.no_network_connection_prompt), AlertDialog.BUTTON_POSITIVE);
		assertEquals(VoiceAppState.HOME_NETWORK, Phone.app().getApplicationState());

		// Cancelling the roaming prompt only dismisses it; no sync service is started.
		list.showDialog(IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter.ROAMING_PROMPT);
		AlertDialog roaming = shownDialog(R.string.roaming_prompt_msg);
		press(roaming, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(roaming.isShowing());
		assertNull(shadowOf(Phone.app()).getNextStartedService());
	}
}
