/*
 * RoboActivity that implements IStatefulComponent by forwarding every call to one
 * IStatefulComponentBase built around itself. Each lifecycle override runs the framework's super
 * method first and then the delegate. In onCreate the delegate gathers actions and registers one
 * receiver; it then tracks foreground state across resume and pause, and unregisters the receiver
 * when the activity finishes or is destroyed. Dialogs flow from showDialogCompat through
 * onCreateDialog to onCreateDialogCompat.
 */
package com.pelsavex.robo2;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import roboguice.activity.RoboActivity;

/**
 * Activity implementing IStatefulComponent by delegating to
 * IStatefulComponentBase.
 * 
 * @param <AppBasedStrategy>
 *            : Some base strategy under a state
 * @param <AppState>
 *            : The Application state
 */
public class StatefulActivity<AppBasedStrategy extends StatefulStrategy, AppState> extends RoboActivity implements
		IStatefulComponent<AppBasedStrategy> {
	private IStatefulComponentBase<AppBasedStrategy, AppState> mIStatefulComponentBase = null;

	public StatefulActivity() {
		// The delegate only stores this reference here; it reads the application later, in
		// onCreate.
		mIStatefulComponentBase = new IStatefulComponentBase<AppBasedStrategy, AppState>(this);
	}

	/**
	 * @return StatefulApplication with correct state and strategy type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public StatefulApplication<AppBasedStrategy, AppState> getStatefulApplication() {
		// Null until onCreate has run, since the delegate sets the application there.
		return mIStatefulComponentBase.getStatefulApplication();
	}

	/**
	 * Register actions.
	 * 
	 * @param actionReceivers
	 */
	@Override
	public ActionReceivers onCreateLifetimeReceiver(ActionReceivers actionReceivers) {
		// This call adds the ACTION_APPLICATION_BEHAVIOR_CHANGED listener; an override that skips
		// it loses that forwarding.
		return mIStatefulComponentBase.onCreateLifetimeReceiver(actionReceivers);
	}

	/**
	 * A callback when notification is issued to change the behavior of the
	 * application
	 */
	@Override
	public void onApplicationBehaviorChanged(AppBasedStrategy appStrategy, boolean isForeground) {
		mIStatefulComponentBase.onApplicationBehaviorChanged(appStrategy, isForeground);
	}

	/**
	 * A proxy for up level method
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mIStatefulComponentBase.onConfigurationChanged(newConfig);
	}

	/**
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The delegate calls back into onCreateLifetimeReceiver here, so any override of it runs
		// during creation.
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
		mIStatefulComponentBase.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		return mIStatefulComponentBase.onCreateDialog(id, args);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Framework path without args; the delegate supplies the Bundle last passed to
		// showDialogCompat for this id, or null.
		return mIStatefulComponentBase.onCreateDialog(id);
	}

	@Override
	public void showDialogCompat(int id, Bundle args) {
		mIStatefulComponentBase.showDialogCompat(id, args);
	}

	@Override
	public void showDialogCompat(int id) {
		mIStatefulComponentBase.showDialogCompat(id);
	}

	@Override
	public Dialog onCreateDialogCompat(int id, Bundle bundle) {
		return mIStatefulComponentBase.onCreateDialogCompat(id, bundle);
	}
}
