/*
 * Robolectric test for the route check button: with the seeded user logged in and the order from
 * TcpLinkTest given status 3 on the backend, a button on a bare activity is clicked before it
 * holds any order and must start MainTab.
 */
package com.obtano.customer.trans.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obtano.customer.TestBackend;
import com.obtano.customer.common.service.TcpLinkTest;
import com.obtano.customer.ui.MainTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckRouteButtonTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void clickedBeforeItsOrderIsSetGoesHome() throws Exception {
		TestBackend.startAndLogin();
		BackendServer.setOrderStatus(TcpLinkTest.order(), 3);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Created with null attributes and no tag, so the button has no order of its own when
		// clicked.
		new CheckRouteButton(activity, null).performClick();
		// The check goes through the backend, so the test waits for a screen to be started.
		TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
