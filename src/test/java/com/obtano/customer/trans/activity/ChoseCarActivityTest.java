/*
 * Tests ChoseCarActivity, which is started with start and end points, a pickup time and a mileage,
 * lists car types from the backend and requests an order when a choice is confirmed. With a
 * logged-in user, a confirmed choice finishes the screen, opens CheckRouteWithSydeDexActivity and
 * leaves a current order on the server. A start point outside the service area, or a refusal by
 * the server, shows an alert and keeps the screen open.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChoseCarActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void chosenCarTypeIsOrderedAndTheRouteShown() throws Exception {
		TestBackend.startAndLogin();
		// Points are in millionths of a degree, longitude first: 121470000 and 31230000 are 121.47
		// and 31.23.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoseCarActivity.class)
				.putExtra("startPoiItem", new SerializablePoiItem("", 121470000, 31230000, "人民广场", "上海"))
				.putExtra("endPoiItem", new SerializablePoiItem("", 121500000, 31250000, "外滩", "上海"))
				.putExtra("pickupTime", 0L).putExtra("mileage", 5);
		final ChoseCarActivity a = Robolectric.buildActivity(ChoseCarActivity.class, intent).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.car_type_list);
		// The adapter is set only after the backend answers, so a null adapter means the list has
		// not loaded yet.
		TestBackend.await(() -> list.getAdapter() != null);
		assertTrue(list.getAdapter().getCount() > 0);

		shadowOf(list).performItemClick(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.await(() -> a.isFinishing());
		assertEquals(CheckRouteWithSydeDexActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(BackendServer.currentOrderNo(TestBackend.MOBILE));
	}

	/**
	 * Uses the same extras as the first test but varies only the start point; the end stays fixed.
	 */
	private ChoseCarActivity start(int startLongE6, int startLatE6) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoseCarActivity.class)
				.putExtra("startPoiItem", new SerializablePoiItem("", startLongE6, startLatE6, "起点", "上海"))
				.putExtra("endPoiItem", new SerializablePoiItem("", 121500000, 31250000, "外滩", "上海"))
				.putExtra("pickupTime", 0L).putExtra("mileage", 5);
		return Robolectric.buildActivity(ChoseCarActivity.class, intent).setup().get();
	}

	/**
	 * Polls until the latest alert dialog is showing with exactly this message; String.valueOf
	 * turns a null message into text, so the comparison cannot throw.
	 */
	private void alerted(final String message) throws Exception {
		TestBackend.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
	}

	@Test
	public void startOutsideTheServiceAreaListsNoCar() throws Exception {
		BackendServer.start(18080);
		ChoseCarActivity a = start(104065800, 30657400);
		alerted("出发地不在服务范围内");
		// When the start point is refused, no adapter is ever attached to the list.
		assertNull(((ListView) a.findViewById(R.id.car_type_list)).getAdapter());
	}

	@Test
	public void requestRefusedByTheServerStaysOnTheCarTypes() throws Exception {
		BackendServer.start(18080); // not logged in
		final ChoseCarActivity a = start(121470000, 31230000);
		final ListView list = (ListView) a.findViewById(R.id.car_type_list);
		TestBackend.await(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server answers the order request with a login prompt, so the screen neither finishes
		// nor starts anything.
		alerted("请先登录");
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
