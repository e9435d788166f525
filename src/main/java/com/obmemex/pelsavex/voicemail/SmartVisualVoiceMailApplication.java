/*
 * Keeps the voicemail app's application-wide state and wiring. From settings, the installed
 * version, the SIM's IMSI prefix and connectivity it works out a VoiceAppState, and from the
 * update settings it picks a SyncStrategy. Those two results turn on or off the status
 * notifications, the content observers on the voicemail provider, and a repeating alarm. The
 * observers share mVoicemailProviderHelper, mSharedPreferences and the static foreground counter.
 * They start SyncService when a synced message disappears or a message is read, and post a
 * new-message notification when nothing is in the foreground.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelper;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.google.inject.Inject;
import com.nullwire.trace.ExceptionHandler;
import com.obmemex.pelsavex.voicemail.proxyconfig.PccwProductionConfig;
import com.obmemex.pelsavex.voicemail.proxyconfig.ProxyConfig;
import com.obmemex.pelsavex.voicemail.strategy.PoorStrategy;
import com.obmemex.pelsavex.voicemail.strategy.PowersaveStrategy;
import com.obmemex.pelsavex.voicemail.strategy.RichStrategy;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;
import com.pelsavex.robo2.StatefulApplication;

import fake.provider.VoicemailContract;

import java.util.List;
import java.util.Vector;

import roboguice.inject.InjectResource;

/**
 * Main application 
 * 
 */
public class SmartVisualVoiceMailApplication extends StatefulApplication<SyncStrategy, VoiceAppState> {

	private final static Logger logger = Logger.getLogger( SmartVisualVoiceMailApplication.class );
	@InjectResource( R.string.PREF_KEY_TC_ACCEPTED )
	private String PREF_KEY_TC_ACCEPTED;
	@InjectResource( R.string.PREF_KEY_ROAMING_UPDATE )
	private String PREF_KEY_ROAMING_UPDATE;
	@InjectResource( R.string.PREF_KEY_UPDATE )
	private String PREF_KEY_UPDATE;
	public static final String PREF_KEY_LATEST_CLIENT_VERSION = "PREF_KEY_LATEST_CLIENT_VERSION";
	public static final String PREF_KEY_LATEST_CLIENT_DOWNLOAD_PATH = "PREF_KEY_LATEST_CLIENT_DOWNLOAD_PATH";
	@InjectResource( R.string.PARAM_SMS_SENDER_ID )
	private String PARAM_SMS_SENDER_ID;
	@Inject
	private AlarmManager mAlarmManager;
	@Inject
	private NotificationManager mNotificationManager;
	/**
	 * Period of the repeating sync alarm in hours; onValidateApplicationBehavior turns it into
	 * milliseconds.
	 */
	@InjectResource( R.raw.PARAM_PERIOD_SYNC_TIMEOUT_HOUR )
	private int PARAM_PERIOD_SYNC_TIMEOUT_HOUR;


	/**
	 * Created in onPreValidateApplicationBehavior; all three observers read the provider through
	 * it, so they depend on that step having run.
	 */
	private VoicemailProviderHelper mVoicemailProviderHelper;
	private Context mContext;
	/**
	 * Filled by onValidateApplicationState and later read by onValidateApplicationBehavior for the
	 * upgrade notification's text and download link.
	 */
	private String latestVersionName = null, latestVersionDownloadPath = null;

	/**
	 * Goes up on each resume and down on each pause, so zero means no activity of this app is
	 * resumed; only then does the insert observer post a notification.
	 */
	private static int foregroundActivityCount = 0; // user not in any foreground activity on default


	/**
	 * Gets notified when voicemails are deleted; starts a sync if a previously synced message is gone.
	 *
	 */
	private ContentObserver mDeleteVoicemailObserver = new ContentObserver( new Handler() )
	{
		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
			logger.v( "Database change, determine if operation is required" );
			logger.v( "1. Compare database with preference-cached list of messageID" );
			// Reads the provider's current contents so they can be compared with the IDs recorded
			// at the last sync.
			List< com.example.android.voicemail.common.core.Voicemail > allVM = mVoicemailProviderHelper.getAllVoicemails
						();

			// 1. Compare database with preference-cached list of messageID
			Vector< String > prefVectorLast = SyncService.getLastSyncMessageIdList( mSharedPreferences, mVoicemailProviderHelper );
			// Crosses off each cached ID still found as source data. With a cached list [a, b, c]
			// and the provider holding a and c, only b is left, so one message counts as deleted.
			for( com.example.android.voicemail.common.core.Voicemail vm : allVM ) {
				if( vm.hasSourceData() ) {
					prefVectorLast.remove( vm.getSourceData() );
				}
			}

			// 2. If no deleted mail, then exits
			if( prefVectorLast.size() > 0 ) {
				// 3. If has deleted mail, then start SyncService
				logger.v( "3. If has deleted mail, then start SyncService" );
				// Any leftover ID means a synced message is gone locally, so a sync is started
				// with a flag asking it to verify.
				Intent observerIntent = new Intent( SmartVisualVoiceMailApplication.this, SyncService.class );
				observerIntent.putExtra( "BUDDLE_SYNC_REASON", R.string.status_reason_4_observer_sync );
				observerIntent.putExtra( "BUDDLE_REQUIRE_VERIFICATION", true );
				startService( observerIntent );
			} else {
				logger.v( "2. If no deleted mail, then exits" );
			}

		}
	};



	/**
	 * Gets notified when a voicemail is inserted; shows a notification while no activity is in the foreground.
	 *
	 */
	private ContentObserver mInsertVoicemailObserver = new ContentObserver( new Handler() )
	{
		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
			logger.v( "New voicemail is inserted to the database" );
			com.example.android.voicemail.common.core.Voicemail latestRecord =
						mVoicemailProviderHelper.getTheLatestRecord();
			// A missing latest record is treated as type 0. The type picks the icon, the string
			// array entries and the unread filter below.
			int latestItemType = latestRecord != null ? latestRecord.getItemType() : 0;

			if (latestRecord != null) {
				logger.v("latestRecord - getTimestampMillis: " + latestRecord.getTimestampMillis());
				logger.v("latestRecord - getDayFromNowOn: " + latestRecord.getDayFromNowOn(SmartVisualVoiceMailApplication.this));
				logger.v("latestRecord - getNumber: " + latestRecord.getNumber());
				logger.v("latestRecord - getItemType: " + latestRecord.getItemType());
				logger.v("latestRecord - vm records count: " + mVoicemailProviderHelper.getAllUnreadRecordsByItemType(0).size());
				logger.v("latestRecord - callback records count: " + mVoicemailProviderHelper.getAllUnreadRecordsByItemType(1).size());
				logger.v("latestRecord - misscall records count: " + mVoicemailProviderHelper.getAllUnreadRecordsByItemType(2).size());
			} else {
				logger.v("latestRecord: null");
			}

			// Notification 1 is cleared on every insert, so an old new-message alert goes away
			// even when no new one is posted because an activity is showing.
			mNotificationManager.cancel( 1 );

			// The notification is only built while no activity is resumed, because the user is
			// already looking at the app otherwise.
			if( foregroundActivityCount == 0 ) {

				List< com.example.android.voicemail.common.core.Voicemail > unreadVoicemailList =
						mVoicemailProviderHelper.getAllUnreadRecordsByItemType( latestItemType );
				// Counts only unread records of the latest record's type, so the count and wording
				// match the item that just arrived.
				int unreadMsgCount = unreadVoicemailList.size();
				logger.v( "!!!!!!!!!!unread msg count by filter: " + unreadMsgCount );
				if( unreadMsgCount > 0 ) {

					int notificationDrawable = R.drawable.stat_notify_voicemail;
					// Type 0 and any other value keep the voicemail icon; types 1 and 2 switch to
					// the callback and missed-call icons.
					switch( latestItemType ) {
						case 0:
							notificationDrawable = R.drawable.stat_notify_voicemail;
							break;
						case 1:
							notificationDrawable = R.drawable.callback;
							break;
						case 2:
							notificationDrawable = R.drawable.misscall;
							break;
					}

					// The first unread record supplies the name for the ticker. If it has no
					// contact name, its number is shown instead.
					String contactName = unreadVoicemailList.get( 0 ).getContactName( SmartVisualVoiceMailApplication
								.this );

					NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder( SmartVisualVoiceMailApplication.this )
											.setSmallIcon( notificationDrawable )
											.setTicker( String.format( SmartVisualVoiceMailApplication
													.this.mContext.getResources().getStringArray( R.array
																.voicemail_notification_ticker )[latestItemType],
													contactName != null ? contactName : unreadVoicemailList.get( 0 )
																.getNumber() ) )
											.setContentTitle( SmartVisualVoiceMailApplication.this.mContext
														.getResources().getString( R.string
																.voicemail_notification_title ) )
											.setAutoCancel( true );



					// With exactly one unread item, the text names that item and tapping opens its
					// own URI with AUTO_PLAY set. With, for example, 3 items, the plural text is
					// formatted with the count 3 and tapping opens the plain list.
					if( unreadMsgCount == 1 ) {
						mBuilder.setContentText( String.format( SmartVisualVoiceMailApplication.this.mContext
																.getResources().getStringArray( R.array
																					.voicemail_notification_message_single )[latestItemType],
										contactName == null ? unreadVoicemailList.get( 0 ).getNumber() : contactName ) );

						Intent notificationIntent = new Intent( Intent.ACTION_VIEW,
								unreadVoicemailList.get( 0 ).getUri(), SmartVisualVoiceMailApplication.this,
								VoicemailListAct.class );
						notificationIntent.putExtra( "AUTO_PLAY", true );
						PendingIntent contentIntent = PendingIntent.getActivity( SmartVisualVoiceMailApplication.this
								, 0, notificationIntent, 0 );

						mBuilder.setContentIntent( contentIntent );
					} else {
						mBuilder.setContentText( String.format( SmartVisualVoiceMailApplication.this.mContext
							.getResources().getStringArray( R.array.voicemail_notification_message_pural )
										[latestItemType], unreadMsgCount ) );
						Intent notificationIntent = new Intent( SmartVisualVoiceMailApplication.this, VoicemailListAct
									.class );
						PendingIntent contentIntent = PendingIntent.getActivity( SmartVisualVoiceMailApplication.this
								, 0, notificationIntent, 0 );
						mBuilder.setContentIntent( contentIntent );
					}

					// Stores the type behind the current notification in preferences under
					// latestItemType.
					mSharedPreferences.edit().putInt( "latestItemType", latestItemType ).commit();

					// Uses the same ID 1 that was cancelled above, so at most one new-message
					// notification is shown at a time.
					mNotificationManager.notify( 1, mBuilder.getNotification() );
				}

			}
		}
	};



	/**
	 * Gets notified when a voicemail is marked as read locally; starts a sync.
	 *
	 */
	private ContentObserver mSeenVoicemailObserver = new ContentObserver( new Handler() )
	{
		@Override
		public void onChange( boolean selfChange ) {
			super.onChange( selfChange );
			logger.v( "A voicemail is seen locally" );
			// A message read locally starts a sync with verification, so the read state can be
			// passed on by SyncService.
			Intent observerSeenIntent = new Intent( SmartVisualVoiceMailApplication.this, SyncService.class );
			observerSeenIntent.putExtra( "BUDDLE_SYNC_REASON", R.string.status_reason_7_seen_sync );
			observerSeenIntent.putExtra( "BUDDLE_REQUIRE_VERIFICATION", true );
			startService( observerSeenIntent );

		}
	};











	@Override
	public void onCreate() {
		super.onCreate();

		// A remote exception handler is registered only in debug builds.
		if( isDebugBuild() ) {
			Log.v( "DevTrace", "reg remote trace" );
			ExceptionHandler.register( this, "http://crashes.example/voicemail/remote_stacktrace.php" );
		}

		// The insert observer reads resources through mContext, so it relies on this assignment
		// from onCreate.
		mContext = this;
		registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated( Activity activity, Bundle bundle ) {

			}

			@Override
			public void onActivityStarted( Activity activity ) {

			}

			@Override
			public void onActivityResumed( Activity activity ) {
				// Resume and pause come in pairs per activity, keeping the counter balanced; the
				// other callbacks are not needed for it.
				foregroundActivityCount++;
			}

			@Override
			public void onActivityPaused( Activity activity ) {
				foregroundActivityCount--;
			}

			@Override
			public void onActivityStopped( Activity activity ) {

			}

			@Override
			public void onActivitySaveInstanceState( Activity activity, Bundle bundle ) {

			}

			@Override
			public void onActivityDestroyed( Activity activity ) {

			}
		} );

	}



	@Override
	protected void onApplicationUpgrade( int last_version_code, int my_version_code ) {
		Log.v( "DevTrace", "onApplicationUpgrade- last_version_code: " + last_version_code + ", my_version_code: " +
									my_version_code );
		super.onApplicationUpgrade( last_version_code, my_version_code );

		// Reset the last sync list
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Replaces the stored last-sync ID list with the text of an empty list after an upgrade.
		editor.putString( "keyLastSyncMsgIDList", "[]" );
		editor.commit();
	}

	@Override
	protected void onPreValidateApplicationBehavior() {
		super.onPreValidateApplicationBehavior();
		// The helper is created here, before any observer can be registered in
		// onValidateApplicationBehavior.
		mVoicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider( this ); // used by
		// the content observers

		Intent periodicSyncIntent = new Intent( SmartVisualVoiceMailApplication.this, SyncService.class );
		periodicSyncIntent.putExtra( "BUDDLE_SYNC_REASON", R.string.status_reason_2_periodic_sync );
		periodicSyncIntent.putExtra( "BUDDLE_REQUIRE_VERIFICATION", true );
		// The fixed request code -1 with FLAG_UPDATE_CURRENT refers to the same PendingIntent each
		// time, so the alarm set and the alarm cancel in onValidateApplicationBehavior match it.
		mPeriodicSyncPendingIntent = PendingIntent.getService( this, -1, periodicSyncIntent,
					PendingIntent.FLAG_UPDATE_CURRENT );

	}



	/**
	 * Determines the application state from the client version, T&C acceptance,
	 * SIM card and network connectivity.
	 *
	 */
	@Override
	protected VoiceAppState onValidateApplicationState( ConnectivityManager connectivityManager,
				TelephonyManager telephonyManager, WifiManager wifiManager, SharedPreferences sharedPreferences,
				PowerManager mPowerManager ) {
		// Default result; each branch below overwrites it before leaving the loop.
		VoiceAppState appState = VoiceAppState.HOME_NETWORK;

		// First we check the version number
		boolean isUpToDate = false;
		try {
			String my_version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
			// If no latest version has been stored, the installed version name is the default, so
			// the client counts as up to date.
			latestVersionName = sharedPreferences.getString( PREF_KEY_LATEST_CLIENT_VERSION, my_version );
			latestVersionDownloadPath = sharedPreferences.getString( PREF_KEY_LATEST_CLIENT_DOWNLOAD_PATH, "" );
			// Null-safe, for a manifest without a version name.
			isUpToDate = TextUtils.equals( latestVersionName, my_version );
		} catch( PackageManager.NameNotFoundException e ) {
			// If the package lookup fails, isUpToDate stays false and the state becomes
			// CLIENT_TOO_OLD.
			e.printStackTrace();
		}

		logger.v( "validateApplicationStatus -- isUpToDate " + isUpToDate );

		// The do-while(false) runs once and acts as a block that break can leave early. The checks
		// go in order of priority: terminate, version, T&C, SIM, IMSI range, then network.
		do {
			if( aboutToTerminate ) {
				appState = VoiceAppState.TERMINATE;
				break;

			} else {
				if( !isUpToDate ) {
					appState = VoiceAppState.CLIENT_TOO_OLD;
					break;
				} else {
					// Is T&C accepted ?
					boolean isTcAccepted = sharedPreferences.getBoolean( PREF_KEY_TC_ACCEPTED, false );
					logger.v( "isTcAccepted: " + isTcAccepted );
					if( !isTcAccepted ) {
						appState = VoiceAppState.T_C_PENDING;
						break;
					} else {
						// Is a SIM card ready ?
						boolean haveSim = ( TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState() ) ?
									true : false;

						logger.v( "haveSim: " + haveSim );
						logger.v( "imsi lastServiceState: " + lastServiceState );

						// Any SIM state other than SIM_STATE_READY counts as no SIM, including a
						// SIM that is present but locked.
						if( !haveSim ) {
							logger.v( "setApplicationStatus -- NO_SIM_CARD" );
							appState = VoiceAppState.NO_SIM_CARD;
							break;
						} else {
							// Check the first 5 digits of the IMSI against the configured ranges
							boolean isPccwSim = false, isCslSim = false;
							String subId = telephonyManager.getSubscriberId();
							logger.v( "getSubscriberId: " + subId );
							// A null or empty subscriber ID leaves both range flags false, so it
							// ends in the last branch, the state for a SIM outside both ranges.
							if( subId == null || subId.equals( "" ) ) {
								//Do nothing
							} else {
								// Only the first five characters of the IMSI are compared. They
								// must equal an entry in one of the two resource arrays exactly.
								String imsiFirst5 = subId.substring( 0, 5 );
								String[] validImsiArray = getResources().getStringArray( R.array
										.valid_sim_imsi_range_array );
								String[] cslImsiArray = getResources().getStringArray( R.array
										.not_available_sim_imsi_range_array );
								for( String validImsi : validImsiArray ) {
									if( imsiFirst5.equals( validImsi ) ) {
										isPccwSim = true;
									}
								}
								for( String cslImsi : cslImsiArray ) {
									if( imsiFirst5.equals( cslImsi ) ) {
										isCslSim = true;
									}
								}
							}

							logger.v( "isPccwSim: " + isPccwSim );

							// A match in the valid range array wins over a match in the
							// not-available array, because it is checked first.
							if( isPccwSim ) {
								// IS PCCW SIM
								// Check network connectivity
								NetworkInfo info = connectivityManager.getActiveNetworkInfo();
								// Having no active network gives NO_NETWORK. Otherwise a mobile
								// link gives ROAMING_NETWORK or HOME_NETWORK depending on roaming,
								// and any other link type, such as Wi-Fi, gives HOME_NETWORK.
								if( info != null ) {
									// is connected to any type of network
									int netType = info.getType();

									if( netType == ConnectivityManager.TYPE_MOBILE ) {
										// Check if in roaming

										if( !telephonyManager.isNetworkRoaming() ) {
											// Home Network
											appState = VoiceAppState.HOME_NETWORK;
										} else {
											// Roaming Network
											appState = VoiceAppState.ROAMING_NETWORK;
										}
									} else {
										// Connected in WIFI
										appState = VoiceAppState.HOME_NETWORK;
									}

								} else {
									appState = VoiceAppState.NO_NETWORK;
								}

								// After a valid-range SIM every path leaves here, so the other
								// branches are never reached.
								break;
							} else if( isCslSim ) {
								logger.v( "setApplicationStatus -- CSL_SIM" );
								appState = VoiceAppState.CSL_SIM;
								break;
							} else {
								logger.v( "setApplicationStatus -- NO_PCCW_SIM" );
								appState = VoiceAppState.NO_PCCW_SIM;
								break;
							}
						}

					}
				}
			}

		} while( false );

		return appState;

	}



	@Override
	protected SyncStrategy onValidateApplicationStrategy( SharedPreferences sharedPreferences ) {
		// check TC acceptance
		boolean isTcAccepted = sharedPreferences.getBoolean( PREF_KEY_TC_ACCEPTED, false );

		// Update defaults to on and roaming update to off, so a fresh install gets PoorStrategy.
		// isTcAccepted is only logged and does not affect the choice.
		boolean update = sharedPreferences.getBoolean( PREF_KEY_UPDATE, true );

		boolean roamingUpdate = sharedPreferences.getBoolean( PREF_KEY_ROAMING_UPDATE, false );
		logger.v( "validateSyncStrategy -- isTcAccepted " + isTcAccepted );

		SyncStrategy eligibleSyncStrategy = null;
		// The strategy depends only on these two flags: update with roaming update gives
		// RichStrategy, update without it gives PoorStrategy, and no update gives
		// PowersaveStrategy.
		do {
			// Does update?
			if( update ) {
				// update in roaming ?
				if( roamingUpdate )
					eligibleSyncStrategy = new RichStrategy( this );
				else
					eligibleSyncStrategy = new PoorStrategy( this );
			} else {
				eligibleSyncStrategy = new PowersaveStrategy( this );
			}

		} while( false );

		return eligibleSyncStrategy;

	}



	@Override
	protected void onValidateApplicationBehavior( SyncStrategy applicationStrategy ) {
		super.onValidateApplicationBehavior( applicationStrategy );

		logger.v( "strategy: " + applicationStrategy.getClass().getSimpleName() );
		logger.v( "status: " + getApplicationState().name() );
		logger.v( "allowObservedSync: " + applicationStrategy.allowObservedSync() );

		// Each notification block below posts or cancels its own notification, using a string
		// resource ID as the notification ID. So running validation again replaces or removes each
		// prompt on its own without touching the others.
		if( applicationStrategy.requireNotifyClientUpgrade() ) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;

			Intent notificationIntent = new Intent( "android.intent.action.VIEW" );
			// The tap opens the download path stored in preferences, which defaults to an empty
			// string when none was stored.
			notificationIntent.setData( Uri.parse( latestVersionDownloadPath ) );
			PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );
			notification.setLatestEventInfo( this, getString( R.string.notify_latest_version_to_download ),
						String.format( getString( R.string.latest_version_to_download ), latestVersionName ),
						contentIntent );

			mNotificationManager.notify( R.string.notify_latest_version_to_download, notification );
		} else {
			mNotificationManager.cancel( R.string.notify_latest_version_to_download );
		}

		if( applicationStrategy.requireNotifyForNoSim() ) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;

			Intent notificationIntent = new Intent( SmartVisualVoiceMailApplication.this,
						VoicemailListAct.class );
			PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );
			notification.setLatestEventInfo( this, getString( R.string.notify_no_sim_title ),
						getString( R.string.notify_no_sim_msg ), contentIntent );

			mNotificationManager.notify( R.string.notify_no_sim_msg, notification );
		} else {
			mNotificationManager.cancel( R.string.notify_no_sim_msg );
		}

		if( applicationStrategy.requireNotifyForCslSim() ) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;

			Intent notificationIntent = new Intent( SmartVisualVoiceMailApplication.this,
						VoicemailListAct.class );
			PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );
			notification.setLatestEventInfo( this, getString( R.string.csl_sim_prompt_title ),
						getString( R.string.csl_sim_prompt_msg ), contentIntent );

			mNotificationManager.notify( R.string.csl_sim_prompt_msg, notification );
		} else {
			mNotificationManager.cancel( R.string.csl_sim_prompt_msg );
		}

		if( applicationStrategy.requireNotifyForNoPccwSim() ) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;

			Intent notificationIntent = new Intent( SmartVisualVoiceMailApplication.this,
						VoicemailListAct.class );
			PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );
			notification.setLatestEventInfo( this, getString( R.string.notify_no_pccw_sim_title ),
						getString( R.string.notify_no_pccw_sim_msg ), contentIntent );

			mNotificationManager.notify( R.string.notify_no_pccw_sim_msg, notification );
		} else {
			mNotificationManager.cancel( R.string.notify_no_pccw_sim_msg );
		}

		// bObserved keeps the three observers from being registered twice or unregistered when
		// they were never registered, however often validation runs.
		if( applicationStrategy.allowObservedSync() ) {
			if( !bObserved ) {
				getContentResolver().registerContentObserver( VoicemailContract.Voicemails
							.CONTENT_URI_DELETE, true, mDeleteVoicemailObserver );
				getContentResolver().registerContentObserver( VoicemailContract.Voicemails
							.CONTENT_URI_INSERT, true, mInsertVoicemailObserver );
				getContentResolver().registerContentObserver( VoicemailContract.Voicemails
							.CONTENT_URI_UPDATE_READ, true, mSeenVoicemailObserver );
				bObserved = true;
			}
		} else {
			if( bObserved ) {
				getContentResolver().unregisterContentObserver( mDeleteVoicemailObserver );
				getContentResolver().unregisterContentObserver( mInsertVoicemailObserver );
				getContentResolver().unregisterContentObserver( mSeenVoicemailObserver );
				bObserved = false;
			}
		}


		logger.v( "allowPeriodicSync: " + applicationStrategy.allowPeriodicOrStartupSync() );
		// bSetAlarm guards the alarm in the same way. The first alarm fires at once, because the
		// start time is the current elapsed real time.
		if( applicationStrategy.allowPeriodicOrStartupSync() ) {

			if( !bSetAlarm ) {
				// Hours are turned into milliseconds with int arithmetic, for example 6 hours
				// gives 6 * 3,600,000 = 21,600,000 ms. Values above 596 hours would overflow an
				// int.
				mAlarmManager.setInexactRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime(), PARAM_PERIOD_SYNC_TIMEOUT_HOUR * 60 * 60 * 1000,
							mPeriodicSyncPendingIntent );
				bSetAlarm = true;
			}
		} else {
			if( bSetAlarm ) {
				mAlarmManager.cancel( mPeriodicSyncPendingIntent );
				bSetAlarm = false;
			}
		}

	}

	/**
	 * Built in onPreValidateApplicationBehavior and used for both setting and cancelling the
	 * repeating alarm.
	 */
	private PendingIntent mPeriodicSyncPendingIntent = null;
	private boolean bRegistered = false;
	/**
	 * Tracks whether the three content observers are registered at the moment.
	 */
	private boolean bObserved = false;
	/**
	 * Tracks whether the repeating sync alarm is set at the moment.
	 */
	private boolean bSetAlarm = false;
	/**
	 * Set to true only during terminateApplication, so that onValidateApplicationState gives
	 * TERMINATE before any other check.
	 */
	private boolean aboutToTerminate = false;
	private ProxyConfig mProxyConfig = new PccwProductionConfig();



	/**
	 * Validates the application state once more with the TERMINATE state.
	 *
	 */
	public void terminateApplication() {
		// The flag is set, the state is validated, and the flag is cleared again, so only that one
		// validation sees TERMINATE. Later validations go back to the normal checks.
		aboutToTerminate = true;
		validateApplicationState();
		aboutToTerminate = false;
	}



	/**
	 * Returns the same proxy configuration instance each time, created when the application object
	 * is built.
	 */
	public ProxyConfig getProxyConfig() {
		return mProxyConfig;
	}

}
