package com.pelsavex;

import android.util.Log;

/**
 * simple logger class
 */
public class Logger {
	/**
	 * Every logger writes under this one tag; the per-class name travels in the message prefix
	 * instead.
	 */
	private static final String APP_TAG = "PELSAVEX";
	private final String mLogPrefix;

	/**
	 * @param tagClass
	 *            Logger is created every call. Use this sparingly
	 * @return A logger wrapper
	 */
	public static Logger getLogger(Class<?> tagClass) {
		// Example: a class named SyncService gives the prefix "SyncService: ".
		return new Logger(tagClass.getSimpleName() + ": ");
	}

	/**
	 * @param tag
	 *            Logger is created every call. Use this sparingly
	 * @return A logger wrapper
	 */
	public static Logger getLogger(String tag) {
		return new Logger(tag + ": ");
	}

	/**
	 * @return A logger wrapper without a message prefix
	 */
	public static Logger getLogger() {
		return new Logger();
	}

	private Logger() {
		// A null prefix makes getMsg pass messages through unchanged.
		mLogPrefix = null;
	}

	private Logger(String logPrefix) {
		mLogPrefix = logPrefix;
	}

	private String getMsg(String msg) {
		// Prefix and message are joined with no extra separator; the factories already append ":
		// ".
		return mLogPrefix != null ? mLogPrefix + msg : msg;
	}

	public void i(String msg) {
		Log.i(APP_TAG, getMsg(msg));
	}

	public void i(String msg, Throwable t) {
		Log.i(APP_TAG, getMsg(msg), t);
	}

	public void v(String msg) {
		Log.v(APP_TAG, getMsg(msg));
	}

	public void v(String msg, Throwable t) {
		Log.v(APP_TAG, getMsg(msg), t);
	}

	public void w(String msg) {
		Log.w(APP_TAG, getMsg(msg));
	}

	public void w(String msg, Throwable t) {
		Log.w(APP_TAG, getMsg(msg), t);
	}

	public void e(String msg) {
		Log.e(APP_TAG, getMsg(msg));
	}

	public void e(String msg, Throwable t) {
		Log.e(APP_TAG, getMsg(msg), t);
	}

	public void d(String msg) {
		Log.d(APP_TAG, getMsg(msg));
	}

	public void d(String msg, Throwable t) {
		Log.d(APP_TAG, getMsg(msg), t);
	}
}
