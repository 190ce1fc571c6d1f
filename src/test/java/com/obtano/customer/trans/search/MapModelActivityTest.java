/*
 * Robolectric tests for the map screen that picks a start point for the general booking tab. Each
 * test opens the booking tab against the backend from BackendServer, opens the map from it for a
 * result, feeds simulated GPS fixes or touches, and checks what the map hands back. setUp must run
 * before openMap, because it grants the location permission and enables the GPS provider the map
 * listens on; a test that wants GPS off changes that before opening the map. confirm links the two
 * screens by passing the map's result back to the booking tab, so assertions can read both.
 */
package com.obtano.customer.trans.search;

import static com.obtano.customer.trans.search.SearchSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.trans.view.RectBoxOverlay;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.Overlay;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapModelActivityTest {
	private GeneralRentActivity rent;
	/**
	 * The map request made by the booking tab: its intent builds the map, and confirm later
	 * answers it with the map's result.
	 */
	private ShadowActivity.IntentForResult request;
	private MapModelActivity map;
	/**
	 * Shadow of the system location manager; locate pushes fixes through it, and tests count its
	 * GPS listeners.
	 */
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestBackend.startAndLogin();
		// open also waits until the tab has loaded its service ranges, so the map built from the
		// tab's request sees them, unlike the map built from an empty intent in the no-ranges
		// test.
		rent = open(GeneralRentActivity.class, null);
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next setUp can start the server and log in afresh.
		BackendServer.stop();
	}

	private void openMap() {
		rent.findViewById(R.id.start_map).performClick();
		// The click starts the map for a result; the request is kept and the queue cleared so the
		// same start is not read again later.
		request = shadowOf(rent).getNextStartedActivityForResult();
		shadowOf(rent).clearNextStartedActivities();
		map = Robolectric.buildActivity(MapModelActivity.class, request.intent).setup().get();
	}

	private void locate(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		locations.simulateLocation(l);
		// Idling the main looper delivers the fix to the map's listener before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the looked-up address in the marker's bubble, confirms, and hands the result back. */
	private SerializablePoiItem confirm() throws Exception {
		// A non-empty bubble shows the address lookup has come back, so confirming before this
		// could return an item without its address.
		TestBackend.await(() -> {
			TextView t = (TextView) map.findViewById(R.id.map_bubble_text);
			return t != null && t.getText().length() > 0;
		});
		map.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Intent result = shadowOf(map).getResultIntent();
		// Handing the result to the booking tab lets tests check how the tab shows the chosen
		// start.
		shadowOf(rent).receiveResult(request.intent, Activity.RESULT_OK, result);
		return (SerializablePoiItem) result.getSerializableExtra("startPoiItem");
	}

	@Test
	public void firstFixBecomesTheStartWithItsAddress() throws Exception {
		openMap();
		// Counts the range boxes among the map's overlays; two are expected when the map is opened
		// from the general tab.
		int boxes = 0;
		for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
			boxes += o instanceof RectBoxOverlay ? 1 : 0;
		assertEquals(2, boxes);
		locate(31.2304, 121.4737);
		SerializablePoiItem start = confirm();
		assertTrue(start.getTitle().contains("人民广场"));
		// 31.2304 degrees is 31230400 in millionths of a degree, so the start is exactly the
		// simulated fix.
		assertEquals(31230400, start.getLatitudeE6());
		assertEquals(start.getTitle(), ((TextView) rent.findViewById(R.id.start_address)).getText().toString());
	}

	@Test
	public void pointPickedStaysWhenTheScreenComesBackAndLocatingPausesMeanwhile() throws Exception {
		rent.findViewById(R.id.start_map).performClick();
		request = shadowOf(rent).getNextStartedActivityForResult();
		// Built through a controller instead of openMap so the test can drive the lifecycle by
		// hand.
		ActivityController<MapModelActivity> screen = Robolectric.buildActivity(MapModelActivity.class, request.intent).setup();
		map = screen.get();
		locate(31.2304, 121.4737);
		int overlays = ((MapView) map.findViewById(R.id.map)).getOverlays().size();
		int listening = locations.getLocationRequests(LocationManager.GPS_PROVIDER).size();
		// Pausing and stopping is expected to drop exactly one GPS listener, restarting to add it
		// back, and the overlay count to stay as it was.
		screen.pause().stop();
		assertEquals(listening - 1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		screen.restart().start().resume();
		assertEquals(listening, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals(overlays, ((MapView) map.findViewById(R.id.map)).getOverlays().size());
		// The point located before the pause is still the one confirmed.
		assertEquals(31230400, confirm().getLatitudeE6());
	}

	@Test
	public void withoutRangesAnyPointIsTaken() throws Exception {
		// An empty intent carries no ranges, so the same far-off fix that the next-but-one test
		// refuses is accepted here with RESULT_OK.
		map = Robolectric.buildActivity(MapModelActivity.class, new Intent()).setup().get();
		locate(30.6574, 104.0658);
		TestBackend.await(() -> {
			TextView t = (TextView) map.findViewById(R.id.map_bubble_text);
			return t != null && t.getText().length() > 0;
		});
		map.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
	}

	@Test
	public void longPressSetsThePoint() throws Exception {
		openMap();
		MapView view = (MapView) map.findViewById(R.id.map);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, at the view's centre; idling two seconds with no ACTION_UP
		// makes the hold count as a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		SerializablePoiItem start = confirm();
		// The picked point is expected within 20000 millionths, about 0.02 degrees, of these
		// values on each axis.
		assertEquals(31241690, start.getLatitudeE6(), 20000);
		assertEquals(121494910, start.getLongitudeE6(), 20000);
	}

	@Test
	public void pointOutsideTheRangesIsRefused() throws Exception {
		openMap();
		locate(30.6574, 104.0658);
		// With ranges loaded, the fix falls outside them: an alert message holds the expected
		// range name and confirming leaves the map open.
		assertTrue(alert().contains("上海市区"));
		map.findViewById(R.id.confirm).performClick();
		assertFalse(map.isFinishing());
	}

	@Test
	public void gpsOffOffersItsSettings() throws Exception {
		// Disabled before the map opens, so the map shows the dialog whose positive button starts
		// the system Settings screen.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openMap();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("com.android.settings.Settings", started(map).getComponent().getClassName());
	}

	@Test
	public void menuExitAsksThenClosesTheScreens() throws Exception {
		openMap();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Grid item 7 is the exit entry: it asks with the confirm_exit text, and accepting must
		// finish both the map and the booking tab beneath it.
		grid.getAdapter().getView(7, null, grid).performClick();
		assertEquals(map.getString(R.string.confirm_exit), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the dialog click posted before the finishing checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
		assertTrue(rent.isFinishing());
	}
}
