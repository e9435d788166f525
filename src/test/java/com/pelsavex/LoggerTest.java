/*
 * Checks through Robolectric's ShadowLog that Logger writes each Android log level under the
 * single tag PELSAVEX, with or without a throwable. It also checks the "Class: " or "Name: "
 * prefix, and that a logger made without a name writes no prefix.
 */
package com.pelsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	/** Every level writes under the one tag, with the class, name or no prefix before the message. */
	@Test
	public void writesEveryLevelUnderOneTagWithPrefix() {
		// Clearing first keeps log entries from earlier tests from shifting the indices checked
		// below.
		ShadowLog.clear();
		Throwable t = new Throwable();
		Logger log = Logger.getLogger(LoggerTest.class);
		log.v("m");
		log.d("m");
		log.i("m");
		log.w("m");
		log.e("m");
		log.v("m", t);
		log.d("m", t);
		log.i("m", t);
		log.w("m", t);
		log.e("m", t);
		Logger.getLogger("Sync").i("m");
		Logger.getLogger().i("m");
		List<LogItem> logs = ShadowLog.getLogsForTag("PELSAVEX");
		int[] levels = { Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR };
		// 12 entries: ten from the class logger (five plain, five with t), one from "Sync" and one
		// from the unnamed logger.
		assertEquals(12, logs.size());
		for (int i = 0; i < 10; i++) {
			// i % 5 maps both passes of five onto VERBOSE through ERROR. The first five entries
			// carry no throwable and the next five carry t itself.
			assertEquals(levels[i % 5], logs.get(i).type);
			assertEquals("LoggerTest: m", logs.get(i).msg);
			assertSame(i < 5 ? null : t, logs.get(i).throwable);
		}
		assertEquals("Sync: m", logs.get(10).msg);
		assertEquals("m", logs.get(11).msg);
	}
}
