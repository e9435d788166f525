package com.pelsavex.robo2;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.pelsavex.Logger;

import roboguice.RoboGuice;

/**
 * Holds one application-wide state and strategy; any change of either, once a state exists, reruns
 * validateApplicationBehavior and broadcasts ACTION_APPLICATION_BEHAVIOR_VALIDATED.
 */
public abstract class StatefulApplication<AppStrategy extends StatefulStrategy, AppState> extends Application {
    private static final Logger logger = Logger.getLogger(StatefulApplication.class);

    /**
     * The action string differs from the constant's name; receivers must match the string value,
     * not the name.
     */
    public static final String ACTION_APPLICATION_BEHAVIOR_VALIDATED = "ACTION_APPLICATION_BEHAVIOR_CHANGED";

    private static final String PREF_KEY_MY_VERSION_NAME = "PREF_KEY_MY_VERSION_NAME";
    private static final String PREF_KEY_MY_VERSION_CODE = "PREF_KEY_MY_VERSION_CODE";

    private static StatefulApplication self = null;
    private static PackageInfo myAppPkgInfo = null;
    /**
     * Starts true and stays true if the package lookup in onCreate fails, so StrictMode-free code
     * paths assume debug until proven otherwise.
     */
    private static boolean isDebugBuild = true;

    /**
     * Returns true if the app is a debug build.
     */
    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    /**
     * Returns the current instance of StatefulApplication.
     */
    @SuppressWarnings("unchecked")
    public static <MyApplication> MyApplication getInstance() {
        // Unchecked cast to whatever type the caller asks for; a wrong type fails only where the
        // result is used. Returns null before onCreate has run.
        return (MyApplication) self;
    }

    /**
     * This method is called from within onCreate(), this method exists so that
     * subclasses can perform tasks before validateApplicationState and
     * validateApplicationStrategy are called for the first time.
     */
    protected void onPreValidateApplicationBehavior() {

    }

    protected StatefulEnvironment onCreateEnvironment(boolean isDebugBuild, SharedPreferences sp) {
        return null;
    }

    /**
     * Returns the current instance of an AppEnvironment class.
     */
    @SuppressWarnings("unchecked")
    public <Environment extends StatefulEnvironment> Environment getEnvironment() {
        logger.v("mEnvironment: " + mEnvironment);
        return (Environment) mEnvironment;
    }

    public void validateEnvironment() {
        // Replaces the environment on every call; the default onCreateEnvironment returns null.
        mEnvironment = onCreateEnvironment(isDebugBuild(), mSharedPreferences);
    }

    /**
     * Call to revalidate the applications state and its application behavior.
     */
    public void validateApplicationState() {
        // While a debug state is forced, system events do not overwrite it.
        if (!inDebugState)
            setApplicationState(onValidateApplicationState(mConnectivityManager, mTelephonyManager, mWifiManager,
                    mSharedPreferences, mPowerManager));
    }

    /**
     * Call to set the applications state for use while debugging.
     */
    public void enableDebugApplicationState(AppState state) {
        inDebugState = true;
        setApplicationState(state);
    }

    /**
     * Call to disable debug application states, and go back to regular
     * operation mode, where validateApplication() methods are called to
     * determine the state.
     */
    public void disableDebugApplicationState() {
        inDebugState = false;
        validateApplicationState();
    }

    /**
     * Sets the current state of the application to the passed in value.
     */
    protected void setApplicationState(AppState state) {
        // Identity comparison, not equals: an equal but distinct state object still counts as a
        // change and revalidates behavior.
        if (mState != state) {
            mState = state;

            // Throws if state is null and differs from the current state.
            logger.v("setApplicationState to " + state.toString());

            validateApplicationBehavior();
        }
    }

    /**
     * Re-evaluates the application strategy and sets it as the current one.
     */
    public void validateApplicationStrategy() {
        setApplicationStrategy(onValidateApplicationStrategy(mSharedPreferences));
    }

    /**
     * Sets the given strategy as the current strategy. Overwriting any previous
     * strategies.
     */
    public void setApplicationStrategy(AppStrategy strategy) {
        // Strategies are compared by simple class name, so a new instance of the same class is
        // ignored and the old instance stays. A null strategy throws here once one is set.
        if (mStrategy == null || !mStrategy.getClass().getSimpleName().equals(strategy.getClass().getSimpleName())) {
            mStrategy = strategy;

            logger.v("setApplicationStrategy to " + mStrategy.getClass().getSimpleName());

            // our strategy has changed, validate the new applications
            // behaviors.
            if (mState != null) {
                validateApplicationBehavior();
            }
        }
    }

    /**
     * Returns the current application strategy.
     */
    public AppStrategy getApplicationStrategy() {
        return mStrategy;
    }

    /**
     * Returns the current application state.
     */
    public AppState getApplicationState() {
        return mState;
    }

    /**
     * Lets the current strategy react to the application state and broadcasts
     * that the behavior was validated.
     */
    public void validateApplicationBehavior() {
        // Runs on every state change and strategy change, even if mStrategy is still null.
        onValidateApplicationBehavior(mStrategy);

        // Always broadcast when we change the behavior.
        Intent behaviorChangedIntent = new Intent(ACTION_APPLICATION_BEHAVIOR_VALIDATED);
        sendBroadcast(behaviorChangedIntent);
    }

    @Inject
    protected ConnectivityManager mConnectivityManager;
    @Inject
    protected TelephonyManager mTelephonyManager;
    @Inject
    protected WifiManager mWifiManager;
    @Inject
    protected SharedPreferences mSharedPreferences;
    @Inject
    protected PowerManager mPowerManager;

    /**
     * Subclasses may override this method and react to the current application
     * state.
     */
    protected void onValidateApplicationBehavior(AppStrategy strategy) {
        if (strategy != null) {
            logger.v("strategy: " + strategy.getClass().getSimpleName());
        }

        if (mState != null) {
            logger.v("state: " + mState.toString());
        }
    }

    /**
     * Subclasses should override this method in order to validate the current
     * application system state, i.e. whether or not there is an active internet
     * connection, mobile conenction, bluetooth, wifi, voip phone etc. This
     * method will only ever be called when the application is in full
     * operation mode, not while debugging.
     */
    protected abstract AppState onValidateApplicationState(ConnectivityManager mConnectivityManager,
            TelephonyManager mTelephonyManager, WifiManager mWifiManager, SharedPreferences mSharedPreferences,
            PowerManager mPowerManager);

    /**
     * Subclasses should override this method in order to return the strategy
     * that needs to be set due to our current state. Subclasses may check the
     * currently set state by using getApplicationState() method of the class.
     */
    protected abstract AppStrategy onValidateApplicationStrategy(SharedPreferences mSharedPreferences);

    /*
     * Gets called when the apps version name differs from the previously
     * stored one.
     */
    protected void onApplicationUpgrade(String last_version, String my_version) {

    }

    /*
     * Gets called when the apps version code differs from the previously
     * stored one.
     */
    protected void onApplicationUpgrade(int last_version, int my_version) {

    }

    /**
     * Returns the lower-cased version name of this app as defined by the
     * package manager.
     */
    public String getAppVersionName() {
        // Throws if onCreate could not load the package info.
        return myAppPkgInfo.versionName.toLowerCase();
    }

    /**
     * Returns the version code of this app as defined by the package manager.
     */
    public int getAppVerwsionCode() {
        return myAppPkgInfo.versionCode;
    }

    @TargetApi(9)
    @Override
    public void onCreate() {
        super.onCreate();

        // Injection must come first; the version check and validation below read the injected
        // preferences and managers.
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);

        StatefulApplication.self = this;

        try {
            StatefulApplication.myAppPkgInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // A manifest without a version name counts as the empty name.
            if (myAppPkgInfo.versionName == null)
                myAppPkgInfo.versionName = "";
            // Debug is decided by the manifest's debuggable flag, not by build configuration.
            isDebugBuild = (myAppPkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            logger.v("isDebugBuild: " + isDebugBuild);

            validateEnvironment();
            logger.v("mEnvironment: " + mEnvironment);

            // Setup StrictMode.
            if (isDebugBuild && Build.VERSION.SDK_INT >= 9) {

                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                        .detectNetwork().penaltyLog().build());

                // penaltyDeath kills the process on a leaked SQLite object in debug builds.
                StrictMode
                        .setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                                .penaltyDeath().build());
            }

            // Check Upgrade status.
            {
                String my_version = myAppPkgInfo.versionName;
                // An empty default means a first install always looks like an upgrade from "".
                String last_version = mSharedPreferences.getString(PREF_KEY_MY_VERSION_NAME, "");

                if (!(my_version.equals(last_version))) {
                    this.onApplicationUpgrade(last_version, my_version);
                    // The stored value is written only after the hook returns, so a hook that
                    // throws is called again on the next start.
                    mSharedPreferences.edit().putString(PREF_KEY_MY_VERSION_NAME, my_version).commit();
                }

                int my_version_code = myAppPkgInfo.versionCode;
                // -1 marks a first install; onApplicationUpgrade then receives -1 as the last
                // version code.
                int last_version_code = mSharedPreferences.getInt(PREF_KEY_MY_VERSION_CODE, -1);

                if (last_version_code != my_version_code) {
                    this.onApplicationUpgrade(last_version_code, my_version_code);
                    mSharedPreferences.edit().putInt(PREF_KEY_MY_VERSION_CODE, my_version_code).commit();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This particular method, allows subclasses to hook into the behavior
        // of
        // initial state validations. So that state and strategy validations can
        // both depend upon conditions computed by
        // onPreValidateApplicationBehavior.
        onPreValidateApplicationBehavior();

        // Strategy is set before state so the first state change validates behavior once with a
        // strategy present; a listener may report the phone's state as soon as it is registered.
        validateApplicationStrategy();

        // Overwrites the injected TelephonyManager with the system service before listening.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(mWifiBroadcastReceiver, wifiIntentFilter);

        IntentFilter networkIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(mNetworkStateReceiver, networkIntentFilter);

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, screenIntentFilter);

        validateApplicationState();
    }

    protected int lastCallState;
    protected String lastIncomingNumber;
    protected int lastDataConnectionState;
    protected ServiceState lastServiceState;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            logger.v("onCallStateChanged");

            // Kept for subclasses' onValidateApplicationState; updated before revalidating so it
            // sees the new value.
            lastCallState = state;
            lastIncomingNumber = incomingNumber;

            // TODO, who needs to know when the phone state changes?
            validateApplicationState();
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            // Logs the same text as onCallStateChanged, so the two events are indistinct in the
            // log.
            logger.v("onCallStateChanged");

            lastDataConnectionState = state;

            // TODO, who needs to know when the phone state changes?
            validateApplicationState();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            logger.v("onServiceStateChanged: " + serviceState.getState());

            lastServiceState = serviceState;

            // TODO, who needs to know when the phone state changes?
            validateApplicationState();
        }
    };

    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.v("mWifiBroadcastReceiver");
            validateApplicationState();
        }
    };

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.v("mNetworkStateReceiver");
            validateApplicationState();
        }
    };

    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.v("mScreenReceiver");
            validateApplicationState();
        }
    };

    private boolean inDebugState = false;

    private StatefulEnvironment mEnvironment = null;
    private AppState mState = null;
    private AppStrategy mStrategy = null;
}
