/*
 * Registry that maps each action name to a single listener for received intents.
 */
package com.pelsavex.robo2;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Set;

public class ActionReceivers {
	public interface OnActionReceivedListener {
		public void onActionReceived(Context context, Intent intent, boolean isCurrentBehaviourMatched);
	}

	private HashMap<String, OnActionReceivedListener> mListeners = new HashMap<String, OnActionReceivedListener>();

	public void addActionReceivedListener(String action_name, OnActionReceivedListener listener) {
		// Registering a name again replaces its earlier listener.
		mListeners.put(action_name, listener);
	}

	public void clear() {
		mListeners.clear();
	}

	/**
	 * Get a list of registered action names
	 */
	public Set<String> getActions() {
		// Returns the map's live key view, so later adds or a clear show through it.
		return mListeners.keySet();
	}

	public OnActionReceivedListener getActionReceivedListenerByAction(String action_name) {
		// Null when no listener is registered for the name.
		return mListeners.get(action_name);
	}
}
