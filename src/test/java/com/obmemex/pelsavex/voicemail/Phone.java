package com.obmemex.pelsavex.voicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's part in tests and in the start: SIM, network, broadcasts, running the services the
 * app started, and reading what a screen shows.
 */
public class Phone {
	public static final String SUBSCRIBER = "454190000000001";

	public static SmartVisualVoiceMailApplication app() {
		return (SmartVisualVoiceMailApplication) RuntimeEnvironment.getApplication();
	}

	/** A ready SIM with the given subscriber id on the given network, then a connectivity event. */
	public static void network(String subscriberId, int type, boolean connected, boolean roaming) {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSubscriberId(subscriberId);
		shadowOf(telephony).setIsNetworkRoaming(roaming);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	/** A ready PCCW SIM on the home mobile network. */
	public static void home() {
		network(SUBSCRIBER, ConnectivityManager.TYPE_MOBILE, true, false);
	}

	/** The T&C were accepted on a ready PCCW SIM on the home mobile network. */
	public static void accepted() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("keyTcAccepted", true).commit();
		home();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service start the app asked for, in order, as the phone would. */
	public static int runStartedServices() {
		Application app = app();
		int count = 0;
		Intent intent;
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent();
			idle();
			count++;
		}
		return count;
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts a view tree shows, in order, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Draws the activity's window and the open dialog, if any, into PNG files. */
	public static void screenshot(Activity activity, File png) throws IOException {
		png.getParentFile().mkdirs();
		draw(activity.getWindow().getDecorView(), png);
		Dialog dialog = dialog();
		if (dialog != null)
			draw(dialog.getWindow().getDecorView(), new File(png.getPath().replace(".png", "-dialog.png")));
	}

	private static void draw(View view, File png) throws IOException {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
