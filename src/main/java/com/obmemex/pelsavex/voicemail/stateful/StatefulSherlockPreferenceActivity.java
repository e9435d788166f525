/*
 * Gives a Roboguice Sherlock preference activity the same stateful behavior as the list activity,
 * with every IStatefulComponent, lifecycle and dialog call forwarded to an IStatefulComponentBase
 * helper created at construction. Lifecycle overrides call super before the helper.
 * onSaveInstanceState reaches only super, and the dialog overrides never call super.
 */
package com.obmemex.pelsavex.voicemail.stateful;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockPreferenceActivity;
import com.pelsavex.robo2.IStatefulComponent;
import com.pelsavex.robo2.StatefulApplication;
import com.pelsavex.robo2.StatefulStrategy;

public class StatefulSherlockPreferenceActivity<AppStrategy extends StatefulStrategy, AppState>
		extends RoboSherlockPreferenceActivity implements IStatefulComponent<AppStrategy> {

	//
	//-------------- REDIRECT METHODS --------------------
	//
	private IStatefulComponentBase<AppStrategy, AppState> mIStatefulComponentBase = null;
	
	/**
	 * The field initializer has already set the helper to null when this runs, so it is assigned
	 * here before any lifecycle callback can forward to it.
	 */
	public StatefulSherlockPreferenceActivity(){
		mIStatefulComponentBase = new IStatefulComponentBase<AppStrategy, AppState>(this);
	}

	@Override
	public StatefulApplication<AppStrategy, AppState> getStatefulApplication() {
		return mIStatefulComponentBase.getStatefulApplication();
	}

	@Override
	public ActionReceivers onCreateLifetimeReceiver(ActionReceivers actionReceivers) {
		return mIStatefulComponentBase.onCreateLifetimeReceiver(actionReceivers);
	}

	@Override
	public void onApplicationBehaviorChanged(AppStrategy strategy, boolean isForeground) {
		mIStatefulComponentBase.onApplicationBehaviorChanged(strategy, isForeground);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mIStatefulComponentBase.onConfigurationChanged(newConfig);
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forwarded after super.onCreate so the helper starts from a fully created preference
		// activity.
		mIStatefulComponentBase.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mIStatefulComponentBase.onResume();
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
		mIStatefulComponentBase.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mIStatefulComponentBase.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Helper cleanup follows the framework's onDestroy, matching the super-first order used
		// throughout.
		mIStatefulComponentBase.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		return mIStatefulComponentBase.onCreateDialog(id, args);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return mIStatefulComponentBase.onCreateDialog(id);
	}

	@Override
	public void showDialogCompat(int id, Bundle args) {
		// Showing is left wholly to the helper; this class adds no dialog bookkeeping of its own.
		mIStatefulComponentBase.showDialogCompat(id, args);
	}

	@Override
	public void showDialogCompat(int id) {
		mIStatefulComponentBase.showDialogCompat(id);
	}

	@Override
	public Dialog onCreateDialogCompat(int id, Bundle args) {
		// Returns the helper's dialog for this id and these arguments as is.
		return mIStatefulComponentBase.onCreateDialogCompat(id, args);
	}

	
	
}
