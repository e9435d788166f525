/*
 * Runs a JDK HttpServer on the loopback address for tests. Tests put response bodies into bodies
 * by path, point clients at url(path), read hits(path) afterwards and call stop() when done. The
 * static await pumps the Robolectric main looper while it waits for work that finishes on another
 * thread.
 */
package com.pelsavex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A server on 127.0.0.1 and a free port: serves the given bodies (404 otherwise) and counts hits. */
public class LocalHttp {
	public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	public volatile long delayMillis;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final HttpServer server;

	public LocalHttp() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The hit is counted before the delay and before the lookup, so requests that end in a
			// 404 or are interrupted still count.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			try {
				// delayMillis is read once per request, so a change affects only requests that
				// arrive afterwards. When shutdownNow interrupts a sleeping handler, it returns
				// without sending a response.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				return;
			}
			byte[] body = bodies.get(path);
			// A length of -1 tells HttpServer that no body follows, which suits the 404 case.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A cached pool lets a delayed request run beside others instead of blocking them.
		server.setExecutor(pool);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int hits(String path) {
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	public void stop() {
		// stop(0) does not wait for open exchanges, and shutdownNow interrupts handlers still
		// sleeping out delayMillis.
		server.stop(0);
		pool.shutdownNow();
	}

	/** Idles the main looper until done holds, for work that finishes on another thread. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is 30 s. Each pass first idles the looper so callbacks posted by background
		// work can run, then checks done, and fails with "timed out" once the deadline has passed.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
