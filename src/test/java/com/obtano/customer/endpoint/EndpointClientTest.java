/*
 * Calls EndpointClient directly against the stub backend, which is started before and stopped
 * after every test. It checks the SMS-code request, which takes its path from the caller's map,
 * and the directions request, which passes the caller's query through.
 */
package com.obtano.customer.endpoint;

import static org.junit.Assert.*;

import com.obtano.customer.TestBackend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EndpointClientTest {
	private EndpointClient client;

	@Before
	public void setUp() throws Exception {
		BackendServer.start(18080);
		client = TestBackend.client();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void smsCodeIsRequestedFromThePathInTheParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("url", "/get_verification_code");
		params.put("mobileNo", "13900000001");
		params.put("isRegist", "true");

		Map<String, Object> reply = client.getSmsVerifyCode(params);

		assertEquals(Boolean.TRUE, reply.get("success"));
		// The stub keeps the code it issued for each mobile, which proves the request reached it.
		assertNotNull(BackendServer.lastSmsCode("13900000001"));
		assertFalse(params.containsKey("url"));
	}

	@Test
	public void directionsAreFetchedWithTheCallersQuery() {
		Map<String, Object> reply = client.requestDirections("origin=31.23,121.47&destination=31.25,121.50&mode=driving");

		assertEquals("OK", reply.get("status"));
		// The reply is walked as routes[0].legs[0].distance.value; any missing level throws a
		// ClassCastException or an IndexOutOfBoundsException instead of failing an assertion.
		Map<?, ?> leg = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) reply.get("routes")).get(0)).get("legs")).get(0);
		assertTrue(Integer.valueOf(((Map<?, ?>) leg.get("distance")).get("value").toString()) > 3000);
	}
}
