/*
 * Robolectric tests of which screen DistributorActivity opens at launch: after a remembered login,
 * after a client-side logout, or when the later-show-login flag is set. The tests share the
 * Robolectric CustomerApplication. They also share the stub BackendServer, which TestBackend
 * starts and tearDown stops.
 */
package com.obtano.customer.common.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.security.util.AutoLoginUtil;
import com.obtano.customer.trans.activity.CheckPickupRouteActivity;
import com.obtano.customer.ui.MainTab;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DistributorActivityTest {
	private CustomerApplication app;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTasks inline on the calling thread, so network work the activity starts during
		// setup() finishes before the assertions read its effects.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = (CustomerApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** Logs the demo user in, then leaves only what survives a restart: prefs and the remember-me cookie. */
	private void loginThenRestart() throws Exception {
		// Logs in against the stub backend first. The cookie store that login leaves in the app is
		// then cut down to the remember-me cookie alone.
		TestBackend.startAndLogin().getHttpClient().afterSuccessLogin(null);
		AutoLoginUtil.enableAutoLogin(app);
		BasicCookieStore store = new BasicCookieStore();
		// The cookie is read from the current store before that store is replaced, so this line
		// must stay above setCookieStore.
		store.addCookie(app.getCookieByName("SPRING_SECURITY_REMEMBER_ME_COOKIE"));
		app.setCookieStore(store);
		// With the logon flag cleared, any login the activity reaches must come from the kept
		// cookie and the preferences set just above.
		app.setLogon(false);
	}

	private String orderUnderWay() {
		Map<String, String> p = new HashMap<String, String>();
		p.put("carGradeId", "1");
		p.put("pickupX", "121.47");
		p.put("pickupY", "31.23");
		p.put("unloadX", "121.50");
		p.put("unloadY", "31.25");
		p.put("mileage", "5");
		// The pickup time is three hours ahead: 3 * 3600 * 1000 = 10,800,000 ms added to now.
		p.put("pickupTime", String.valueOf(System.currentTimeMillis() + 3 * 3600 * 1000));
		String orderNo = (String) TestBackend.client().requestOrder(p).get("orderNo");
		// Sets the status directly on the stub server instead of driving the order there through
		// pushes, and returns the stub's order number.
		BackendServer.setOrderStatus(orderNo, 3);
		return orderNo;
	}

	@Test
	public void rememberedLoginOpensTheRouteOfTheOrderUnderWay() throws Exception {
		loginThenRestart();
		String orderNo = orderUnderWay();

		Robolectric.buildActivity(DistributorActivity.class).setup();

		assertTrue(app.isLogon());
		// The started-service and started-activity queues are separate. This assertion reads the
		// TCP service start; the next line reads the route screen, whose "order" extra is a map
		// holding the same order number.
		assertEquals(PassengerTcpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CheckPickupRouteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(orderNo, ((Map<?, ?>) next.getSerializableExtra("order")).get("orderNo"));
	}

	@Test
	public void afterLogoutTheKeptCookieDoesNotLogInAgain() throws Exception {
		loginThenRestart();
		// The client-side login is ended after the cookie was kept. The activity must then stay
		// logged off and start LoginActivity for result.
		TestBackend.client().getHttpClient().processUserNotLogin();

		DistributorActivity activity = Robolectric.buildActivity(DistributorActivity.class).setup().get();

		assertFalse(app.isLogon());
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void laterShowLoginGoesHomeWithoutLogin() {
		// No backend is started in this test. With this flag set, the activity goes straight to
		// MainTab and finishes itself without any login request.
		app.setLaterShowLogin(true);

		DistributorActivity activity = Robolectric.buildActivity(DistributorActivity.class).setup().get();

		assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
