package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the com.nullwire.trace crash reporter, which no registry serves. An uncaught
 * exception is written as a ".stacktrace" file under the app's files dir before the previous
 * handler runs; the next register() posts the saved traces to the given URL and deletes each one
 * the server accepted.
 */
public class ExceptionHandler {

	public static boolean register(Context context, final String url) {
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					PrintStream out = new PrintStream(new FileOutputStream(
							new File(dir, System.currentTimeMillis() + ".stacktrace")));
					ex.printStackTrace(out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});

		final File[] traces = dir.listFiles((d, name) -> name.endsWith(".stacktrace"));
		if (traces == null || traces.length == 0)
			return false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File trace : traces) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "text/plain");
						OutputStream out = connection.getOutputStream();
						FileInputStream in = new FileInputStream(trace);
						in.transferTo(out);
						in.close();
						out.close();
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
							trace.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		return true;
	}
}
