/*
 * Drives the general booking screen against the stub backend, using SearchSteps to find places,
 * confirm a riding time and read toasts, alerts and started intents. The trip helper sets a start,
 * an end and a time. After that, the query button must either open the car-type screen or stop on
 * a local check or a server error. Other tests cover a history address outside the allowed start
 * area, identical or airport endpoints, and opening the map while no background task ever runs.
 */
package com.obtano.customer.trans.search;

import static com.obtano.customer.trans.search.SearchSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.trans.activity.ChooseCarTypeActivity;
import com.obtano.customer.ui.MainTab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GeneralRentActivityTest {

	@After
	public void tearDown() {
		// Passing null restores the default AsyncTask executor, undoing the discarding one that
		// mapOpensBeforeTheRangesArrive sets, before the next test runs.
		ShadowPausedAsyncTask.overrideExecutor(null);
		BackendServer.stop();
	}

	/**
	 * Set by trip, so a test can compare it with the pickupTime in the started intent.
	 */
	private long pickupTime;

	/** Start and end found by text, riding time confirmed. */
	private GeneralRentActivity trip() throws Exception {
		TestBackend.startAndLogin();
		GeneralRentActivity a = open(GeneralRentActivity.class, null);
		tap(search(a, R.id.start_address, "人民广场"), "人民广场");
		tap(search(a, R.id.end_address, "陆家嘴"), "陆家嘴");
		pickupTime = confirmRidingTime(a, R.id.pickup_time);
		return a;
	}

	@Test
	public void rideBetweenTwoFoundPlacesOpensCarGrades() throws Exception {
		GeneralRentActivity a = trip();
		a.findViewById(R.id.query_button).performClick();
		Intent next = started(a);
		assertEquals(ChooseCarTypeActivity.class.getName(), next.getComponent().getClassName());
		// The end title joins the place name and its address with a space.
		assertEquals("陆家嘴 浦东新区陆家嘴环路", ((ac.mm.android.map.SerializablePoiItem) next.getSerializableExtra("endPoiItem")).getTitle());
		assertTrue(next.getIntExtra("mileage", 0) > 0);
		assertEquals(pickupTime, next.getLongExtra("pickupTime", 0));
		assertEquals(3, ((List<?>) next.getSerializableExtra("carTypeList")).size());
	}

	@Test
	public void preferCodeIsCheckedHereThenByTheServer() throws Exception {
		final GeneralRentActivity a = trip();
		EditText code = (EditText) a.findViewById(R.id.prefer_code);
		code.setText("ABC");
		a.findViewById(R.id.query_button).performClick();
		// A 3-character code fails the local 6-or-8 length rule, so the toast shows at once with
		// no request.
		assertTrue(toast().contains("优惠码应为6位或8位"));
		code.setText("SUMMER");
		// SUMMER has 6 characters and passes the local check, so it reaches the server, whose
		// refusal is awaited.
		a.findViewById(R.id.query_button).performClick();
		TestBackend.await(() -> "优惠码无效或已过期".equals(toast()));
		// Neither refusal may start the next screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void historyAddressOutsideTheStartRangeIsRefused() throws Exception {
		TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		// Keys and values alternate and are read in pairs by the loop below; the order's unload
		// point, 嘉善, then appears among the history addresses.
		String[] kv = { "pickupX", "121.47", "pickupY", "31.23", "pickupAddress", "人民广场", "unloadX", "120.6", "unloadY", "30.6",
				"unloadAddress", "嘉善", "pickupTime", "0", "mileage", "90", "carGradeId", "1" };
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		// A statusCode of 0000 marks the order as accepted by the backend.
		assertEquals("0000", TestBackend.client().requestOrder(p).get("statusCode"));
		GeneralRentActivity a = open(GeneralRentActivity.class, null);
		a.findViewById(R.id.start_history).performClick();
		tap(list(), "嘉善");
		// Choosing 嘉善 as the start is refused with an alert naming the allowed area, and the start
		// field stays empty.
		assertTrue(alert().contains("上海市区"));
		assertEquals("", ((TextView) a.findViewById(R.id.start_address)).getText().toString());

		a.findViewById(R.id.start_history).performClick();
		tap(list(), "人民广场");
		assertEquals("人民广场", ((TextView) a.findViewById(R.id.start_address)).getText().toString());
		// The latitude 31.23 degrees is held in E6 form as 31,230,000.
		assertEquals(31230000, a.startPoiItem.getLatitudeE6());
	}

	@Test
	public void samePointAndAirportNearbyAreCaughtBeforeTheQuery() throws Exception {
		TestBackend.startAndLogin();
		GeneralRentActivity a = open(GeneralRentActivity.class, null);
		tap(search(a, R.id.start_address, "人民广场"), "人民广场");
		tap(search(a, R.id.end_address, "人民广场"), "人民广场");
		a.findViewById(R.id.query_button).performClick();
		// An identical start and end are caught locally with a toast before any query is sent.
		assertEquals(a.getString(R.string.main_start_end_same_point), toast());

		tap(search(a, R.id.end_address, "浦东国际机场"), "浦东国际机场");
		a.findViewById(R.id.query_button).performClick();
		// An airport end raises an alert, and confirming it opens the main tab screen.
		assertTrue(alert().contains("浦东国际机场"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainTab.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void mapOpensBeforeTheRangesArrive() throws Exception {
		TestBackend.startAndLogin();
		// An executor that drops every runnable keeps any AsyncTask from ever running, so no
		// background result arrives.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
			}
		});
		GeneralRentActivity a = Robolectric.buildActivity(GeneralRentActivity.class).setup().get();
		a.findViewById(R.id.end_map).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		// Even with no background results, the map screen must open and not finish.
		assertFalse(Robolectric.buildActivity(MapModelActivity.class, map).setup().get().isFinishing());
	}
}
