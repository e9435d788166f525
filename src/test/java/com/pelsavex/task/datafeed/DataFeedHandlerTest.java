/*
 * Tests the JSON and XML data feed handlers against a LocalHttp server that is created with two
 * bodies before each test and stopped after it. Json and Xml only supply a target class, the URL
 * and, for Json, offline mode and a 2 s timeout. Heard counts every listener callback so
 * LocalHttp.await can wait for the n-th one. The tests cover in-memory reuse, listener calls,
 * timeouts and the offline file cache.
 */
package com.pelsavex.task.datafeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelsavex.LocalHttp;
import com.pelsavex.task.TasksObserver.TaskState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DataFeedHandlerTest {
	public static class Feed {
		String name;
	}

	@Root(name = "feed")
	public static class XmlFeed {
		@Element
		public String name;
	}

	static class Json extends JsonDataFeedHandler<Feed> {
		String url;
		boolean offline;

		@Override
		protected Class getTargetClass() {
			return Feed.class;
		}

		@Override
		protected String getDataFeedUrl() {
			return url;
		}

		@Override
		protected boolean shouldEnableOfflineMode() {
			return offline;
		}

		@Override
		protected int getQueryTimeoutInSeconds() {
			return 2;
		}
	}

	static class Xml extends XMLDataFeedHandler<XmlFeed> {
		String url;

		@Override
		protected Class getTargetClass() {
			return XmlFeed.class;
		}

		@Override
		protected String getDataFeedUrl() {
			return url;
		}
	}

	static class Heard<E> implements DataFeedHandler.DataFeedListener<E> {
		E entity;
		Exception failure;
		/**
		 * Counts successes and failures together, so a wait on calls == n waits for the n-th
		 * callback of either kind.
		 */
		int calls;

		@Override
		public void onEntityReady(E e) {
			entity = e;
			calls++;
		}

		@Override
		public void onRetrieveDataFailed(Exception e) {
			failure = e;
			calls++;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private LocalHttp server;

	@Before
	public void start() throws Exception {
		server = new LocalHttp();
		server.bodies.put("/feed.json", "{\"name\":\"one\"}".getBytes(StandardCharsets.UTF_8));
		server.bodies.put("/feed.xml", "<feed><name>one</name></feed>".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** prepare loads and parses; the same URL is answered from memory until reset. */
	@Test
	public void prepareLoadsOnceUntilReset() throws Exception {
		Json json = new Json();
		json.url = server.url("/feed.json");
		Feed feed = json.prepare(context);
		assertEquals("one", feed.name);
		// A second prepare for the same URL returns the same instance without a request; reset()
		// drops it and returns the handler, so the chained prepare fetches again.
		assertSame(feed, json.prepare(context));
		assertEquals(1, server.hits("/feed.json"));
		json.reset().prepare(context);
		assertEquals(2, server.hits("/feed.json"));
	}

	/** The listener hears the entity, then the same entity from memory, then a failed load. */
	@Test
	public void prepareAsyncTellsListener() throws Exception {
		Xml xml = new Xml();
		Heard<XmlFeed> heard = new Heard<XmlFeed>();
		xml.setDataFeedListener(heard);
		xml.url = server.url("/feed.xml");
		xml.prepareAsync(context);
		LocalHttp.await(() -> heard.calls == 1);
		assertEquals("one", heard.entity.name);
		assertEquals(TaskState.COMPLETED, xml.getTaskState());
		XmlFeed first = heard.entity;
		xml.prepareAsync(context);
		// Answered from memory, the listener is called during prepareAsync itself: calls reaches 2
		// without waiting and the server sees no new hit.
		assertEquals(2, heard.calls);
		assertSame(first, heard.entity);
		assertEquals(1, server.hits("/feed.xml"));
		xml.url = server.url("/missing.xml");
		// The unknown path gets a 404 from LocalHttp, which reaches onRetrieveDataFailed with
		// "404" in the message.
		xml.prepareAsync(context);
		LocalHttp.await(() -> heard.calls == 3);
		assertTrue(heard.failure.getMessage().contains("404"));
	}

	/**
	 * A load still running after the timeout is dropped and reported as "Query too long"; the timer
	 * of a finished load leaves the next load alone.
	 */
	@Test
	public void slowQueryTimesOut() throws Exception {
		Json json = new Json();
		Heard<Feed> heard = new Heard<Feed>();
		json.setDataFeedListener(heard);
		json.url = server.url("/feed.json");
		json.prepareAsync(context);
		LocalHttp.await(() -> heard.calls == 1);
		// 1500 ms of the first load's 2 s timer have passed, so it has 500 ms left when the second
		// load starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The server now holds each response for 1000 ms of real time, while the looper's clock
		// moves only through idleFor.
		server.delayMillis = 1000;
		server.bodies.put("/next.json", "{\"name\":\"next\"}".getBytes(StandardCharsets.UTF_8));
		json.url = server.url("/next.json");
		json.prepareAsync(context);
		// Firing the first load's leftover timer here must not cancel the second load, whose
		// "next" result still arrives without a failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the first load's timer
		LocalHttp.await(() -> heard.calls == 2);
		assertEquals("next", heard.entity.name);
		assertNull(heard.failure);

		json.url = server.url("/feed.json");
		json.prepareAsync(context);
		// A second prepareAsync while a load is running throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> json.prepareAsync(context));
		// Two seconds of looper time pass almost at once in real time, so the 2 s timeout fires
		// before the server's 1000 ms delay ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Query too long", heard.failure.getMessage());
		LocalHttp.await(() -> json.getTaskState() == TaskState.INTERRUPTED);
		// When the task reaches INTERRUPTED, the timeout is the only new callback, so calls is 3.
		assertEquals(3, heard.calls);
	}

	/** Offline mode keeps the first download in the cache dir and reads it from there. */
	@Test
	public void offlineModeReadsCachedFile() throws Exception {
		Json json = new Json();
		json.offline = true;
		json.url = server.url("/feed.json");
		assertEquals("one", json.prepare(context).name);
		// With offline mode on, the first download is written to cacheDir as feed.json.
		assertTrue(new File(context.getCacheDir(), "feed.json").exists());
		server.bodies.put("/feed.json", "{\"name\":\"two\"}".getBytes(StandardCharsets.UTF_8));
		// Changing the server's body to "two" has no effect: after reset the handler reads "one"
		// from the file, and the hit count stays at 1.
		assertEquals("one", json.reset().prepare(context).name);
		assertEquals(1, server.hits("/feed.json"));
	}
}
