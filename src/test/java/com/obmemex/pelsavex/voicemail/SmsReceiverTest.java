/*
 * Feeds hand-built SMS PDUs to the app's SMS_RECEIVED receiver and checks the outcome. A
 * new-voicemail text from the voicemail sender starts SyncService with the SMS reason, and
 * call-back and missed-call texts become voicemail provider rows. Other senders, or a strategy
 * with updates off, change nothing. setUp runs AsyncTask work inline, so the effects are visible
 * as soon as receive returns.
 */
package com.obmemex.pelsavex.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	@Before
	public void setUp() {
		// Runnable::run executes each AsyncTask on the calling thread instead of on a background
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Phone.accepted();
	}

	/** A GSM SMS-DELIVER PDU in the 7-bit alphabet, as the radio hands it on. */
	private static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no SMSC
		out.write(0x04); // SMS-DELIVER
		out.write(sender.length());
		out.write(0x81);
		// Digits go in as semi-octets, and an odd count is padded with F to fill the last byte.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		out.write(0); // protocol
		out.write(0); // 7-bit alphabet
		out.writeBytes(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }); // time stamp
		out.write(text.length());
		// For 7-bit packing, each character is placed above the bits already held, and full bytes
		// are taken off the bottom. With two characters, the first leaves 7 bits held and writes
		// nothing. The second raises the total to 14, writes one byte and keeps 6.
		int bits = 0, buffer = 0;
		for (char c : text.toCharArray()) {
			buffer |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(buffer & 0xFF);
				buffer >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits of the final character go out as a last partial byte.
		if (bits > 0)
			out.write(buffer);
		return out.toByteArray();
	}

	private static void receive(String sender, String text) {
		Phone.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(sender, text) }));
		Phone.idle();
	}

	private static List<Voicemail> rows() {
		return VoicemailProviderHelpers.createPackageScopedVoicemailProvider(Phone.app()).getAllVoicemails();
	}

	@Test
	public void aNewMessageSmsFromTheVoicemailSenderStartsAnSmsSync() {
		receive("85210000", "You have 1 new voicemail.");
		Intent sync = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(R.string.status_reason_3_sms_sync, sync.getIntExtra("BUDDLE_SYNC_REASON", 0));
		assertTrue(rows().isEmpty());
	}

	/**
	 * A call-back text becomes item type 1 and a missed call type 2, each timed from the bracketed
	 * time read as hh:mm a dd/MM/yy. A missed call with no number gets the unknown_contact string
	 * as its number, and none of these texts starts a sync.
	 */
	@Test
	public void callBackAndMissedCallSmsInsertTheirRecords() throws Exception {
		receive("85210000", "91234567 asked you to call back (01:20 PM 01/03/11)");
		receive("85210000", "You had a missed call from 61234567 (11:05 AM 02/03/11)");
		receive("85210000", "You had a missed call (11:05 AM 02/03/11)");
		List<Voicemail> rows = rows();
		SimpleDateFormat format = new SimpleDateFormat("hh:mm a dd/MM/yy", Locale.ENGLISH);
		assertEquals(3, rows.size());
		assertEquals("91234567", rows.get(0).getNumber());
		assertEquals(1, rows.get(0).getItemType());
		assertEquals(format.parse("01:20 PM 01/03/11").getTime(), rows.get(0).getTimestampMillis());
		assertEquals("61234567", rows.get(1).getNumber());
		assertEquals(2, rows.get(1).getItemType());
		assertEquals(Phone.app().getString(R.string.unknown_contact), rows.get(2).getNumber());
		assertNull("no sync for a call record", shadowOf(Phone.app()).getNextStartedService());
	}

	@Test
	public void otherSendersAndAForbiddingStrategyAreIgnored() {
		// Another sender is ignored even with a matching text. Then keyUpdate off and a
		// revalidated strategy make the known sender ignored too.
		receive("85299999", "You have 1 new voicemail. Missed call from 61234567");
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("keyUpdate", false).commit();
		Phone.app().validateApplicationStrategy();
		receive("85210000", "You have 1 new voicemail. Missed call from 61234567");
		assertNull(shadowOf(Phone.app()).getNextStartedService());
		assertTrue(rows().isEmpty());
	}
}
