/*
 * Runs each sync request as an IntentService job. onHandleIntent checks the reason against the
 * app's sync strategy and, when asked, the network state. synchronize then gets the subscriber's
 * status and IMAP password from the proxy over HTTP, and syncInbox reconciles the IMAP INBOX with
 * the local provider. The server UIDs saved at the last sync, kept as a JSON array in preferences,
 * tell a locally deleted voicemail from a new one. An exception records a connection failure and
 * schedules one retry a minute later. The outcome is saved to preferences and broadcast.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailImpl;
import com.example.android.voicemail.common.core.VoicemailProviderHelper;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.google.inject.Inject;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import fake.provider.VoicemailContract;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectResource;
import roboguice.service.RoboIntentService;

/**
 * Synchronizes the voicemails with the server, one request at a time: asks the server over HTTP
 * whether the subscriber may use the service, then over IMAP deletes on the server what was
 * deleted here, marks as seen what was read here and inserts the new messages.
 */
public class SyncService extends RoboIntentService {
	private static final Logger logger = Logger.getLogger(SyncService.class);

	public static final String ACTION_SYNCHRONIZED = "com.obmemex.pelsavex.voicemail.ACTION_SYNCHRONIZED";
	public static final String ACTION_VERIFICATION_FAILED = "com.obmemex.pelsavex.voicemail.ACTION_VERIFICATION_FAILED";
	/**
	 * Preference key of the JSON array of server UIDs that were in the INBOX after the last
	 * completed syncInbox.
	 */
	private static final String KEY_LAST_SYNC_MSG_ID_LIST = "keyLastSyncMsgIDList";
	/**
	 * Used in milliseconds for the HTTP connect and read timeouts and for the IMAP connection and
	 * I/O timeouts.
	 */
	private static final int TIMEOUT_MILLIS = 20000;
	private static final long RETRY_DELAY_MILLIS = 60 * 1000;

	@Inject private SharedPreferences mSharedPreferences;
	@Inject private AlarmManager mAlarmManager;

	/**
	 * The outcome of every allowed sync that passes verification is written under these
	 * resource-named keys at the end of onHandleIntent.
	 */
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_TIME) private String PREF_KEY_LAST_SYNC_TIME;
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_CODE) private String PREF_KEY_LAST_SYNC_CODE;
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_REASON) private String PREF_KEY_LAST_SYNC_REASON;
	@InjectResource(R.string.PREF_KEY_SOURCE_SYNC_REASON) private String PREF_KEY_SOURCE_SYNC_REASON;
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_APP_STATUS) private String PREF_KEY_LAST_SYNC_APP_STATUS;
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_CONNECTIVITY) private String PREF_KEY_LAST_SYNC_CONNECTIVITY;

	public SyncService() {
		super("SyncService");
	}

	/**
	 * The server message IDs stored by the last sync; where none were ever stored, the source data
	 * of the rows the helper holds.
	 */
	public static Vector<String> getLastSyncMessageIdList(SharedPreferences sharedPreferences,
			VoicemailProviderHelper voicemailProviderHelper) {
		Vector<String> ids = new Vector<String>();
		// A missing key, as on a first run, falls back to the source data of existing rows, so
		// those count as synced before; an unreadable value is logged and gives an empty list, so
		// no server message gets deleted.
		String stored = sharedPreferences.getString(KEY_LAST_SYNC_MSG_ID_LIST, null);
		if (stored == null) {
			for (Voicemail voicemail : voicemailProviderHelper.getAllVoicemails())
				if (voicemail.hasSourceData())
					ids.add(voicemail.getSourceData());
		} else {
			try {
				JSONArray array = new JSONArray(stored);
				for (int i = 0; i < array.length(); i++)
					ids.add(array.getString(i));
			} catch (JSONException e) {
				logger.w("Unreadable " + KEY_LAST_SYNC_MSG_ID_LIST + ": " + stored, e);
			}
		}
		return ids;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SmartVisualVoiceMailApplication app = (SmartVisualVoiceMailApplication) getApplication();
		// Reasons are R.string ids, which the switch in isAllowed and the stored preferences use;
		// a missing extra counts as a manual sync.
		int reason = intent.getIntExtra("BUDDLE_SYNC_REASON", R.string.status_reason_1_manuel_sync);
		// A retry carries the reason of the sync that failed.
		int sourceReason = intent.getIntExtra("BUDDLE_SOURCE_SYNC_REASON", reason);
		boolean requireVerification = intent.getBooleanExtra("BUDDLE_REQUIRE_VERIFICATION", false);

		app.validateApplicationState();
		// The strategy is asked about the source reason, so a retry is allowed or refused by the
		// rule of the sync that first failed, not by the exceptional reason it carries.
		if (!isAllowed(app.getApplicationStrategy(), sourceReason)) {
			logger.v("sync not allowed: " + getString(reason));
			return;
		}

		if (requireVerification) {
			VoiceAppState state = app.getApplicationState();
			// -1 means no prompt. No network always blocks, while roaming blocks only manual and
			// status_reason_6_TC_sync requests.
			int prompt = -1;
			if (state == VoiceAppState.NO_NETWORK)
				prompt = IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter.NONETWORK_PROMPT;
			else if (state == VoiceAppState.ROAMING_NETWORK && (reason == R.string.status_reason_1_manuel_sync
					|| reason == R.string.status_reason_6_TC_sync))
				prompt = IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter.ROAMING_PROMPT;
			if (prompt != -1) {
				// A failed verification broadcasts the prompt code and returns before anything is
				// recorded, so the last-sync preferences keep the previous result and no retry is
				// scheduled.
				sendBroadcast(new Intent(ACTION_VERIFICATION_FAILED).putExtra("BUDDLE_VERIFICATION_FAILURE_REASON",
						prompt), Manifest.permission.SYNC_RESULT);
				return;
			}
		}

		int code;
		try {
			// Outcomes such as HTTP 402 or another server error come back as codes, not
			// exceptions, and are not retried.
			code = synchronize(app);
		} catch (Exception e) {
			logger.w("sync failed", e);
			code = R.string.code_connection_failed;
			// A retry that fails again schedules no further retry, so each failing request gets at
			// most one.
			if (reason != R.string.status_reason_5_exceptional_sync)
				scheduleRetry(sourceReason, requireVerification);
		}

		// -1 records that no network was active when the sync ended.
		NetworkInfo network = ((ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		mSharedPreferences.edit().putLong(PREF_KEY_LAST_SYNC_TIME, System.currentTimeMillis())
				.putInt(PREF_KEY_LAST_SYNC_CODE, code).putInt(PREF_KEY_LAST_SYNC_REASON, reason)
				.putInt(PREF_KEY_SOURCE_SYNC_REASON, sourceReason)
				.putInt(PREF_KEY_LAST_SYNC_APP_STATUS, app.getApplicationState().ordinal())
				.putInt(PREF_KEY_LAST_SYNC_CONNECTIVITY, network == null ? -1 : network.getType()).commit();
		// Sent after commit, which writes synchronously, so receivers read the new values.
		sendBroadcast(new Intent(ACTION_SYNCHRONIZED), Manifest.permission.SYNC_RESULT);
	}

	/**
	 * Maps each reason to the strategy rule that governs it; any other reason,
	 * status_reason_5_exceptional_sync included, is refused, which is why retries carry their
	 * source reason.
	 */
	private static boolean isAllowed(SyncStrategy strategy, int reason) {
		switch (reason) {
			case R.string.status_reason_1_manuel_sync:
			case R.string.status_reason_6_TC_sync:
				return strategy.allowManualSync();
			case R.string.status_reason_0_startup_sync:
			case R.string.status_reason_2_periodic_sync:
				return strategy.allowPeriodicOrStartupSync();
			case R.string.status_reason_3_sms_sync:
				return strategy.allowSmsTriggeredSync();
			case R.string.status_reason_4_observer_sync:
			case R.string.status_reason_7_seen_sync:
				return strategy.allowObservedSync();
			case R.string.status_reason_8_network_trigger_sync:
				return strategy.allowNetworkTriggeredSync();
			default:
				return false;
		}
	}

	/**
	 * @return the R.string code of the server's answer
	 */
	private int synchronize(SmartVisualVoiceMailApplication app) throws Exception {
		String ip = app.getProxyConfig().getProxyIp();
		String subscriberId = ((TelephonyManager) app.getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
		// The subscriber ID is URL-encoded into the query; a null ID makes URLEncoder.encode throw
		// NullPointerException, which ends as a connection failure with a retry.
		HttpURLConnection connection = (HttpURLConnection) new URL("http", ip, app.getProxyConfig().getHttpPort(),
				"/vvm/subscriber?id=" + URLEncoder.encode(subscriberId, "UTF-8")).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// 402 is reported apart from other non-200 answers; both return before any IMAP work.
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
			return R.string.code_402;
		if (status != HttpURLConnection.HTTP_OK)
			return R.string.code_server_error;
		Properties answer = new Properties();
		// The body is parsed as a Java properties file: latest_version and download_path are
		// stored for the app, and password is the IMAP login.
		answer.load(connection.getInputStream());
		mSharedPreferences.edit()
				.putString(SmartVisualVoiceMailApplication.PREF_KEY_LATEST_CLIENT_VERSION,
						answer.getProperty("latest_version"))
				.putString(SmartVisualVoiceMailApplication.PREF_KEY_LATEST_CLIENT_DOWNLOAD_PATH,
						answer.getProperty("download_path")).commit();
		// Runs again after the latest version is stored, since the state depends on that
		// preference, as the CLIENT_TOO_OLD case in the tests shows.
		app.validateApplicationState();

		Properties props = new Properties();
		// mail.imap.peek keeps the content fetch from setting \Seen, so only voicemails read here
		// get marked seen on the server.
		props.put("mail.imap.peek", "true");
		props.put("mail.imap.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
		props.put("mail.imap.timeout", String.valueOf(TIMEOUT_MILLIS));
		Store store = Session.getInstance(props).getStore("imap");
		// Logs in to the same proxy host, with the subscriber ID as user and the password from the
		// HTTP answer.
		store.connect(ip, app.getProxyConfig().getImapPort(), subscriberId, answer.getProperty("password"));
		try {
			syncInbox(store.getFolder("INBOX"));
		} finally {
			// The finally closes the store even when syncInbox throws.
			store.close();
		}
		return R.string.code_200;
	}

	private void syncInbox(Folder folder) throws Exception {
		// READ_WRITE is needed to set flags and expunge; the cast below relies on the IMAP folder
		// implementing UIDFolder.
		folder.open(Folder.READ_WRITE);
		UIDFolder uidFolder = (UIDFolder) folder;
		VoicemailProviderHelper helper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(this);
		List<Voicemail> local = helper.getAllVoicemails();
		Set<String> localIds = new HashSet<String>();
		// Rows without source data were never synced and are skipped. The rest build the set of
		// UIDs still held here, and read ones set \Seen on the server when it is not set yet.
		for (Voicemail voicemail : local) {
			if (!voicemail.hasSourceData())
				continue;
			localIds.add(voicemail.getSourceData());
			if (voicemail.isRead()) {
				// Source data holds the IMAP UID as a decimal string; getMessageByUID returns null
				// for a message no longer on the server.
				Message message = uidFolder.getMessageByUID(Long.parseLong(voicemail.getSourceData()));
				if (message != null && !message.isSet(Flags.Flag.SEEN))
					message.setFlag(Flags.Flag.SEEN, true);
			}
		}
		// Synced before and gone here: deleted by the user.
		for (String id : getLastSyncMessageIdList(mSharedPreferences, helper)) {
			if (localIds.contains(id))
				continue;
			Message message = uidFolder.getMessageByUID(Long.parseLong(id));
			if (message != null)
				message.setFlag(Flags.Flag.DELETED, true);
		}
		// The expunge runs before listing the messages, so flagged ones are not taken as new and
		// reinserted.
		folder.expunge();

		JSONArray synced = new JSONArray();
		int inserted = 0;
		// Every UID on the server joins the new list, inserted or not, so it is the reference for
		// the next sync; UIDs already held locally are not inserted again.
		for (Message message : folder.getMessages()) {
			String id = String.valueOf(uidFolder.getUID(message));
			if (!localIds.contains(id)) {
				insertVoicemail(helper, message, id);
				inserted++;
			}
			synced.put(id);
		}
		// false: the deletions were already expunged above.
		folder.close(false);
		// The list is saved only after every insert succeeded; a failure before this keeps the old
		// list, and messages already inserted are recognized next time by their source data.
		mSharedPreferences.edit().putString(KEY_LAST_SYNC_MSG_ID_LIST, synced.toString()).commit();
		logger.v("inserted " + inserted + " of " + synced.length());
		if (inserted > 0)
			getContentResolver().notifyChange(VoicemailContract.Voicemails.CONTENT_URI_INSERT, null);
	}

	private void insertVoicemail(VoicemailProviderHelper helper, Message message, String id) throws Exception {
		// The sender is the caller's number, possibly within angle brackets or with a domain.
		String number = message.getHeader("From")[0].replaceAll("^.*<", "").replaceAll("[@>].*$", "").trim();
		// Falls back to the received date when the message has no sent date.
		Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
		Voicemail voicemail = VoicemailImpl.createForInsertion(date.getTime(), number).setSourceData(id)
				.setSourcePackage(getPackageName()).setItemType(0).build();
		Part audio = message;
		if (message.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) message.getContent();
			// Walking from the last part back and overwriting on each match leaves the first audio
			// or attachment part; with no match, the whole message is streamed.
			for (int i = multipart.getCount() - 1; i >= 0; i--)
				if (multipart.getBodyPart(i).isMimeType("audio/*") || Part.ATTACHMENT.equalsIgnoreCase(multipart
						.getBodyPart(i).getDisposition()))
					audio = multipart.getBodyPart(i);
		}
		InputStream in = audio.getInputStream();
		// The insert yields the row URI, whose openFile creates the audio file that the body is
		// copied into.
		OutputStream out = getContentResolver().openOutputStream(helper.insert(voicemail));
		try {
			in.transferTo(out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The retry always carries the exceptional reason, so onHandleIntent schedules nothing further
	 * for it, while the source reason and the verification flag are kept.
	 */
	private void scheduleRetry(int sourceReason, boolean requireVerification) {
		Intent retry = new Intent(this, SyncService.class)
				.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_5_exceptional_sync)
				.putExtra("BUDDLE_SOURCE_SYNC_REASON", sourceReason)
				.putExtra("BUDDLE_REQUIRE_VERIFICATION", requireVerification);
		// The request code and FLAG_UPDATE_CURRENT make all retries share one PendingIntent, so a
		// newer retry replaces an older one's extras; ELAPSED_REALTIME_WAKEUP fires a minute later
		// even if the device sleeps.
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_DELAY_MILLIS,
				PendingIntent.getService(this, R.string.status_reason_5_exceptional_sync, retry,
						PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
