/*
 * Tests the tracking screen for a dispatched order. The screen loads the current order, shows
 * three map overlays with the car last, and updates the arrival estimate and its labels from
 * broadcasts shaped like those of PassengerTcpService. order logs in, creates the order through
 * the client, sets status 3 and puts the car at 121.50, 31.25. track calls order and then waits
 * until an estimate is shown. push sends one broadcast and idles the main looper, so the screen
 * has handled it before the next assertion.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.PoiOverlay;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckRouteWithSydeDexActivityTest {

	/**
	 * order sets client and orderNo, and the assertions read them later. The exit test uses client
	 * to show that the old session was ended.
	 */
	private EndpointClient client;
	private String orderNo;

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private CheckRouteWithSydeDexActivity track() throws Exception {
		order();
		final CheckRouteWithSydeDexActivity a = Robolectric.buildActivity(CheckRouteWithSydeDexActivity.class).setup().get();
		TestBackend.await(() -> text(a, R.id.arrive_time).length() > 0);
		return a;
	}

	/** Logged in with a dispatched rent-now order from 人民广场 to 外滩, its car about 3.6 km away. */
	private void order() throws Exception {
		client = TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		p.put("pickupX", "121.47");
		p.put("pickupY", "31.23");
		p.put("pickupAddress", "人民广场");
		p.put("unloadX", "121.49");
		p.put("unloadY", "31.24");
		p.put("unloadAddress", "外滩");
		p.put("pickupTime", "0");
		p.put("mileage", "3");
		p.put("carGradeId", "1");
		orderNo = (String) client.requestLeaseCar(p).get("orderNo");
		BackendServer.setOrderStatus(orderNo, 3);
		BackendServer.setCarPosition(orderNo, 121.50, 31.25);
	}

	private static String text(CheckRouteWithSydeDexActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The broadcast PassengerTcpService sends; flag "arrived" or "loadCustomer" (or null). */
	private void push(String flag, double carX, double carY) {
		Intent push = new Intent(PassengerTcpService.class.getName()).putExtra("carX", carX).putExtra("carY", carY);
		// Only a non-null flag is added, as a true boolean extra under that name.
		if (flag != null)
			push.putExtra(flag, true);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		ShadowLooper.idleMainLooper();
	}

	private PoiOverlay car(CheckRouteWithSydeDexActivity a) {
		MapView map = (MapView) a.findViewById(R.id.map);
		// This relies on the car being the last overlay added to the map.
		return (PoiOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
	}

	private void yes() {
		// Presses the positive button of the latest dialog and runs the work the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void currentOrderShowsPickupCarAndDoubledEta() throws Exception {
		CheckRouteWithSydeDexActivity a = track();
		assertEquals("人民广场", text(a, R.id.address));
		assertEquals(3, ((MapView) a.findViewById(R.id.map)).getOverlays().size());
		// 31.25 degrees is 31250000 microdegrees, the car latitude set in order.
		assertEquals(31250000, car(a).getItem(0).getPoint().getLatitudeE6());
		// ~3.6 km at 500 m/min = 8 min, doubled while nobody is on board
		assertEquals(a.getString(R.string.estimate_arrive_time, 16), text(a, R.id.arrive_time));
		// The unsubscribe button's tag must be the order map of the tracked order.
		assertEquals(orderNo, ((Map<?, ?>) a.findViewById(R.id.unsubscribe).getTag()).get("orderNo"));
	}

	@Test
	public void noCurrentOrderLeadsToTheDistributor() throws Exception {
		TestBackend.startAndLogin();
		CheckRouteWithSydeDexActivity a = Robolectric.buildActivity(CheckRouteWithSydeDexActivity.class).setup().get();
		// With no current order, the screen must finish itself and open the distributor.
		TestBackend.await(() -> a.isFinishing());
		assertEquals(DistributorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadableOrderIsRetriedOnRequest() throws Exception {
		BackendServer.start(18080); // not logged in: the order cannot be read
		final CheckRouteWithSydeDexActivity a = Robolectric.buildActivity(CheckRouteWithSydeDexActivity.class).setup().get();
		TestBackend.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && a.getString(R.string.server_busy).equals(String.valueOf(shadowOf(d).getTitle()));
		});
		// Logging in and placing the order before pressing OK lets the retry find an order.
		order();
		yes();
		TestBackend.await(() -> text(a, R.id.arrive_time).length() > 0);
		assertEquals("人民广场", text(a, R.id.address));
	}

	@Test
	public void carPushMovesTheCarAndTheEtaOnlyShrinks() throws Exception {
		final CheckRouteWithSydeDexActivity a = track();
		push(null, 121.475, 31.232);
		// 121.475 is 121475000 in microdegrees. The car is now closer, so the estimate must drop
		// below 16.
		assertEquals(121475000, car(a).getItem(0).getPoint().getLongitudeE6());
		TestBackend.await(() -> !text(a, R.id.arrive_time).contains("16"));
		String nearer = text(a, R.id.arrive_time);
		// A position further away (121.60, 31.30) must move the car but keep the smaller estimate.
		// The sleep and the idle give any estimate request time to come back before the
		// comparison.
		push(null, 121.60, 31.30);
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(121600000, car(a).getItem(0).getPoint().getLongitudeE6());
		assertEquals(nearer, text(a, R.id.arrive_time));
		// Coordinates of 0, 0 must be ignored, so the car stays at 121600000.
		push(null, 0, 0); // no position: the car stays
		assertEquals(121600000, car(a).getItem(0).getPoint().getLongitudeE6());
	}

	@Test
	public void arrivalThenPassengerOnBoardSwitchToTheTripToTheDropOff() throws Exception {
		final CheckRouteWithSydeDexActivity a = track();
		// arrived must show the car-arrived text, and loadCustomer must switch the address to the
		// drop-off, disable unsubscribe and relabel it.
		push("arrived", 0, 0);
		assertEquals(a.getString(R.string.car_arrive), text(a, R.id.arrive_time));
		push("loadCustomer", 0, 0);
		assertEquals("正在前往 外滩", text(a, R.id.address));
		Button unsubscribe = (Button) a.findViewById(R.id.unsubscribe);
		assertFalse(unsubscribe.isEnabled());
		assertEquals("欢迎乘坐", unsubscribe.getText().toString());
		// the next position: ETA to the drop-off, not doubled any more (2.2 km = 5 min)
		push(null, 121.47, 31.23);
		TestBackend.await(() -> text(a, R.id.arrive_time).length() > 0);
		assertEquals(a.getString(R.string.estimate_arrive_time, 5), text(a, R.id.arrive_time));
	}

	@Test
	public void callButtonsDialTheDriverAndTheServiceLine() throws Exception {
		CheckRouteWithSydeDexActivity a = track();
		a.findViewById(R.id.call_driver).performClick();
		yes();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + BackendServer.order(orderNo).get("driverMobileNo"), call.getDataString());
		a.findViewById(R.id.call_service).performClick();
		yes();
		assertEquals("tel:" + a.getString(R.string.service_phone), shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void trafficToggleSwitchesTheMapLayer() throws Exception {
		CheckRouteWithSydeDexActivity a = track();
		MapView map = (MapView) a.findViewById(R.id.map);
		ToggleButton traffic = null;
		// The traffic toggle is found as the map's ToggleButton child, and its effect is read from
		// MapView's private traffic field by reflection.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ToggleButton)
				traffic = (ToggleButton) map.getChildAt(i);
		java.lang.reflect.Field on = MapView.class.getDeclaredField("traffic");
		on.setAccessible(true);
		traffic.performClick();
		assertTrue(on.getBoolean(map));
		traffic.performClick();
		assertFalse(on.getBoolean(map));
	}

	@Test
	public void exitLogsOutAndClosesTheApp() throws Exception {
		final CheckRouteWithSydeDexActivity a = track();
		// exit is called with a null view and then confirmed through the dialog.
		a.exit(null);
		yes();
		assertTrue(a.isFinishing());
		final EndpointClient after = TestBackend.client(); // runs once the logout task is done
		after.execute();
		TestBackend.await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		// The client from before exit must now get statusCode 4001 instead of the order detail.
		assertEquals("4001", client.viewOrderDetail(null).get("statusCode"));
	}
}
