/*
 * Tests logout from the more menu: it ends the server session, stops the TCP service it was given
 * and clears the stored remember-me cookie.
 */
package com.obtano.customer.common.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.MoreMenuActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void logoutEndsTheServerSessionStopsTheTcpServiceAndForgetsTheCookie() throws Exception {
		EndpointClient client = TestBackend.startAndLogin();
		client.getHttpClient().afterSuccessLogin(null);
		// The service is only built, never started. It is handed to the app so that logout has a
		// service to stop.
		PassengerTcpService tcp = Robolectric.buildService(PassengerTcpService.class).get();
		final MoreMenuActivity more = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
		more.getApp().setPassengerTcpService(tcp);

		((ListView) more.findViewById(R.id.menu_list)).performItemClick(null, 7, 0);
		// Row 7 is the logout row when logged in. Logout finishes asynchronously, so the test
		// polls the logon flag.
		TestBackend.await(() -> !more.getApp().isLogon());

		assertTrue(shadowOf(tcp).isStoppedBySelf());
		assertEquals("", more.getSharedPreferences().getString(LoginActivity.SPRING_SECURITY_REMEMBER_ME_COOKIE, ""));
		// A user request from the same client afterwards gets status code 4001 from the stub,
		// showing the server session is gone.
		assertEquals("4001", client.getUser().get("statusCode"));
	}
}
