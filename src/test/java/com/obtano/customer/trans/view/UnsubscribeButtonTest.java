/*
 * Robolectric test for the cancel button: it places a lease order through the logged-in client,
 * tags the button with the backend's record of that order, and answers the two prompts the click
 * brings up. answer waits for a shown alert whose message holds the given text and presses its
 * positive button, so prompts are answered in the order they appear.
 */
package com.obtano.customer.trans.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.ui.MainTab;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UnsubscribeButtonTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private void answer(final String text) throws Exception {
		TestBackend.await(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(text);
		});
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void confirmedPromptCancelsTheOrderAndGoesHome() throws Exception {
		EndpointClient client = TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		// Pickup and unload points, mileage and car grade make up the lease request; the new order
		// number comes back in its result.
		p.put("pickupX", "121.47");
		p.put("pickupY", "31.23");
		p.put("unloadX", "121.50");
		p.put("unloadY", "31.25");
		p.put("pickupTime", "0");
		p.put("mileage", "5");
		p.put("carGradeId", "1");
		String orderNo = (String) client.requestLeaseCar(p).get("orderNo");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnsubscribeButton button = new UnsubscribeButton(activity, null);
		// The tag holds the backend's stored map for that order number.
		button.setTag(BackendServer.order(orderNo));

		button.performClick();
		// The first prompt must name the order number, and the second holds the cancellation text.
		answer(orderNo);
		answer("已取消");
		// Idling runs the step posted after the last answer before the started screen is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(MainTab.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The backend record for the order must now hold status 6.
		assertEquals(6, BackendServer.order(orderNo).get("orderStatus"));
	}
}
