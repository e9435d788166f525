/*
 * Settings screen built from R.xml.prefs. onCreate attaches click handlers, fills the last-sync
 * summaries and registers a receiver for ACTION_SYNCHRONIZED broadcasts; onDestroy unregisters
 * that receiver. Dialog creation and behavior-change events go to a StateDialogBehaviorAdapter
 * first, and the activity builds its own dialogs only when the adapter returns none. onResume and
 * onPause toggle onForeground and the shared-preference listener. While resumed, changing the
 * update or roaming-update switch makes the application revalidate its strategy.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.obmemex.pelsavex.voicemail.stateful.StatefulSherlockPreferenceActivity;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import roboguice.inject.InjectResource;

/**
 * Setting Activity of application.
 * 
 */
public class SettingPrefAct extends
		StatefulSherlockPreferenceActivity<SyncStrategy, VoiceAppState> implements
		SharedPreferences.OnSharedPreferenceChangeListener, IStateDialogBehaviorAdapter, IStateDialogBehaviorAdapter.StateDialogBehaviorAdaptee
		{

	public static final String KEY_STRATEGY = "keyStrategy";
	public static final String KEY_UPDATE = "keyUpdate";

	private static final String TAG = "SettingPrefAct";
	/**
	 * Dialog ids for showDialog; onCreateDialog asks the adapter first, so these ids only work if
	 * the adapter returns null for them.
	 */
	private static final int ABOUT_PROMPT = 3;
	private static final int TOGGLE_EARPIECE_MODE = 14079;

	 @InjectResource(R.string.button_subscribe_now) String button_subscribe_now;
	 @InjectResource(R.string.button_ok)String button_ok;
	 @InjectResource(R.string.button_cancel)String button_cancel;
	 @InjectResource(R.string.button_close)String button_close;
	 @InjectResource(R.string.action_bar_title)String action_bar_title;
	 @InjectResource(R.string.laoding_prompt_msg)String laoding_prompt_msg;
	 @InjectResource(R.string.about_prompt_msg)String about_prompt_msg;
	 @InjectResource(R.string.about_prompt_title)String about_prompt_title;

	 @InjectResource(R.string.code_unavailable) String code_unavailable;
	 @InjectResource(R.string.status_reason_1_manuel_sync) String status_reason_1_manuel_sync;
	 @InjectResource(R.array.application_status) String[] application_status;
	 @InjectResource(R.array.connectivity_type) String[] connectivity_type;
	 @InjectResource(R.array.choices_of_mode) private String[] choices_of_mode;
	 @InjectResource(R.string.PREF_KEY_LAST_SYNC_TIME) private String PREF_KEY_LAST_SYNC_TIME;
	 @InjectResource(R.string.PREF_KEY_LAST_SYNC_CODE) private String PREF_KEY_LAST_SYNC_CODE;
	 @InjectResource(R.string.PREF_KEY_LAST_SYNC_REASON) private String PREF_KEY_LAST_SYNC_REASON;
	 @InjectResource(R.string.PREF_KEY_LAST_SYNC_APP_STATUS) private String PREF_KEY_LAST_SYNC_APP_STATUS;
	 @InjectResource(R.string.PREF_KEY_LAST_SYNC_CONNECTIVITY) private String PREF_KEY_LAST_SYNC_CONNECTIVITY;
	 
	 @InjectResource(R.string.PREF_KEY_IF_EARPIECE_MODE) private String PREF_KEY_IF_EARPIECE_MODE;
	 @InjectResource(R.string.PREF_KEY_EARPIECE_MODE_ENABLED) private String PREF_KEY_EARPIECE_MODE_ENABLED;
	 @InjectResource(R.string.PREF_KEY_APP_INTERRUPT_SMS_RECEIVE) private String PREF_KEY_APP_INTERRUPT_SMS_RECEIVE;


	 @InjectResource(R.raw.PARAM_ENABLE_DEBUG_PANEL) boolean PARAM_ENABLE_DEBUG_PANEL;

	@InjectResource(R.string.pref_title_earpiece_mode) private String pref_title_earpiece_mode;
	@InjectResource(R.string.subscription_WAP_site) String subscription_WAP_site;
	@InjectResource(R.string.subscription_prompt_msg) String subscription_prompt_msg;
	AlarmManager alarmManager;
	 
	 @InjectResource(R.string.PREF_KEY_SOURCE_SYNC_REASON)
	 private String PREF_KEY_SOURCE_SYNC_REASON;
	 
	 @InjectResource(R.string.PREF_KEY_TC_ACCEPTED) String PREF_KEY_TC_ACCEPTED;
	 @InjectResource(R.string.PREF_KEY_UPDATE) String PREF_KEY_UPDATE;
	 @InjectResource(R.string.PREF_KEY_ROAMING_UPDATE) String PREF_KEY_ROAMING_UPDATE;
	 
	String prefStrategy;

	/**
	 * Assigned in onCreate before updateLastSyncResult first runs; updateLastSyncResult needs it
	 * to be set.
	 */
	private SharedPreferences mSharedPreferences;

	Logger logger = Logger.getLogger(SettingPrefAct.class);
	private SmartVisualVoiceMailApplication mApplication = null;
	IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter mStateDialogBehaviorAdapter = null;
	public boolean isSyncFinished = false;
	
	/**
	 * Forwards the event to the adapter, then forces roaming update off whenever update is off, so
	 * roaming never stays on alone; a real change is persisted and, while resumed, reaches
	 * onSharedPreferenceChanged.
	 */
	@Override
	public void onApplicationBehaviorChanged(SyncStrategy strategy,
			boolean isForeground) {
		super.onApplicationBehaviorChanged(strategy, isForeground);
		mStateDialogBehaviorAdapter.onApplicationBehaviorChanged(strategy, isForeground);
		
		//If update is not checked
		if(!((SwitchPreference)findPreference(PREF_KEY_UPDATE)).isChecked()){
			((SwitchPreference)findPreference(PREF_KEY_ROAMING_UPDATE)).setChecked(false);
		}
	}
	@Override
	public void updateLastSyncResult(boolean isShowDialog) {
		long longSyncTimeStamp = mSharedPreferences.getLong(PREF_KEY_LAST_SYNC_TIME, 0);
		Preference prefSyncTime = findPreference(PREF_KEY_LAST_SYNC_TIME);
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String strSyncTime = dateFormat.format(longSyncTimeStamp);
		try{
			// 0 is the getLong default, so it means no sync time was ever stored.
			if(longSyncTimeStamp == 0){
				prefSyncTime.setSummary(R.string.code_unavailable);
			} else {
				prefSyncTime.setSummary(strSyncTime);
			}
		} catch (Resources.NotFoundException x1){
			prefSyncTime.setSummary(R.string.code_unavailable);
		}		
			
		
		// The stored value is a string resource id; the default is the code_unavailable id itself,
		// and an id that does not resolve throws NotFoundException, which is caught below.
		int strSyncCode = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_CODE, R.string.code_unavailable);
		Preference syncCodePref = findPreference(PREF_KEY_LAST_SYNC_CODE);
		try {
			syncCodePref.setSummary(strSyncCode);		
			// The switch is turned off only when a dialog is requested, the activity is resumed
			// and the code is code_402; if the switch was on, setChecked persists false and the
			// registered listener triggers validateApplicationStrategy.
			if(strSyncCode != R.string.code_unavailable && isShowDialog == true){
				// Account is not active: turn the update switch off.
				if ( (onForeground == true) && (strSyncCode==R.string.code_402) ){
					((SwitchPreference)findPreference(PREF_KEY_UPDATE)).setChecked(false);
				}
			}
		} catch (Resources.NotFoundException x2){
			syncCodePref.setSummary(R.string.code_unavailable);
		}	
		int strReason = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_REASON, R.string.code_unavailable);
		Preference reasonPref = findPreference(PREF_KEY_LAST_SYNC_REASON);
		try {
			reasonPref.setSummary(strReason);
		} catch (Resources.NotFoundException x3) {
			reasonPref.setSummary(R.string.code_unavailable);
		}
		// Here the stored int is an index into application_status, not a resource id; the default
		// resource id lies far past the array end, so an unset value lands in the
		// ArrayIndexOutOfBounds branch.
		int strAppStatus = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_APP_STATUS, R.string.code_unavailable);
		Preference appStatusPref = findPreference(PREF_KEY_LAST_SYNC_APP_STATUS);
		try {
			appStatusPref.setSummary(application_status[strAppStatus]);
		} catch (Resources.NotFoundException x3) {
			appStatusPref.setSummary(R.string.code_unavailable);
		} catch (ArrayIndexOutOfBoundsException x4){
			appStatusPref.setSummary(R.string.code_unavailable);
		}
		int strConnectivity = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_CONNECTIVITY, R.string.code_unavailable);
		Preference connectivityPref = findPreference(PREF_KEY_LAST_SYNC_CONNECTIVITY);
		try {
			// -1 is stored to mean no connectivity; other values index connectivity_type, and an
			// unset default falls out of range as above.
			if(strConnectivity==-1){
				connectivityPref.setSummary(R.string.no_connectivity);
			} else {
				connectivityPref.setSummary(connectivity_type[strConnectivity]);
			}
		} catch (Resources.NotFoundException x5) {
			connectivityPref.setSummary(R.string.code_unavailable);
		} catch (ArrayIndexOutOfBoundsException x6){
			connectivityPref.setSummary(R.string.code_unavailable);			
		}	
	}

	/**
	 * Lists the other receivers of SMS_RECEIVED as "label / package" lines, each ending in a
	 * newline; returns an empty string when none are found.
	 */
	private String getAppListWhichMayInterruptSMSReceive(){
		Intent smsIntent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		String displayTxt = "";
		PackageManager pm = getApplication().getPackageManager();
		List<ResolveInfo> app = pm.queryBroadcastReceivers(smsIntent,0);
		
		for(int i=0; i<app.size(); i++){
			// Uses contains rather than equals, so any package whose name includes this string is
			// skipped, not just this exact package.
			if( app.get(i).activityInfo.packageName.contains("com.obmemex.pelsavex.voicemail")) continue; 
			displayTxt += app.get(i).loadLabel(pm) + " / " + app.get(i).activityInfo.packageName + "\n";
		}
		return displayTxt;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate so that it applies to the window the support
	    // action bar is built into.
	    setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);

		// Must be created before registerReceiver below uses its mReceiveSynchronized, and before
		// the lifecycle methods forward to it.
		mStateDialogBehaviorAdapter = new IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter<>(this);		

		getSupportActionBar().setHomeButtonEnabled(true);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		getSupportActionBar().setTitle(action_bar_title);
		mApplication = (SmartVisualVoiceMailApplication) getStatefulApplication();
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);    

		// The findPreference lookups below rely on keys defined in this XML.
		addPreferencesFromResource(R.xml.prefs);
		
		Preference prefEarpieceMode = findPreference(PREF_KEY_IF_EARPIECE_MODE);
		prefEarpieceMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Activity-managed dialogs are built on the first showDialog for an id and reused
				// afterwards, so the selected mode is read when the dialog is first built.
				showDialog(TOGGLE_EARPIECE_MODE);
				return true;
			}
		});		
		
		Preference prefVoicemailSetup = findPreference("keyVoicemailSetup");
		prefVoicemailSetup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_CALL dials the number directly rather than opening the dialer.
				Intent intentCall = new Intent (Intent.ACTION_CALL, Uri.parse("tel:+85200000000"));
				startActivity(intentCall);
				return true;
			}
		});
		Preference prefAbout = findPreference("keyAbout");
		prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(ABOUT_PROMPT);
				return true;
			}
		});
		
		Preference prefUserguide  = findPreference("keyUserGuide");
		prefUserguide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent offlineWeb = new Intent(SettingPrefAct.this, OfflineWebViewAct.class);
				// Passes the string resource id of the asset file name as an int extra, not the
				// name itself.
				offlineWeb.putExtra("EXTRA_ASSET_FILE_NAME", R.string.userguide_file_name);
				startActivity(offlineWeb);
				Log.d(TAG, "prefUserguide LOG");
				return true;
			}
		});
		
		Preference prefFAQ  = findPreference("keyFAQ");
		prefFAQ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent offlineWeb = new Intent(SettingPrefAct.this, OfflineWebViewAct.class);
				offlineWeb.putExtra("EXTRA_ASSET_FILE_NAME", R.string.faq_file_name);
				startActivity(offlineWeb);
				Log.d(TAG, "prefFAQ LOG");
				return true;
			}
		});
		Preference prefTC = findPreference("keyTC");
		prefTC.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent offlineWeb = new Intent(SettingPrefAct.this, OfflineWebViewAct.class);
				offlineWeb.putExtra("EXTRA_ASSET_FILE_NAME", R.string.tc_file_name);
				startActivity(offlineWeb);
				Log.d(TAG, "keyTC LOG");
				return true;
			}
		});
		// Called with false so the code_402 switch-off is not applied while the screen is being
		// built.
		updateLastSyncResult(false);
		// Only broadcasters holding SYNC_RESULT get through; the matching unregisterReceiver is in
		// onDestroy.
		registerReceiver(mStateDialogBehaviorAdapter.mReceiveSynchronized, new IntentFilter("com.obmemex.pelsavex.voicemail.ACTION_SYNCHRONIZED"),
				Manifest.permission.SYNC_RESULT, null);
	}

	/**
	 * True only between onResume and onPause, the same window in which the preference listener is
	 * registered; updateLastSyncResult reads it.
	 */
	private boolean onForeground = false;
	@Override
	public void onResume() {
		super.onResume();
		mStateDialogBehaviorAdapter.onResume();
		onForeground = true;
		// Set up a listener whenever a key changes
    	getPreferenceScreen().getSharedPreferences()
        	.registerOnSharedPreferenceChangeListener(this);
    	
		Preference appInterruptSMSPref = findPreference(PREF_KEY_APP_INTERRUPT_SMS_RECEIVE);
    	// Recomputed on every resume, so receivers installed while the screen was away show up on
    	// return.
    	appInterruptSMSPref.setSummary(getAppListWhichMayInterruptSMSReceive());
	}

	/**
	 * Unregisters the listener set in {@link #onResume()}.
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
		mStateDialogBehaviorAdapter.onPause();
		onForeground = false;
    	getPreferenceScreen().getSharedPreferences()
        	.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(mStateDialogBehaviorAdapter.mReceiveSynchronized);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		logger.v("!!!!!!onCreateDialog() - id: " + id);
		// A null result means the adapter does not handle this id.
		Dialog dialog = mStateDialogBehaviorAdapter.onCreateDialogBaseImpl(id, bundle);
		if (dialog == null) {
			switch (id) {
			case TOGGLE_EARPIECE_MODE:
					// Defaults to true, so with nothing stored choice 0 is preselected; picking 0
					// stores true, and any other choice, such as 1, stores false.
					boolean earpieceEnabled = mSharedPreferences.getBoolean(PREF_KEY_EARPIECE_MODE_ENABLED, true);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)		
							.setTitle(pref_title_earpiece_mode)
							.setSingleChoiceItems(choices_of_mode, earpieceEnabled ? 0 : 1,  new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	Log.v("DEV", "onClick - which: " + which);
							    	mSharedPreferences.edit().putBoolean(PREF_KEY_EARPIECE_MODE_ENABLED, (which==0)).commit();
							    	dialog.cancel();
							    }
							})
							.setIcon(R.drawable.icon)
							.setNegativeButton(button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					dialog = builder.create();			
				break;
			case ABOUT_PROMPT:
				try {
					// The version name is formatted into the about message; if the package lookup
					// fails, dialog stays null.
					String app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
					builder = new AlertDialog.Builder(this)
                      .setMessage(String.format(about_prompt_msg, app_ver))
                      .setCancelable(true)
                  .setTitle(about_prompt_title)
                  .setIcon(R.drawable.icon)
                  .setPositiveButton(button_ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                  }
                  });
					dialog = builder.create();
				} catch (PackageManager.NameNotFoundException e2) {
				}
				break;
			default:
				// Ids handled neither by the adapter nor locally go to the superclass.
				dialog = super.onCreateDialog(id, bundle);
				break;
			}			
		}
		return dialog;
	}
		
	@Override
	public void onSharedPreferenceChanged(SharedPreferences shrdPref, String key) {
		Log.d(TAG, "onSharedPreferenceChanged IN SettingPrefAct: " + key);
		// Note that the key has to match the one from @xml/prefs
		if (key.equals(PREF_KEY_UPDATE)) {
			Log.d(TAG, "onSharedPreferenceChanged KEY_UPDATE " + shrdPref.getBoolean(key, false));
			mApplication.validateApplicationStrategy();
		}else if(key.equals(PREF_KEY_ROAMING_UPDATE)) {
			Log.d(TAG, "onSharedPreferenceChanged PREF_KEY_ROAMING_UPDATE " + shrdPref.getBoolean(key, false));
			mApplication.validateApplicationStrategy();			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/up finishes the activity, but the method returns false for every item, including
		// home.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return false;
	}
}
