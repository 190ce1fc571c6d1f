/*
 * Shared setup for the Robolectric tests. startAndLogin starts BackendServer on 18080, fetches a
 * captcha and logs in the seeded mobile. It does this through an EndpointClient whose AsyncTask
 * parts do nothing, so its request methods are called straight from the test thread. await and
 * awaitQueuedTasks poll while advancing the main looper, so posted work and AsyncTask callbacks on
 * the main thread get to run.
 */
package com.obtano.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stub.server.BackendServer;

/** Test helper: a fresh backend stand-in on the app's port, the seeded user logged in, and waiting for async work. */
public class TestBackend {
	public static final String MOBILE = "13800000000";

	public static EndpointClient client() {
		// doInBackground and the post-execute hook are emptied, so this client is used only
		// through its request methods, which return their reply maps.
		return new EndpointClient(RuntimeEnvironment.getApplication()) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
	}

	public static EndpointClient startAndLogin() throws Exception {
		BackendServer.start(18080);
		EndpointClient client = client();
		// getCaptcha has the server issue the captcha that lastCaptcha then supplies to the login
		// parameters.
		client.getCaptcha();
		Map<String, String> params = new HashMap<String, String>();
		params.put("j_username", MOBILE);
		params.put("j_password", "123456");
		params.put("j_captcha_response", BackendServer.lastCaptcha());
		params.put("_spring_security_remember_me", "true");
		// A login that fails, or a reply without "success", stops the calling test here.
		assertTrue((Boolean) client.login(params).get("success"));
		return client;
	}

	/** Runs the main looper (and its clock) until the condition holds; background tasks run meanwhile. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Allows at most ten seconds of wall time. Each round advances the looper clock by 20 ms
		// and sleeps 20 ms so background threads can progress, which is about 250 rounds at most.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** Waits until the AsyncTasks queued so far, which run one after another, have ended. */
	public static void awaitQueuedTasks() throws Exception {
		// A no-op task queued last. AsyncTask sets FINISHED only after its completion has run on
		// the main looper, which await idles, so by then every task queued before it has ended
		// too.
		final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute();
		await(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}
}
