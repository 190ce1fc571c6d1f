/*
 * Covers the two route screens: the pick-up route opened from the order detail, and the carry
 * route shown once the passenger is on board. Orders come from TcpLinkTest and the stub backend,
 * and TcpServer.advance moves them forward. Expected arrival times come from a directions request
 * sent through the test client. link holds the PassengerTcpService controller when a test starts
 * one. tearDown clears the AsyncTask executor override, destroys that service and stops both stub
 * servers.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.common.service.TcpLinkTest;
import com.obtano.customer.ui.activity.MyOrderDetailActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;
import stub.server.TcpServer;

@RunWith(RobolectricTestRunner.class)
public class CheckRouteActivityTest {
	/**
	 * Only the pick-up test sets this, so tearDown checks it for null before destroying.
	 */
	private ServiceController<PassengerTcpService> link;

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (link != null) link.destroy();
		TcpServer.stop();
		BackendServer.stop();
	}

	/** The next Intent the app started (all screens share one record). */
	private static Intent next() throws Exception {
		// A one-element array lets the lambda store the intent it found, because a lambda cannot
		// assign a local variable.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call to next consumes
		// exactly one start and keeps polling until one is there.
		TestBackend.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Minutes the directions setting gives from one point to another, as the screens round them. */
	private static int minutes(double fromX, double fromY, double toX, double toY) {
		// Each point is written latitude first, that is y and then x.
		Map<String, Object> r = TestBackend.client().requestDirections("origin=" + fromY + "," + fromX + "&destination=" + toY + "," + toX);
		Map<?, ?> leg = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) r.get("routes")).get(0)).get("legs")).get(0);
		// Seconds are rounded up to whole minutes. For example, 61 s gives (61 + 59) / 60 = 2, 60
		// s gives 1 and 0 s gives 0.
		return (Integer.valueOf(((Map<?, ?>) leg.get("duration")).get("value").toString()) + 59) / 60;
	}

	/** The seeded user's new order, logged in, with the passenger on board (status 4). */
	private static Map<String, Object> carryOrder() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		BackendServer.setOrderStatus(orderNo, 4);
		return BackendServer.order(orderNo);
	}

	private static CheckCarryRouteActivity carryRoute(Map<String, Object> o) {
		// The order map goes in as a Serializable extra named order.
		return Robolectric.buildActivity(CheckCarryRouteActivity.class, new Intent().putExtra("order", (Serializable) o)).setup().get();
	}

	@Test
	public void pickupRouteFromTheDetailFollowsTheCarAndCallsTheDriver() throws Exception {
		// login starts the passenger TCP service, and the controller is kept in link so tearDown
		// can destroy it.
		link = TcpLinkTest.login();
		String orderNo = TcpLinkTest.order();
		// The first advance must make the app open the sent-car notification screen.
		TcpServer.advance(orderNo);
		assertEquals(SentCarNotificationActivity.class.getName(), next().getComponent().getClassName());
		MyOrderDetailActivity detail = Robolectric.buildActivity(MyOrderDetailActivity.class,
				new Intent().putExtra("order", (Serializable) BackendServer.order(orderNo))).setup().get();
		detail.findViewById(R.id.header_right).performClick();
		Intent intent = next();
		assertEquals(CheckPickupRouteActivity.class.getName(), intent.getComponent().getClassName());

		CheckPickupRouteActivity route = Robolectric.buildActivity(CheckPickupRouteActivity.class, intent).setup().get();
		Map<String, Object> o = BackendServer.order(orderNo);
		assertEquals(2, route.mapView.getOverlays().size()); // pick-up and car
		// The expected figure is twice the rounded driving time from car to pick-up. For example,
		// 301 s rounds to 6 minutes, so the screen must show 12.
		int eta = 2 * minutes((Double) o.get("carX"), (Double) o.get("carY"), (Double) o.get("pickupX"), (Double) o.get("pickupY"));
		TestBackend.await(() -> ((TextView) route.findViewById(R.id.arrive_time)).getText().toString().contains(String.valueOf(eta)));

		TcpServer.advance(orderNo); // the car moves half way
		double carY = (Double) BackendServer.order(orderNo).get("carY");
		// The car marker must follow the server's new latitude, compared in microdegrees, so
		// 31.2345 becomes 31234500.
		TestBackend.await(() -> route.carPoint.getLatitudeE6() == (int) Math.round(carY * 1E6));
		// Moving the car must replace its overlay, not add a new one.
		assertEquals(2, route.mapView.getOverlays().size());

		route.findViewById(R.id.call_for_service).performClick();
		// Item 1 of the call dialog must dial the driver's mobile taken from the order.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent call = shadowOf(route).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + o.get("driverMobileNo"), call.getDataString());

		route.findViewById(R.id.check_status).performClick();
		Intent status = shadowOf(route).getNextStartedActivity();
		assertEquals(DistributorActivity.class.getName(), status.getComponent().getClassName());
		DistributorActivity distributor = Robolectric.buildActivity(DistributorActivity.class, status).setup().get();
		// The distributor opened by the status button must forward straight back to the pick-up
		// route screen.
		assertEquals(CheckPickupRouteActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void carryRouteShowsTheDropOffAndThePlainDrivingTime() throws Exception {
		Map<String, Object> o = carryOrder();
		CheckCarryRouteActivity route = carryRoute(o);
		assertEquals(route.getString(R.string.main_discharge_address_colon, o.get("unloadAddress")),
				((TextView) route.findViewById(R.id.address)).getText().toString());
		// The expected time here is the rounded driving time to the drop-off and is not doubled.
		int eta = minutes((Double) o.get("carX"), (Double) o.get("carY"), (Double) o.get("unloadX"), (Double) o.get("unloadY"));
		TestBackend.await(() -> ((TextView) route.findViewById(R.id.arrive_time)).getText().toString()
				.equals(route.getString(R.string.main_estimate_arrive_target_time, eta)));

		route.findViewById(R.id.end_point).performClick();
		// The bubble is read from the last child of the map view, where tapping the end point must
		// add it.
		TextView bubble = (TextView) route.mapView.getChildAt(route.mapView.getChildCount() - 1).findViewById(R.id.map_bubble_text);
		assertEquals(o.get("unloadAddress"), bubble.getText().toString());
	}

	@Test
	public void orderWithoutACarPositionYetOpensAndSaysSo() throws Exception {
		Map<String, Object> o = carryOrder();
		// Removing carX and carY before the screen is built gives an order with no car position.
		o.remove("carX");
		o.remove("carY");
		CheckCarryRouteActivity route = carryRoute(o);
		route.findViewById(R.id.car_point).performClick();
		assertEquals("暂时没有获取到车辆位置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routeFailingAfterTheScreenIsLeftOffersNoRetry() throws Exception {
		Map<String, Object> o = carryOrder();
		List<Runnable> pending = new ArrayList<Runnable>();
		// AsyncTask bodies are queued instead of run. The route request then runs by hand only
		// after the screen has finished and the server has stopped.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		CheckCarryRouteActivity route = carryRoute(o);
		route.finish();
		BackendServer.stop();
		pending.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		// A screen that is already finishing must not show a retry dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
