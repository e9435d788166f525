/*
 * Answers permission questions from the application's current VoiceAppState, reading it again on
 * every call so the answers follow state changes. The requireNotify methods each test for exactly
 * one state, while the five sync allow methods each reject the same five blocking states.
 * Subclasses change automatic sync by overriding those allow methods, optionally combining the
 * result with super.
 */
package com.obmemex.pelsavex.voicemail.strategy;

import com.obmemex.pelsavex.voicemail.SmartVisualVoiceMailApplication;
import com.obmemex.pelsavex.voicemail.VoiceAppState;
import com.pelsavex.robo2.StatefulStrategy;

public abstract class SyncStrategy extends StatefulStrategy<SmartVisualVoiceMailApplication> {

	/**
	 * Holds the same application passed to super; subclasses read state through it.
	 */
	protected SmartVisualVoiceMailApplication vsvm = null;
	
	public SyncStrategy(SmartVisualVoiceMailApplication app){
		super(app);
		// The same application as mApp; most checks read it under this name.
		vsvm = app;
	}
	

	
    /**
     * Returns true when the application is in the TERMINATE state.
     */
    public boolean allowTerminate()
    {
    	// Reads mApp rather than vsvm, but both point at the application given to the constructor.
    	return mApp.getApplicationState() == VoiceAppState.TERMINATE;
    }
    
    public boolean requireNotifyClientUpgrade(){
    	// Each requireNotify check is one equality test against the current state.
    	return vsvm.getApplicationState() == VoiceAppState.CLIENT_TOO_OLD;
    }
    
    public boolean requireNotifyTermAndConditionNotYetAccepted(){
    	return vsvm.getApplicationState() == VoiceAppState.T_C_PENDING;
    }
    
    public boolean requireNotifyForNoSim(){
    	return vsvm.getApplicationState() == VoiceAppState.NO_SIM_CARD;
    }

    public boolean requireNotifyForCslSim(){
    	return vsvm.getApplicationState() == VoiceAppState.CSL_SIM;
    }
    
    public boolean requireNotifyForNoPccwSim(){
    	return vsvm.getApplicationState() == VoiceAppState.NO_PCCW_SIM;
    }
    
    public boolean requireNotifyForNoConnectivity(){
    	return vsvm.getApplicationState() == VoiceAppState.NO_NETWORK;
    }
    
    /**
     * Roaming only triggers this notice; the allow methods in this class do not block sync while
     * roaming.
     */
    public boolean requireNotifyForRoamingCharge(){
    	return vsvm.getApplicationState() == VoiceAppState.ROAMING_NETWORK;
    }
    

	/**
	 * NO_NETWORK, CSL_SIM and ROAMING_NETWORK pass here; for example, NO_SIM_CARD gives false and
	 * NO_NETWORK gives true.
	 */
	public boolean allowManualSync() {
    	return vsvm.getApplicationState() != VoiceAppState.T_C_PENDING && 
			   vsvm.getApplicationState() != VoiceAppState.CLIENT_TOO_OLD &&
			   vsvm.getApplicationState() != VoiceAppState.NO_SIM_CARD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_PCCW_SIM && 
    		   vsvm.getApplicationState() != VoiceAppState.TERMINATE;
    }
    
	/**
	 * Same five exclusions as manual sync; subclasses override this and the next three methods to
	 * narrow automatic sync.
	 */
	public boolean allowPeriodicOrStartupSync() {
    	return vsvm.getApplicationState() != VoiceAppState.T_C_PENDING && 
    		   vsvm.getApplicationState() != VoiceAppState.CLIENT_TOO_OLD &&
			   vsvm.getApplicationState() != VoiceAppState.NO_SIM_CARD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_PCCW_SIM && 
    		   vsvm.getApplicationState() != VoiceAppState.TERMINATE;
    }
    
    public boolean allowObservedSync() {
    	return vsvm.getApplicationState() != VoiceAppState.T_C_PENDING && 
    		   vsvm.getApplicationState() != VoiceAppState.CLIENT_TOO_OLD &&
			   vsvm.getApplicationState() != VoiceAppState.NO_SIM_CARD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_PCCW_SIM && 
    		   vsvm.getApplicationState() != VoiceAppState.TERMINATE;
    }
    
    /**
     * SMS-triggered sync follows the same five exclusions; only subclasses set it apart.
     */
    public boolean allowSmsTriggeredSync() {
    	return vsvm.getApplicationState() != VoiceAppState.T_C_PENDING && 
    		   vsvm.getApplicationState() != VoiceAppState.CLIENT_TOO_OLD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_SIM_CARD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_PCCW_SIM && 
    		   vsvm.getApplicationState() != VoiceAppState.TERMINATE;
    }

    public boolean allowNetworkTriggeredSync() {
    	return vsvm.getApplicationState() != VoiceAppState.T_C_PENDING && 
    		   vsvm.getApplicationState() != VoiceAppState.CLIENT_TOO_OLD &&
			   vsvm.getApplicationState() != VoiceAppState.NO_SIM_CARD &&
    		   vsvm.getApplicationState() != VoiceAppState.NO_PCCW_SIM && 
    		   vsvm.getApplicationState() != VoiceAppState.TERMINATE;
    }
    
}
