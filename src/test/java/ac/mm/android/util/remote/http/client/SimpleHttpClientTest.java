/*
 * Starts a local HttpServer on a free port whose handlers script each case: login sets a cookie
 * and returns nested JSON, get_user echoes the Cookie header, order fails once and then succeeds,
 * missing returns 404, and zipped returns a gzip body. Each test fetches through the application's
 * default SimpleHttpClient. They check JSON decoding, POST or GET depending on params, the added
 * _t parameter, cookie reuse, the error screen's retry loop, gzip decoding, and that 404 replies
 * give null without using up pooled connections.
 */
package ac.mm.android.util.remote.http.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.activity.HandleErrorActivity;
import ac.mm.android.app.ExpandApplication;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// CustomerApplication (the manifest's) is not compiled yet; its base class is enough here.
@RunWith(RobolectricTestRunner.class)
@Config(application = ExpandApplication.class)
public class SimpleHttpClientTest {

	private HttpServer server;
	private String base;
	/**
	 * Each request's method plus its body or query, in arrival order.
	 */
	private final List<String> seen = new ArrayList<String>();
	/**
	 * The server runs handlers on its own threads, so the call count is atomic.
	 */
	private final AtomicInteger orderCalls = new AtomicInteger();
	private ExpandApplication app;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", ex -> {
			seen.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Set-Cookie", "SID=abc; Path=/");
			// The reply mixes a nested object, an array holding an object, an inner array and a
			// null, so every decoded JSON shape is covered.
			reply(ex, 200, "{\"statusCode\":\"0000\",\"user\":{\"name\":\"张三\",\"age\":3},\"cars\":[{\"no\":\"A1\"},[1,2],null]}");
		});
		server.createContext("/get_user", ex -> {
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getQuery());
			reply(ex, 200, "{\"cookie\":\"" + ex.getRequestHeaders().getFirst("Cookie") + "\"}");
		});
		server.createContext("/order", ex -> {
			// The first call gets a 500, which sends the client to the error screen; the retry
			// gets a 200.
			if (orderCalls.incrementAndGet() == 1) {
				reply(ex, 500, "busy");
			} else {
				reply(ex, 200, "{\"ok\":true}");
			}
		});
		server.createContext("/missing", ex -> reply(ex, 404, "no such page"));
		server.createContext("/zipped", ex -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer before the size is read.
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			// The declared length is the compressed size.
			ex.sendResponseHeaders(200, zipped.size());
			ex.getResponseBody().write(zipped.toByteArray());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = (ExpandApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The declared length must count bytes, not characters: "张三" alone is 6 bytes in UTF-8.
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void postThenGetKeepsCookieAndDecodesNestedJson() {
		SimpleHttpClient client = app.getDefaultSimpleHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", "13800000000");
		Map<String, Object> login = client.fetchJsonObject(base + "/login", params);

		assertEquals("张三", ((Map<String, Object>) login.get("user")).get("name"));
		List<Object> cars = (List<Object>) login.get("cars");
		// JSON arrays decode to ArrayList, and numbers decode to Integer, as cars.get(1) shows.
		assertTrue(cars instanceof ArrayList);
		assertEquals("A1", ((Map<String, Object>) cars.get(0)).get("no"));
		assertEquals(2, ((List<Object>) cars.get(1)).get(1));
		assertNull(cars.get(2));
		// With params the request is a POST whose body holds them plus a _t field.
		assertTrue(seen.get(0), seen.get(0).startsWith("POST ") && seen.get(0).contains("mobile=13800000000") && seen.get(0).contains("_t="));

		Map<String, Object> user = client.fetchJsonObject(base + "/get_user", null);
		// The SID cookie set by login is sent again on the next request.
		assertEquals("SID=abc", user.get("cookie"));
		// With null params the request is a GET whose query holds only _t.
		assertTrue(seen.get(1), seen.get(1).startsWith("GET _t="));
	}

	@Test
	public void serverErrorShowsErrorScreenAndRetryRepeatsRequest() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		final Object[] result = new Object[1];
		// A blocked retry needs a worker thread: on the main thread the blocker returns at once.
		Thread worker = new Thread(() -> result[0] = app.getDefaultSimpleHttpClient().fetchJsonObject(base + "/order", params));
		worker.start();

		Intent intent = null;
		// Polls at most 100 times 50 ms, about 5 s, until the error screen has been started and
		// the worker is waiting as an observer.
		for (int i = 0; i < 100 && (intent == null || app.getThreadBinderObservable().countObservers() == 0); i++) {
			if (intent == null) {
				intent = shadowOf(app).getNextStartedActivity();
			}
			Thread.sleep(50);
		}
		assertEquals(HandleErrorActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra(HandleErrorActivity.CONTENT).startsWith("连接服务器异常"));

		HandleErrorActivity activity = Robolectric.buildActivity(HandleErrorActivity.class, intent).setup().get();
		// Retry releases the waiting worker, which then repeats the request.
		findButton(activity.getWindow().getDecorView(), "重试").performClick();
		worker.join(10000);

		assertTrue(activity.isFinishing());
		// Exactly two calls: the failed one and the retry.
		assertEquals(2, orderCalls.get());
		assertEquals(Boolean.TRUE, ((Map<?, ?>) result[0]).get("ok"));
	}

	@Test
	public void gzipReplyIsRead() {
		assertEquals(Boolean.TRUE, app.getDefaultSimpleHttpClient().fetchJsonObject(base + "/zipped", null).get("ok"));
	}

	/** The default client pools two connections per host: a reply left unread would hold one for good. */
	@Test
	public void missingPagesGiveNullAndFreeTheirConnections() throws Exception {
		final SimpleHttpClient client = app.getDefaultSimpleHttpClient();
		final List<Object> results = new ArrayList<Object>();
		Thread worker = new Thread(() -> {
			// Three rounds of two calls give six results; if a 404 reply kept its connection, the
			// third call would block, the join would time out, and the list would be shorter than
			// six.
			for (int i = 0; i < 3; i++) {
				results.add(client.fetchEntity(base + "/missing", null));
				results.add(client.fetchString(base + "/missing", null));
			}
		});
		// A daemon thread keeps a stuck worker from holding the JVM open.
		worker.setDaemon(true);
		worker.start();
		worker.join(10000);
		assertEquals(Collections.nCopies(6, null), results);
	}

	private static Button findButton(View view, String text) {
		// No trimming here, so the label must match exactly.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
