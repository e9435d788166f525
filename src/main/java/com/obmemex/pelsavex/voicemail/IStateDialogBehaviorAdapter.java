/*
 * Gives an activity shared handling of the app-state prompts and the sync progress dialog. The
 * activity implements both interfaces and builds a StateDialogBehaviorAdapter around itself, which
 * exposes onResume and onPause for the activity's lifecycle. onApplicationBehaviorChanged asks the
 * application's SyncStrategy which prompts apply, removes those that no longer do and shows at
 * most one. onCreateDialogBaseImpl builds each dialog by id and wires it to a small listener class
 * that holds the adapter and reads its package-private fields. Sync results come back through
 * SyncReceiver, which calls updateLastSyncResult on the activity and closes the progress dialog.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.inject.Inject;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * This interface is to be implemented by an Activity for supporting the Adapter
 */
public interface IStateDialogBehaviorAdapter {

	/**
	 * This interface is to be implemented by an Activity for supporting the {@link StateDialogBehaviorAdapter}.
	 * This interface calls back to the Activity.
	 */
	interface StateDialogBehaviorAdaptee {
		/**
		 * SyncReceiver calls this after each broadcast it gets, passing a flag computed from the
		 * stored last and source sync reasons.
		 */
		void updateLastSyncResult(boolean showFailedDialog);
	}

	/**
	 * This is the Adapter for reuseable state dialog behavior of an Activity.
	 * 
	 */
	class StateDialogBehaviorAdapter<VMActivity extends Activity & IStateDialogBehaviorAdapter & StateDialogBehaviorAdaptee> implements IStateDialogBehaviorAdapter {
		
		/**
		 * Dialog ids used with the activity's showDialog and removeDialog. These three are public,
		 * unlike the ones below, so that code outside this class can request the terms, roaming
		 * and no-network prompts by id. All ids must differ, because the activity caches dialogs
		 * by id and the switch in onCreateDialogBaseImpl needs distinct labels.
		 */
		public static final int TC_PROMPT = 0, ROAMING_PROMPT = 1, NONETWORK_PROMPT = 2;
		/**
		 * Ids for prompts driven by the strategy; onPause and onApplicationBehaviorChanged remove
		 * them by these values.
		 */
		private static final int NO_SIM_PROMPT = 4,
				NO_PCCW_SIM_PROMPT = 5,
				CLIENT_TOO_OLD_PROMPT = 6,
				CSL_SIM_PROMPT = 8;

		Logger logger = Logger.getLogger(StateDialogBehaviorAdapter.class);

		SmartVisualVoiceMailApplication mApplication;
		VMActivity mAdaptee;

		/**
		 * Built over this adapter so that each sync broadcast can read its preferences, call back
		 * the activity and close mSyncDialog.
		 */
		public BroadcastReceiver mReceiveSynchronized = new SyncReceiver(this);
		/** global flag: is sync process finished **/
	    public boolean isSyncFinished = false;

		@Inject SharedPreferences mSharedPreferences;
		ProgressDialog mSyncDialog;

		@InjectResource(R.string.laoding_prompt_msg) String laoding_prompt_msg;
		@InjectResource(R.string.TC_prompt_title) String TC_prompt_title;
		@InjectResource(R.string.TC_prompt_content) String TC_prompt_content;
		@InjectResource(R.string.TC_prompt_button_ok) String TC_prompt_button_ok;
		@InjectResource(R.string.TC_prompt_button_cacncel) String TC_prompt_button_cacncel;
		@InjectResource(R.string.PREF_KEY_LAST_SYNC_REASON) String PREF_KEY_LAST_SYNC_REASON;
		@InjectResource(R.string.PREF_KEY_SOURCE_SYNC_REASON) String PREF_KEY_SOURCE_SYNC_REASON;
		@InjectResource(R.string.PREF_KEY_TC_ACCEPTED) String PREF_KEY_TC_ACCEPTED;
		@InjectResource(R.string.no_network_connection_prompt) String no_network_connection_prompt;
		@InjectResource(R.string.roaming_prompt_msg) String roaming_prompt_msg;
		@InjectResource(R.string.button_sync) String button_sync;
		@InjectResource(R.string.button_cancel) String button_cancel;
		@InjectResource(R.string.button_ok) String button_ok;
		@InjectResource(R.string.no_sim_prompt_title) String no_sim_prompt_title;
		@InjectResource(R.string.no_sim_prompt_msg) String no_sim_prompt_msg;
		@InjectResource(R.string.no_pccw_sim_prompt_title) String no_pccw_sim_prompt_title;
		@InjectResource(R.string.no_pccw_sim_prompt_msg) String no_pccw_sim_prompt_msg;
		@InjectResource(R.string.csl_sim_prompt_title) String csl_sim_prompt_title;
		@InjectResource(R.string.csl_sim_prompt_msg) String csl_sim_prompt_msg;

		/**
		 * validateApplicationState runs before injection. Injection must come before the
		 * ProgressDialog setup, because laoding_prompt_msg is one of the injected strings.
		 */
		@SuppressWarnings("unchecked")
		protected StateDialogBehaviorAdapter(final VMActivity adaptee) {
			mApplication = SmartVisualVoiceMailApplication.getInstance();
			mApplication.validateApplicationState();
			mAdaptee = adaptee;

			RoboGuice.getInjector(adaptee).injectMembersWithoutViews(this);

			mSyncDialog = new ProgressDialog(adaptee);
			mSyncDialog.setMessage(laoding_prompt_msg);
			mSyncDialog.setIndeterminate(true);
			// The user cannot cancel it; it closes only through dismissSyncDialog, SyncReceiver or
			// a listener that calls cancel on it.
			mSyncDialog.setCancelable(false);
		}

		/**
		 * Re-evaluates the prompts against the application's current strategy each time the
		 * activity resumes, with isForeground set to true.
		 */
		public void onResume() {
			onApplicationBehaviorChanged(mApplication.getApplicationStrategy(), true);
		}

		/**
		 * Drops the five strategy-driven dialogs so that the next onResume rebuilds whichever one
		 * the strategy still requires; the roaming and no-network prompts are left alone.
		 */
		public void onPause() {
			mAdaptee.removeDialog(CLIENT_TOO_OLD_PROMPT);
			mAdaptee.removeDialog(TC_PROMPT);
			mAdaptee.removeDialog(NO_SIM_PROMPT);
			mAdaptee.removeDialog(CSL_SIM_PROMPT);
			mAdaptee.removeDialog(NO_PCCW_SIM_PROMPT);
		}

		/**
		 * Application State changed. Show dialog if necessary
		 */
		public void onApplicationBehaviorChanged(final SyncStrategy applicationStrategy, final boolean isForeground) {
			// finish() on allowTerminate does not return early, so the removal and show steps
			// below still run on the finishing activity.
			logger.v("!!!!!!onApplicationBehaviorChanged() - state: "+mApplication.getApplicationState());

			// Remove dialogs no longer required
			if (applicationStrategy.allowTerminate())
				mAdaptee.finish();
			// Each prompt whose condition is now false is removed; removing an id that was never
			// shown has no effect.
			if (!applicationStrategy.requireNotifyClientUpgrade())
				mAdaptee.removeDialog(CLIENT_TOO_OLD_PROMPT);
			if (!applicationStrategy.requireNotifyTermAndConditionNotYetAccepted())
				mAdaptee.removeDialog(TC_PROMPT);
			if (!applicationStrategy.requireNotifyForNoSim())
				mAdaptee.removeDialog(NO_SIM_PROMPT);
			if (!applicationStrategy.requireNotifyForCslSim())
				mAdaptee.removeDialog(CSL_SIM_PROMPT);
			if (!applicationStrategy.requireNotifyForNoPccwSim())
				mAdaptee.removeDialog(NO_PCCW_SIM_PROMPT);

			// Show dialogs
			// Critical condition checking uses "showDialog"
			if (applicationStrategy.requireNotifyClientUpgrade()) {
				// showDialog builds the dialog through the activity's onCreateDialog only on first
				// use of an id, then reuses it until removeDialog.
				mAdaptee.showDialog(CLIENT_TOO_OLD_PROMPT);
			} else if (applicationStrategy.requireNotifyTermAndConditionNotYetAccepted()) {
				mAdaptee.showDialog(TC_PROMPT);
			} else if (applicationStrategy.requireNotifyForNoSim()) {
				mAdaptee.showDialog(NO_SIM_PROMPT);
			} else if (applicationStrategy.requireNotifyForCslSim()) {
				mAdaptee.showDialog(CSL_SIM_PROMPT);
			} else if (applicationStrategy.requireNotifyForNoPccwSim()) {
				mAdaptee.showDialog(NO_PCCW_SIM_PROMPT);
			}

		}

		/**
		 * Handle dialog creation. Base on the ID to generate & return dialogs
		 */
		public Dialog onCreateDialogBaseImpl(final int id, final Bundle bundle) {
			// Create dialog
			AlertDialog.Builder builder;
			// Stays null for an id not listed below, or when the installed package info cannot be
			// read, and the caller gets that null back.
			AlertDialog alert = null;
			switch(id) {
				// The three SIM prompts can be cancelled; both their OK button and cancelling end
				// the application.
				case NO_SIM_PROMPT:
					builder = new AlertDialog.Builder(mAdaptee);
					builder
							.setMessage(no_sim_prompt_msg)
							.setOnCancelListener(new NoSimCancelListener(this))
							.setTitle(no_sim_prompt_title)
							.setIcon(R.drawable.icon)
							.setPositiveButton(button_ok, new NoSimOkListener(this));
					alert = builder.create();
					break;
				case NO_PCCW_SIM_PROMPT:
					builder = new AlertDialog.Builder(mAdaptee);
					builder
							.setMessage(no_pccw_sim_prompt_msg)
							.setOnCancelListener(new NoPccwSimCancelListener(this))
							.setTitle(no_pccw_sim_prompt_title)
							.setIcon(R.drawable.icon)
							.setPositiveButton(button_ok, new NoPccwSimOkListener(this));
					alert = builder.create();
					break;
				case CSL_SIM_PROMPT:
					builder = new AlertDialog.Builder(mAdaptee);
					builder
							.setMessage(csl_sim_prompt_msg)
							.setOnCancelListener(new CslSimCancelListener(this))
							.setTitle(csl_sim_prompt_title)
							.setIcon(R.drawable.icon)
							.setPositiveButton(button_ok, new CslSimOkListener(this));
					alert = builder.create();
					break;
				// setCancelable(false) leaves accept or decline as the only ways to close this
				// prompt, so it has no cancel listener.
				case TC_PROMPT:
					logger.v("TC dialog");
					builder = new AlertDialog.Builder(mAdaptee);
					builder.setTitle(TC_prompt_title)
							.setIcon(R.drawable.icon)
							.setMessage(TC_prompt_content)
							.setCancelable(false)
							.setPositiveButton(TC_prompt_button_ok, new TcAcceptListener(this))
							.setNegativeButton(TC_prompt_button_cacncel, new TcDeclineListener(this));
					alert = builder.create();
					break;
				case NONETWORK_PROMPT:
					builder = new AlertDialog.Builder(mAdaptee);
					builder.setMessage(no_network_connection_prompt)
							.setCancelable(false)
							.setPositiveButton(button_ok, new NoNetworkOkListener(this));
					alert = builder.create();
					break;
				// Sync starts a manual sync despite roaming; Cancel only closes the prompt.
				case ROAMING_PROMPT:
					builder = new AlertDialog.Builder(mAdaptee);
					builder.setMessage( roaming_prompt_msg )
							.setCancelable(false)
							.setPositiveButton(button_sync, new RoamingSyncListener(this))
							.setNegativeButton(button_cancel, new RoamingCancelListener(this));
					alert = builder.create();
					break;
				case CLIENT_TOO_OLD_PROMPT: {
					// Latest version name from SharedPreferences, defaulting to the installed one
					try {
						// The installed versionName is both the fallback for the stored latest
						// version and the reason for the try block. For example, with no
						// PREF_KEY_LATEST_CLIENT_VERSION stored and 2.0 installed, the message is
						// formatted with 2.0.
						final String my_version = mAdaptee.getPackageManager().getPackageInfo(mAdaptee.getPackageName(), 0).versionName;
						final String latestVersionName = mSharedPreferences.getString("PREF_KEY_LATEST_CLIENT_VERSION", my_version);
						builder = new AlertDialog.Builder(mAdaptee);
						// Unlike the SIM prompts this one has no title; both cancelling and OK end
						// the application.
						builder
								.setMessage(String.format(mAdaptee.getString(R.string.latest_version_to_download), latestVersionName))
								.setOnCancelListener(new ClientTooOldCancelListener(this))
								.setIcon(R.drawable.about)
								.setPositiveButton(button_ok, new ClientTooOldOkListener(this));
						alert = builder.create();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			return alert;
		}

		public void showSyncDialog () {
			// The same instance is also shown by TcAcceptListener and RoamingSyncListener.
			mSyncDialog.show();
		}

		public void dismissSyncDialog () {
			// Cancels only while showing, so calling it when no sync is in progress does nothing.
			if (mSyncDialog.isShowing())
				mSyncDialog.cancel();
		}

		/** Shortcut Related *************************************************** */

		final void addShortcutToHomeScreen() {
			// Broadcasts a launcher install-shortcut request for VoicemailListAct, named with
			// app_name and using the icon drawable; each call sends another request.
			logger.v("Adding shortcut to home screen");
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

			//TODO: Check if the shortcut exists?
			shortcutIntent.setClassName(mAdaptee.getPackageName(), VoicemailListAct.class.getName());
			// NEW_TASK with CLEAR_TOP starts the shortcut in its own task and brings an existing
			// VoicemailListAct to the top instead of stacking another one.
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mAdaptee.getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mAdaptee, R.drawable.icon));
			// A plain action string rather than an Intent constant, read by launchers that accept
			// install-shortcut broadcasts.
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			mAdaptee.sendBroadcast(addIntent);
		}
	}
}
