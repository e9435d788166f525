/*
 * Starts SyncService after a connectivity broadcast, but only if three checks pass in order.
 * First, network-triggered sync must be enabled in shared preferences. Next, the application's
 * current SyncStrategy must allow it. Last, the network described in the broadcast extra must be
 * CONNECTED and be one of the listed Wi-Fi or mobile types. The active network from
 * ConnectivityManager is only logged; the decision rests on the broadcast's own NetworkInfo.
 */
package com.obmemex.pelsavex.voicemail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import roboguice.inject.InjectResource;
import roboguice.receiver.RoboBroadcastReceiver;

public class NetworkTriggerSyncReceiver extends
		RoboBroadcastReceiver {
	
	private static final Logger logger = Logger
			.getLogger(NetworkTriggerSyncReceiver.class);
	
	@Inject private ConnectivityManager mConnectivityManager;
	@Inject private SharedPreferences mSharedPreferences;
	
	/**
	 * Key resolved from a string resource; it is read with a default of false, so the feature
	 * stays off until the preference is stored as true.
	 */
	@InjectResource(R.string.PREF_KEY_NETWORK_TRIGGER_SYNC_ENABLED) private String PREF_KEY_NETWORK_TRIGGER_SYNC_ENABLED;
	
	/**
	 * Only broadcasts whose network type is in this list can start a sync; any other type starts
	 * nothing.
	 */
	private int[] validDataNetworkTypes = { ConnectivityManager.TYPE_WIFI,
			ConnectivityManager.TYPE_MOBILE,
			ConnectivityManager.TYPE_MOBILE_DUN,
			ConnectivityManager.TYPE_MOBILE_HIPRI,
			ConnectivityManager.TYPE_MOBILE_MMS,
			ConnectivityManager.TYPE_MOBILE_SUPL };
	
	@Override
	protected void handleReceive(Context context, Intent intent) {
		logger.v("handleReceive()");
		super.handleReceive(context, intent);
	    

	    boolean networkTriggerSyncEnabled = mSharedPreferences.getBoolean(PREF_KEY_NETWORK_TRIGGER_SYNC_ENABLED, false);
        if (networkTriggerSyncEnabled) {
			logger.v("NTS is enabled");
	    	// The strategy is fetched from the application singleton on every broadcast, so the
	    	// application's state at that moment decides.
	    	SmartVisualVoiceMailApplication app = SmartVisualVoiceMailApplication.getInstance();
	    	SyncStrategy strategy = app.getApplicationStrategy();
	    	boolean tempNTS = strategy.allowNetworkTriggeredSync();
	    	if(tempNTS == true){
		    	logger.v("allowNetworkTriggeredSync() is true");


				// Only logged below; the type and state checks use extraInfo from the broadcast
				// instead.
				NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
				NetworkInfo extraInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
	        	int currentNetworkType = extraInfo.getType();

				if(activeInfo != null){
					logger.v("activeInfo getType: " + activeInfo.getType());
					logger.v("activeInfo getTypeName: " + activeInfo.getTypeName());
					logger.v("activeInfo getState: " + activeInfo.getState());
					logger.v("activeInfo isAvailable: " + activeInfo.isAvailable());						
				} else {
					logger.v("activeInfo: " + activeInfo);						
				}

				if(extraInfo != null){
		        	logger.v("extraInfo getType: " + currentNetworkType);
		        	logger.v("extraInfo getTypeName: " + extraInfo.getTypeName());
		        	logger.v("extraInfo getState: " + extraInfo.getState());
		        	logger.v("extraInfo isAvailable: " + extraInfo.isAvailable());		
				} else {
					logger.v("extraInfo: " + extraInfo);						
				}
	        	// Only the CONNECTED state counts, so a broadcast reporting a listed type
	        	// disconnecting does nothing.
	        	if(extraInfo.getState() == NetworkInfo.State.CONNECTED){

		            // The listed ConnectivityManager type constants are distinct, so at most one
		            // entry matches and the service starts at most once per broadcast.
		            for (int validDataNetworkType : validDataNetworkTypes) {
		            	if (currentNetworkType == validDataNetworkType) {
		    				logger.v("call syncService");
		    	  	        Intent i = new Intent(context, SyncService.class);
		    	  			// The sync reason is passed as a string resource id (an int), not as
		    	  			// text.
		    	  			i.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_8_network_trigger_sync);
		    	  			// Every network-triggered start sets the verification flag to true.
		    	  			i.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
		    	  			context.startService(i);
		            	}
		            	
		            }
	        	}
			}		
		}
	}

}
