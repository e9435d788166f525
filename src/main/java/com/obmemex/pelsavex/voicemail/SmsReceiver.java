/*
 * Handles incoming SMS broadcasts. It goes on only when the sync strategy allows SMS-triggered
 * sync and the sender matches the configured voicemail sender ID. The joined message text is then
 * checked against three keyword lists from resources. A new-message keyword starts SyncService. A
 * call-back or missed-call keyword builds a zero-duration Voicemail whose number and time are
 * pulled from the text by regex, and an AsyncTask inserts it off the main thread. onReceive sets
 * the context and provider helper fields that the parsing helpers and the task read later.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailImpl;
import com.example.android.voicemail.common.core.VoicemailProviderHelper;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;

import fake.provider.VoicemailContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/******************
 * Listens for incoming SMS and triggers syncs or call records from voicemail notifications
 */
public class SmsReceiver extends BroadcastReceiver
{

	/** Provider */
	private VoicemailProviderHelper mVoicemailProviderHelper;
	/**
	 * Kept from the latest onReceive so getPhoneNumber and the insert task's onPostExecute can
	 * reach resources and the content resolver.
	 */
	private Context mContext;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("telephonyInApp", "SMS received in app ");
		mContext = context;
		mVoicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context);

		SmartVisualVoiceMailApplication app = SmartVisualVoiceMailApplication.getInstance();
		SyncStrategy strategy = app.getApplicationStrategy();
		// When the strategy disallows SMS-triggered sync, nothing is parsed or stored, including
		// call-back and missed-call records.
		if (!strategy.allowSmsTriggeredSync())
			return;

		// ---get the SMS message passed in---
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		// The searched text starts with this prefix, followed by every PDU body appended in order,
		// so a multipart SMS is matched as one string.
		String str = "New message:\n";
		if (bundle != null)
		{
			// ---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			String sender = null;
			for (int i = 0; i < msgs.length; i++)
			{
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				str += msgs[i].getDisplayMessageBody();
				// For a multipart message, only the first PDU's address is used as the sender.
				if (sender == null)
				{
					sender = msgs[i].getDisplayOriginatingAddress();
				}
			}

			// check if the SMS is sent from the configured voicemail sender
			if (sender.contains(context.getResources().getString(R.string.PARAM_SMS_SENDER_ID)))
			{
				String newVoiceMailSMS = str;
				// trigger Sync on fetching a new voice mail SMS
				String[] smsKwdArray = context.getResources().getStringArray(R.array.PARAM_SMS_NEW_MESSAGE_KEYWORD);
				for (String kwd : smsKwdArray)
				{
					// Plain substring match. The first matching keyword starts one sync and stops
					// the loop, so several matching keywords still give a single service start.
					if (newVoiceMailSMS.contains(kwd))
					{
						Intent syncServiceIntent = new Intent(context, SyncService.class);
						syncServiceIntent.putExtra("BUDDLE_SYNC_REASON",
								R.string.status_reason_3_sms_sync);
						syncServiceIntent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
						context.startService(syncServiceIntent);
						// quit loop immediately
						break;
					}
				}


				// check if a record of call back need to be written in the DB
				String[] callBackMsgKeyWordArrys = context.getResources().getStringArray(
						R.array.PARAM_SMS_CALL_BACK_KEYWORD);

				for (String callBackMsgKeyWords : callBackMsgKeyWordArrys)
				{
					if (newVoiceMailSMS.contains(callBackMsgKeyWords))
					{
						Log.v("ANNA", "sms received: call back msg");

						Voicemail voicemail = VoicemailImpl
								.createForInsertion(getCallDateInMillis(newVoiceMailSMS),
										getPhoneNumber(newVoiceMailSMS)).setDuration(0L).setSourceData(null)
								.setSourcePackage(context.getPackageName())
								.setItemType(1).build();
						// Each record gets its own task, and the same message still goes on to the
						// missed-call check, so one SMS can yield both a call-back and a
						// missed-call record.
						new InsertDatabaseAsyncTask().execute(new Voicemail[] { voicemail });
						break;
					}
				}

				// check if a record of miss call need to be written in the DB
				String[] missCallMsgKeyWordArrys = context.getResources().getStringArray(
						R.array.PARAM_SMS_MISS_CALL_KEYWORD);

				for (String missCallMsgKeyWords : missCallMsgKeyWordArrys)
				{
					if (newVoiceMailSMS.contains(missCallMsgKeyWords))
					{
						Log.v("ANNA", "sms received: miss call msg");

						Voicemail voicemail = VoicemailImpl
								.createForInsertion(getCallDateInMillis(newVoiceMailSMS),
										getPhoneNumber(newVoiceMailSMS)).setDuration(0L).setSourceData(null)
								.setSourcePackage(context.getPackageName())
								.setItemType(2).build();
						new InsertDatabaseAsyncTask().execute(new Voicemail[] { voicemail });
						return;

					}

				}

			}
		}
	}

	private String getPhoneNumber(String smsContent)
	{
		String phoneNo = "";

		// Takes the first run of three or more digits. For example, "from 91234567" yields
		// "91234567", while two-digit date parts never match.
		Pattern p = Pattern.compile("[0-9][0-9][0-9]+");
		Matcher m = p.matcher(smsContent);

		if (m.find())
		{
			phoneNo = m.group();
		}
		else
		{
			// With no such digit run, the stored number is the localized unknown-contact string.
			phoneNo = mContext.getString(R.string.unknown_contact);
		}

		return phoneNo;
	}

	private long getCallDateInMillis(String smsContent)
	{
		long time = 0;

		// regex for dates=> (01:20 PM 01/03/11)

		Pattern p = Pattern.compile("\\(([0-9][0-9]:[0-9][0-9] [apAP][mM] [0-9][0-9]\\/[0-9][0-9]\\/[0-9][0-9])\\)");
		Matcher m = p.matcher(smsContent);
		// Defaults to the current time, which is kept when no bracketed timestamp is found or
		// parsing fails.
		Date date = new Date();
		if (m.find())
		{
			// Reads the first pair after the time as day and the second as month, so "01:20 PM
			// 01/03" becomes 13:20 on the 1st of March. Locale.ENGLISH keeps AM/PM parsing
			// independent of the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a dd/MM/yy", Locale.ENGLISH);
			try
			{
				date = sdf.parse(m.group(1));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

		}


		time = date.getTime();

		return time;
	}

	/******************
	 * InsertDatabaseAsyncTask inserts a voicemail record on a background thread
	 */
	private class InsertDatabaseAsyncTask extends AsyncTask<Voicemail, Void, Void>
	{
		@Override
		protected Void doInBackground(Voicemail... params)
		{
			// Only the first Voicemail argument is inserted.
			Uri newVoicemailUri = mVoicemailProviderHelper.insert(params[0]);
			Log.v("ANNA", "Inserted new voicemail URI: " + newVoicemailUri);
			return null;
		}


		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Runs on the main thread after the insert and notifies observers of the insert URI.
			mContext.getContentResolver().notifyChange(VoicemailContract.Voicemails.CONTENT_URI_INSERT, null);
		}

	}

}
