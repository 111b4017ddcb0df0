package com.oblevel.kmtai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.oblevel.kmtai.db.DbHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: a fresh database per test, a waiting loop for the app's AsyncTasks, a way
 * to leave screens while they load, and a local web server that serves feeds, pages and pictures.
 */
public class TestSupport {

	/** The database helper is a singleton; each test gets one for its own application. */
	public static void resetDatabase() throws Exception {
		Field instance = DbHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * A fresh database whose feed addresses all point at a new local server: http://host/path
	 * becomes server/host/path.
	 */
	public static Server serveLinks() throws Exception {
		resetDatabase();
		Server server = new Server();
		DbHelper helper = DbHelper.getCwSqlLiteHelper(RuntimeEnvironment.getApplication());
		helper.openDatabase().execSQL("UPDATE T_LINKS SET LINK = replace(LINK, 'http://', ?)",
				new Object[] { server.url("/") });
		helper.closeDatabase();
		return server;
	}

	/** Runs the main looper until done holds, giving the background tasks time to finish. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Opens each screen with the background work held, so that it is left while it loads: its
	 * loading dialog shows, and none is left showing once the screen is gone.
	 */
	public static void leaveWhileLoading(Intent... screens) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(work -> { });
		for (Intent screen : screens) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			controller.pause().stop().destroy();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(dialog.isShowing());
			}
		}
	}

	public static class Server {
		private final HttpServer server;
		private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
		private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

		/** Serves what put gave for a path (with its query); with a proxy, for an absolute address. */
		public Server() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String key = exchange.getRequestURI().toString();
				hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
				byte[] body = bodies.get(key);
				// boilerpipe reads only pages that say what they are
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				exchange.close();
			});
			server.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		public int port() {
			return server.getAddress().getPort();
		}

		public Server put(String key, String body) {
			return put(key, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		public Server put(String key, byte[] body) {
			bodies.put(key, body);
			return this;
		}

		public int hits(String key) {
			AtomicInteger count = hits.get(key);
			return count == null ? 0 : count.get();
		}

		public void stop() {
			server.stop(0);
		}
	}

	public static String rss(String... titlesAndLinks) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < titlesAndLinks.length; i += 2) {
			items.append("<item><title>").append(titlesAndLinks[i]).append("</title><link>")
					.append(titlesAndLinks[i + 1]).append("</link><pubDate>Fri, 06 Jun 2014 10:00:00 +0000</pubDate></item>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>"
				+ items + "</channel></rss>";
	}
}
