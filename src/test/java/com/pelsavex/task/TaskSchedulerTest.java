/*
 * Tests the debounced commit of TaskScheduler by driving the main looper's clock with idleFor. The
 * Scheduler subclass starts with an empty list as its data set and resets to a new empty list
 * after each commit. It records a copy of every committed data set, and stores the last posted
 * result and the data handed to onFallback, so timers, commit() and fallback() can be checked from
 * outside.
 */
package com.pelsavex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsavex.LocalHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
	static class Scheduler extends TaskScheduler<List<String>, Integer> {
		/**
		 * Commits run in the background, so the list is synchronized and posted is volatile. That
		 * way the test thread, polling through LocalHttp.await, sees their writes.
		 */
		final List<List<String>> commits = Collections.synchronizedList(new ArrayList<List<String>>());
		volatile Integer posted;
		List<String> fellBack;

		Scheduler() {
			super(new ArrayList<String>());
		}

		@Override
		protected List<String> onResetDataset(List<String> middleData) {
			return new ArrayList<String>();
		}

		@Override
		protected Integer doCommitDataSetChange(List<String> dataSet) {
			// A copy is kept so later changes to the same list cannot alter what was recorded.
			commits.add(new ArrayList<String>(dataSet));
			return dataSet.size();
		}

		@Override
		protected void onPostCommit(Integer rst) {
			posted = rst;
		}

		@Override
		protected void onFallback(List<String> unsuccessfulData) {
			fellBack = unsuccessfulData;
		}
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Three changes wait 5000, 2500 then 1250 ms and commit once in the background. */
	@Test
	public void changesWithinToleranceCommitOnce() throws Exception {
		Scheduler s = new Scheduler();
		for (String item : new String[] { "a", "b", "c" }) {
			s.dataset.add(item);
			s.notifyDataSetChanged();
		}
		// All three changes happen at the same clock time, and the last one waits 1250 ms. At 1249
		// ms nothing has committed; one more millisecond commits and resets the data set.
		idleFor(1249);
		assertEquals(3, s.dataset.size());
		idleFor(1);
		assertTrue(s.dataset.isEmpty());
		LocalHttp.await(() -> s.posted != null);
		assertEquals(3, (int) s.posted);
		// Ten more seconds of clock time show that the earlier 5000 and 2500 ms timers do not
		// commit a second time.
		idleFor(10000);
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c")), s.commits);
	}

	/** commit runs at once and leaves nothing pending for the timer. */
	@Test
	public void commitRunsAtOnce() {
		Scheduler s = new Scheduler();
		s.dataset.add("a");
		s.notifyDataSetChanged();
		// commit() runs on the calling thread and returns the result directly: 1 for the one item.
		assertEquals(1, (int) s.commit());
		assertTrue(s.dataset.isEmpty());
		idleFor(10000);
		assertEquals(Arrays.asList(Arrays.asList("a")), s.commits);
	}

	/** fallback hands back the last committed data set, not the one being gathered, and nothing before one. */
	@Test
	public void fallbackHandsBackLastCommittedDataSet() throws Exception {
		Scheduler s = new Scheduler();
		// Before any commit there is nothing to hand back, so onFallback leaves fellBack null.
		s.fallback();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(s.fellBack);
		s.dataset.add("a");
		s.notifyDataSetChanged();
		// 5000 ms is the wait for a single change, so this triggers the first commit, of ["a"].
		idleFor(5000);
		LocalHttp.await(() -> s.posted != null);
		// "b" goes into the data set being gathered, but fallback still hands back the committed
		// ["a"].
		s.dataset.add("b");
		s.fallback();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("a"), s.fellBack);
	}
}
