/*
 * RoboActivityGroup counterpart of StatefulActivity, where each IStatefulComponent method and
 * lifecycle callback forwards to an IStatefulComponentBase bound to this group. The delegate
 * registers a receiver for the actions gathered in onCreate. It sets a foreground flag on resume,
 * clears it on pause and stop, and unregisters the receiver on a finishing pause or on destroy.
 */
package com.pelsavex.robo2;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import roboguice.activity.RoboActivityGroup;

/**
 * Activity group built with Interface IStatefulComponent, delegating state
 * aware action handling, including dialog handling, to
 * IStatefulComponentBase.
 * 
 * @param <AppBasedStrategy>
 * @param <AppState>
 */
public class StatefulActivityGroup<AppBasedStrategy extends StatefulStrategy, AppState> extends RoboActivityGroup
		implements IStatefulComponent<AppBasedStrategy> {
	private IStatefulComponentBase<AppBasedStrategy, AppState> mIStatefulComponentBase = null;

	public StatefulActivityGroup() {
		// Passing this lets the delegate call back into the group's overridable methods, such as
		// onCreateLifetimeReceiver and onCreateDialogCompat.
		mIStatefulComponentBase = new IStatefulComponentBase<AppBasedStrategy, AppState>(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StatefulApplication<AppBasedStrategy, AppState> getStatefulApplication() {
		return mIStatefulComponentBase.getStatefulApplication();
	}

	/**
	 * Register actions.
	 * 
	 * @param actionReceivers
	 */
	@Override
	public ActionReceivers onCreateLifetimeReceiver(ActionReceivers actionReceivers) {
		return mIStatefulComponentBase.onCreateLifetimeReceiver(actionReceivers);
	}

	@Override
	public void onApplicationBehaviorChanged(AppBasedStrategy appStrategy, boolean isForeground) {
		mIStatefulComponentBase.onApplicationBehaviorChanged(appStrategy, isForeground);
	}

	/**
	 * 
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mIStatefulComponentBase.onConfigurationChanged(newConfig);
	}

	/**
	 * 
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIStatefulComponentBase.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the group as foreground, a flag later passed to each action listener.
		mIStatefulComponentBase.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the foreground flag and, if the group is finishing, unregisters the receiver
		// early.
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
		return mIStatefulComponentBase.onCreateDialog(id);
	}

	@Override
	public void showDialogCompat(int id, Bundle args) {
		mIStatefulComponentBase.showDialogCompat(id, args);
	}

	@Override
	public void showDialogCompat(int id) {
		// Reaches showDialogCompat(int, Bundle) with an empty Bundle, so a later call with extras
		// counts as different and recreates the dialog.
		mIStatefulComponentBase.showDialogCompat(id);
	}

	@Override
	public Dialog onCreateDialogCompat(int id, Bundle bundle) {
		// Dialog factory for subclasses to override; the delegate's version returns null.
		return mIStatefulComponentBase.onCreateDialogCompat(id, bundle);
	}
}
