/*
 * Drives the settings screen under Robolectric. Stored last-sync values and installed SMS
 * receivers show up as preference summaries, preference clicks start calls, dialogs and offline
 * pages, and the update switches pick the app's strategy. Each test opens SettingPrefAct through
 * open(), clicks through Screens.click, and reads results from shared preferences, started intents
 * or shown dialogs. setUp runs Screens.ready first, so the T&C is passed and the contacts provider
 * exists.
 */
package com.obmemex.pelsavex.voicemail;

import static com.obmemex.pelsavex.voicemail.Screens.at;
import static com.obmemex.pelsavex.voicemail.Screens.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

/** Settings and the offline pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * The default shared preferences the screen reads and writes; tests seed them before open()
	 * and check them after clicks.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Screens.ready();
		prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	@Test
	public void showsLastSyncAndSmsAppsAndStartsTheSetupCallAndAbout() {
		// Seeded before open() so the summaries are filled from these values; the expected text in
		// the assertion below is what they render to.
		prefs.edit().putLong("keyLastSyncTime", at(2025, 12, 18, 8, 15)).putInt("keyLastSyncCode", R.string.code_200)
				.putInt("keyLastSyncReason", R.string.status_reason_1_manuel_sync).putInt("keyLastSyncAppStatus", 1)
				.putInt("keyLastSyncConnectivity", 1).commit();
		// A second package with a receiver for SMS_RECEIVED, so the interrupt-SMS summary lists it
		// as label / package.
		ComponentName other = new ComponentName("com.example.sms", "com.example.sms.Receiver");
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = other.getPackageName();
		otherApp.applicationInfo = new ApplicationInfo();
		otherApp.applicationInfo.packageName = other.getPackageName();
		otherApp.applicationInfo.nonLocalizedLabel = "Other SMS";
		ShadowPackageManager packages = shadowOf(Phone.app().getPackageManager());
		packages.installPackage(otherApp);
		packages.addReceiverIfNotPresent(other);
		packages.addIntentFilterForReceiver(other, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		SettingPrefAct settings = open();
		// The summaries are joined with | in key order, and the SMS app entry ends with a newline.
		assertEquals("2025/12/18 08:15:00|Voicemails are up to date|Manual sync|Home network|Wi-Fi|Other SMS / com.example.sms\n",
				summaries(settings, "keyLastSyncTime", "keyLastSyncCode", "keyLastSyncReason", "keyLastSyncAppStatus",
						"keyLastSyncConnectivity", "keyAppInterruptSmsReceive"));

		click(settings, "keyVoicemailSetup");
		Intent call = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The setup preference starts ACTION_CALL straight to this number, not a dial screen.
		assertEquals("tel:+85200000000", call.getDataString());
		click(settings, "keyAbout");
		assertEquals("Visual Voicemail version 1.0", shadowOf((AlertDialog) Phone.dialog()).getMessage());
	}

	/**
	 * The default is PoorStrategy, and turning roaming update on gives RichStrategy. Turning
	 * update off gives PowersaveStrategy and also clears the roaming switch, both on screen and in
	 * storage. So turning update back on returns PoorStrategy, not RichStrategy.
	 */
	@Test
	public void updateSwitchesRepickTheStrategyAndUpdateOffTurnsRoamingOff() {
		SettingPrefAct settings = open();
		assertEquals("PoorStrategy", strategy());
		click(settings, "keyRoamingUpdate");
		assertEquals("RichStrategy", strategy());
		click(settings, "keyUpdate");
		assertEquals("PowersaveStrategy", strategy());
		assertFalse(((SwitchPreference) settings.findPreference("keyRoamingUpdate")).isChecked());
		assertFalse(prefs.getBoolean("keyRoamingUpdate", true));
		click(settings, "keyUpdate");
		assertEquals("PoorStrategy", strategy());
	}

	@Test
	public void earpieceChoiceIsStoredAndThePlayerFollowsIt() throws Exception {
		click(open(), "keyIfEarpieceMode");
		AlertDialog chooser = (AlertDialog) Phone.dialog();
		assertEquals("[Earpiece, Speaker]", Arrays.toString(shadowOf(chooser).getItems()));
		// Earpiece, item 0, is checked when nothing is stored; picking item 1 stores
		// keyEarpieceModeEnabled as false.
		assertEquals(0, chooser.getListView().getCheckedItemPosition());
		shadowOf(chooser).clickOnItem(1);
		assertFalse(prefs.getBoolean("keyEarpieceModeEnabled", true));

		// An item of type 0 with audio shows the detail player reading the stored choice. Its
		// buttons read play earpiece, and once playing the audio mode stays MODE_NORMAL.
		VoicemailDetailAct detail = Screens.detail(Screens.insert(at(2025, 12, 18, 8, 15), Screens.CONTACT_NUMBER, 0, DetailScreenTest.AUDIO));
		assertEquals("play earpiece", DetailScreenTest.buttons(detail.mVoicemailPlayer));
		DetailScreenTest.press(detail.mVoicemailPlayer, R.id.playButton);
		assertTrue(detail.mVoicemailPlayer.mMediaPlayer.isPlaying());
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) detail.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}

	@Test
	public void userGuideFaqAndTcOpenTheirPageFromTheAssets() throws Exception {
		SettingPrefAct settings = open();
		String[][] pages = { { "keyUserGuide", "userguide.html" }, { "keyFAQ", "faq.html" }, { "keyTC", "tc.html" } };
		for (String[] page : pages) {
			click(settings, page[0]);
			Intent intent = shadowOf(settings).getNextStartedActivity();
			assertEquals(OfflineWebViewAct.class.getName(), intent.getComponent().getClassName());
			OfflineWebViewAct offline = Robolectric.buildActivity(OfflineWebViewAct.class, intent).setup().get();
			// The page's WebView is the first child of the content view.
			WebView web = (WebView) ((ViewGroup) offline.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("file:///android_asset/" + page[1], shadowOf(web).getLastLoadedUrl());
			// Opening the asset throws if the file is absent, so this proves each page ships with
			// the app.
			offline.getAssets().open(page[1]).close();
		}
	}

	static SettingPrefAct open() {
		SettingPrefAct settings = Robolectric.buildActivity(SettingPrefAct.class).setup().get();
		Phone.idle();
		return settings;
	}

	static String strategy() {
		return Phone.app().getApplicationStrategy().getClass().getSimpleName();
	}

	@SuppressWarnings("deprecation")
	static String summaries(SettingPrefAct settings, String... keys) {
		StringBuilder out = new StringBuilder();
		// The separator goes before every key but the first; a null summary is appended as the
		// text null.
		for (String key : keys)
			out.append(out.length() > 0 ? "|" : "").append(settings.findPreference(key).getSummary());
		return out.toString();
	}
}
