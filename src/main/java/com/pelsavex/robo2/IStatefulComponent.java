package com.pelsavex.robo2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.pelsavex.Logger;

import java.util.HashMap;
import java.util.Set;

/**
 * Interface for stateful components such as StatefulActivity and
 * StatefulActivityGroup.
 */
public interface IStatefulComponent<AppBasedStrategy> {
	/**
	 * Get application instance with correct type
	 * 
	 * @return StatefulApplication with correct state and strategy type
	 */
	public StatefulApplication getStatefulApplication();

	/**
	 * 
	 * @param actionReceivers
	 *            Here you register which receiver to be issued when an action is
	 *            sent
	 */
	public ActionReceivers onCreateLifetimeReceiver(ActionReceivers actionReceivers);

	/**
	 * A callback when notification is issued to change the behavior of the
	 * application
	 */
	public void onApplicationBehaviorChanged(AppBasedStrategy appStrategy, boolean isForeground);

	/**
	 * If anyone need this
	 * 
	 * @param newConfig
	 */
	public void onConfigurationChanged(Configuration newConfig);

	/**
	 * If anyone need this
	 * 
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState);

	/**
	 * Implementations run this after the activity's own onCreate, because it needs
	 * getApplication().
	 */
	public void onCreate(Bundle savedInstanceState);

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();

	public Dialog onCreateDialog(int id, Bundle args);

	public Dialog onCreateDialog(int id);

	public void showDialogCompat(int id, Bundle args);

	public void showDialogCompat(int id);

	public Dialog onCreateDialogCompat(int id, Bundle args);

	/**
	 * Maps action names to the listeners that handle them
	 */
	public class ActionReceivers {
		public interface OnActionReceivedListener {
			public void onActionReceived(Context context, Intent intent, boolean isCurrentBehaviourMatched);
		}

		private HashMap<String, OnActionReceivedListener> mListeners = new HashMap<String, OnActionReceivedListener>();

		public void addActionReceivedListener(String action_name, OnActionReceivedListener listener) {
			mListeners.put(action_name, listener);
		}

		public void clear() {
			mListeners.clear();
		}

		public Set<String> getActions() {
			// Live key view; onCreate copies these names into the receiver's filter once, so
			// actions added later are never received.
			return mListeners.keySet();
		}

		public OnActionReceivedListener getActionReceivedListenerByAction(String action_name) {
			return mListeners.get(action_name);
		}
	}

	/**
	 * Shared implementation that stateful activities delegate to.
	 * 
	 * @param <AppBasedStrategy>
	 * @param <AppState>
	 */
	@TargetApi(8)
	public class IStatefulComponentBase<AppBasedStrategy extends StatefulStrategy, AppState> implements
			IStatefulComponent<AppBasedStrategy> {
		private Logger logger = null;
		private Activity mActivity = null;
		IStatefulComponent mComponent = null;
		StatefulApplication<AppBasedStrategy, AppState> mApp = null;

		/**
		 * Dispatches received actions to the registered listeners.
		 */
		private BroadcastReceiver mAppBehaviorChangeReceiver = new BroadcastReceiver() {
			// Looks up a listener by the intent's action; intents with no action or no listener
			// are dropped.
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null) {
					ActionReceivers.OnActionReceivedListener listener = mActionReceivers
							.getActionReceivedListenerByAction(intent.getAction());
					// The third argument tells the listener whether the activity is between
					// onResume and onPause.
					if (listener != null)
						listener.onActionReceived(context, intent, isForeground);
				}
			}
		};
		ActionReceivers mActionReceivers = new ActionReceivers();

		/**
		 * The component must be both an Activity and an IStatefulComponent, because its lifecycle,
		 * dialogs and callbacks are reached through two references to the same object.
		 */
		public IStatefulComponentBase(Activity component) {
			logger = Logger.getLogger(component.getClass().getSimpleName());
			mActivity = component;
			mComponent = (IStatefulComponent) component;
		}

		@Override
		public StatefulApplication<AppBasedStrategy, AppState> getStatefulApplication() {
			return mApp;
		}

		@Override
		public ActionReceivers onCreateLifetimeReceiver(ActionReceivers actionReceivers) {
			logger.v("onCreateLifetimeReceiver ACTION_APPLICATION_BEHAVIOR_VALIDATED");
			// forward behavior changes of the application to the component
			actionReceivers.addActionReceivedListener(
					"ACTION_APPLICATION_BEHAVIOR_CHANGED", new ActionReceivers.OnActionReceivedListener() {
						@Override
						public void onActionReceived(Context context, Intent intent, boolean isForeground) {
							// The component is called rather than this object, so the activity's
							// own override receives the change.
							mComponent.onApplicationBehaviorChanged(mApp.getApplicationStrategy(), isForeground);
						}
					});
			return actionReceivers;
		}

		/**
		 * A callback when notification is issued to change the behavior of the
		 * application
		 */
		@Override
		public void onApplicationBehaviorChanged(AppBasedStrategy appStrategy,
				boolean isForeground) {
			// Override me
		}

		/**
		 * 
		 * @param newConfig
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Override me
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Override me
		}

		/**
		 * @param savedInstanceState
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The cast assumes the manifest's application class is a StatefulApplication;
			// otherwise a ClassCastException is thrown here.
			mApp = (StatefulApplication<AppBasedStrategy, AppState>) mActivity.getApplication();
			// Listeners must be registered before the filter is built; the filter only takes the
			// actions present at this moment.
			mComponent.onCreateLifetimeReceiver(mActionReceivers);
			IntentFilter filterReceiveStatusUpdated = new IntentFilter();
			Set<String> actions = mActionReceivers.getActions();
			for (String action : actions)
				filterReceiveStatusUpdated.addAction(action);
			// The receiver stays registered from create until the activity finishes, not just
			// while it is in the foreground.
			mActivity.registerReceiver(mAppBehaviorChangeReceiver, filterReceiveStatusUpdated);
		}

		boolean isForeground = false;

		@Override
		public void onResume() {
			// Read by the receiver so that listeners can tell foreground delivery from background
			// delivery.
			isForeground = true;
		}

		@Override
		public void onPause() {
			isForeground = false;
			// A finishing activity unregisters early; nulling the field stops onDestroy from
			// unregistering a second time.
			if (mActivity.isFinishing()) {
				mActivity.unregisterReceiver(mAppBehaviorChangeReceiver);
				mAppBehaviorChangeReceiver = null;
			}
		}

		@Override
		public void onStop() {
			isForeground = false;
		}

		@Override
		public void onDestroy() {
			if (mAppBehaviorChangeReceiver != null) {
				mActivity.unregisterReceiver(mAppBehaviorChangeReceiver);
				mAppBehaviorChangeReceiver = null;
			}
		}

		@Override
		public Dialog onCreateDialog(int id, Bundle args) {
			return mComponent.onCreateDialogCompat(id, args);
		}

		@Override
		public Dialog onCreateDialog(int id) {
			// The one-argument path reaches the component's onCreateDialog(int, Bundle) with the
			// arguments remembered by showDialogCompat; a dialog never shown through it gets null.
			return mComponent.onCreateDialog(id, dialogArgs.get(id));
		}

		private HashMap<Integer, Bundle> dialogArgs = new HashMap<Integer, Bundle>();

		/**
		 * Shows the dialog, removing the cached one first when its previous
		 * arguments differ from the new ones so it gets recreated.
		 */
		@Override
		public final void showDialogCompat(int id, Bundle args) {
			// A cached dialog is removed when the new args differ from the previous ones: another
			// set of keys, or another value under a key, nulls included.
			if (dialogArgs.containsKey(id)) {
				Bundle lastArgs = dialogArgs.get(id);
				boolean differ = lastArgs == null || args == null ? lastArgs != args
						: !lastArgs.keySet().equals(args.keySet());
				if (!differ)
					for (String key : lastArgs.keySet()) {
						Object last = lastArgs.get(key);
						differ |= last == null ? args.get(key) != null : !last.equals(args.get(key));
					}
				if (differ)
					mActivity.removeDialog(id);
			}
			// Stored before showing, so the one-argument onCreateDialog on older platforms can
			// find these args.
			dialogArgs.put(id, args);
			// The Bundle overload of showDialog exists only from API 8 on.
			if (Build.VERSION.SDK_INT >= 8)
				mActivity.showDialog(id, args);
			else
				mActivity.showDialog(id);
		}

		@Override
		public final void showDialogCompat(int id) {
			// An empty Bundle is used, so any earlier non-empty args cause the dialog to be
			// rebuilt.
			mComponent.showDialogCompat(id, new Bundle());
		}

		@Override
		public Dialog onCreateDialogCompat(int id, Bundle args) {
			// Override me
			return null;
		}
	}

}
