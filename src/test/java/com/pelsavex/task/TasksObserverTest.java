package com.pelsavex.task;

import static org.junit.Assert.assertEquals;

import com.pelsavex.task.TasksObserver.TaskObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksObserverTest {
	static class Observer extends TasksObserver {
		int first, last;

		@Override
		protected void onFirstTaskStarted() {
			first++;
		}

		@Override
		protected void onLastTaskCompleted() {
			last++;
		}
	}

	/**
	 * The first start is heard once; the end is heard only when no watched task still runs, an
	 * interruption counts as an end, and a task no longer watched does not hold it back.
	 */
	@Test
	public void firstStartedOnceLastCompletedWhenNoneRuns() {
		Observer observer = new Observer();
		TaskObservable a = new TaskObservable(), b = new TaskObservable(), c = new TaskObservable();
		a.addObserver(observer);
		b.addObserver(observer);
		c.addObserver(observer);
		a.notifyTaskStarted();
		b.notifyTaskStarted();
		c.notifyTaskStarted();
		assertEquals(1, observer.first);
		a.notifyTaskCompleted();
		assertEquals(0, observer.last);
		b.notifyTaskInterrupted();
		assertEquals(0, observer.last);
		c.deleteObserver(observer);
		a.notifyTaskCompleted();
		assertEquals(1, observer.last);
		a.notifyTaskStarted();
		assertEquals(2, observer.first);
	}
}
