/*
 * A RoboListActivity that hands its lifecycle, configuration, behavior-change and dialog callbacks
 * to one IStatefulComponentBase helper built in the constructor. Every lifecycle override runs the
 * framework's handling first and then the helper's. Dialogs are created and shown by the helper
 * alone.
 */
package com.pelsavex.robo2;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;

import roboguice.activity.RoboListActivity;

public class StatefulListActivity<AppStrategy extends StatefulStrategy, AppState> extends RoboListActivity implements
        IStatefulComponent<AppStrategy> {
    /**
     * Set only in the constructor, ahead of any callback, so the forwarding methods can use it
     * without checks.
     */
    private IStatefulComponentBase<AppStrategy, AppState> mIStatefulComponentBase = null;

    @Override
    public StatefulApplication<AppStrategy, AppState> getStatefulApplication() {
        return mIStatefulComponentBase.getStatefulApplication();
    }

    public StatefulListActivity() {
        super();

        // The helper receives this list activity during construction, before onCreate.
        mIStatefulComponentBase = new IStatefulComponentBase<AppStrategy, AppState>(this);
    }

    /**
     * Lifetime receivers are built by the helper; the result passes through unchanged.
     */
    @Override
    public ActionReceivers onCreateLifetimeReceiver(ActionReceivers receivers) {
        return mIStatefulComponentBase.onCreateLifetimeReceiver(receivers);
    }

    @Override
    public void onApplicationBehaviorChanged(AppStrategy strategy, boolean isForeground) {
        mIStatefulComponentBase.onApplicationBehaviorChanged(strategy, isForeground);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Super goes first, so the helper reacts to a configuration the framework has already
        // applied.
        super.onConfigurationChanged(newConfig);
        mIStatefulComponentBase.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the framework saves state here; nothing reaches the helper.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the helper starts on a created activity.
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
        // Super is skipped, so the helper's dialog is returned in place of the framework's.
        return mIStatefulComponentBase.onCreateDialog(id, args);

    }

    @Override
    public Dialog onCreateDialog(int id) {
        return mIStatefulComponentBase.onCreateDialog(id);

    }

    /**
     * Dialog display is forwarded whole; no dialog state is kept in this class.
     */
    @Override
    public void showDialogCompat(int id, Bundle args) {
        mIStatefulComponentBase.showDialogCompat(id, args);
    }

    @Override
    public void showDialogCompat(int id) {
        mIStatefulComponentBase.showDialogCompat(id);
    }

    @Override
    public Dialog onCreateDialogCompat(int id, Bundle args) {
        return mIStatefulComponentBase.onCreateDialogCompat(id, args);
    }
}
