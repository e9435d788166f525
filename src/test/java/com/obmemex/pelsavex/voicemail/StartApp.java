package com.obmemex.pelsavex.voicemail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import vvmserver.VoicemailServer;

/**
 * The start: runs the app in Robolectric (the phone) against the server stand-in, on a ready PCCW
 * SIM on the home network; opens the launcher screen, prints what it shows and writes PNGs of it
 * under target/start/, accepts the T&C and shows the list after the sync.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		VoicemailServer server = new VoicemailServer(new File("stubs/server/data"));
		server.start();
		try {
			Phone.home();
			VoicemailListAct list = Robolectric.buildActivity(VoicemailListAct.class).setup().get();
			show(list, "1-first-run");
			Dialog tc = Phone.dialog();
			if (tc instanceof AlertDialog) {
				System.out.println("-- pressing " + ((AlertDialog) tc).getButton(AlertDialog.BUTTON_POSITIVE).getText());
				((AlertDialog) tc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				Phone.runStartedServices();
			}
			show(list, "2-after-sync");
		} finally {
			server.stop();
		}
	}

	private static void show(VoicemailListAct list, String name) throws Exception {
		Phone.idle();
		ListView rows = list.getListView();
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		Phone.idle();
		System.out.println("== " + name);
		System.out.println("title: " + list.getSupportActionBar().getTitle());
		for (int i = 0; i < rows.getChildCount(); i++)
			System.out.println("row " + i + ": " + Phone.texts(rows.getChildAt(i)).replace('\n', ' ').trim());
		Dialog dialog = Phone.dialog();
		if (dialog != null)
			System.out.println("dialog: " + Phone.texts(dialog.getWindow().getDecorView()).replace("\n", " | "));
		File png = new File("target/start/" + name + ".png");
		Phone.screenshot(list, png);
		System.out.println("picture: " + png);
	}
}
