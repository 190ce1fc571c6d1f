/*
 * Drives the airport booking screen against the stub backend in its two modes: pick-up from a
 * flight and see-off to an airport. The shared SearchSteps helpers open screens, search places and
 * read started intents. In pick-up mode a flight date and number are entered and looked up. A
 * known flight fills in the terminal and time, while an unknown one opens a screen for entering
 * the flight by hand, whose result is fed back. Both modes end by querying car grades, which must
 * open the car-type screen with the product type, flight and pickup time.
 */
package com.obtano.customer.trans.search;

import static com.obtano.customer.trans.search.SearchSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ScrollDatePicker;
import com.obtano.customer.trans.activity.ChooseCarTypeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AirportRentActivityTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** Pick-up mode: tomorrow as flight date, then the flight number looked up. */
	private AirportRentActivity flight(String flightNo) throws Exception {
		TestBackend.startAndLogin();
		AirportRentActivity a = open(AirportRentActivity.class, null);
		a.findViewById(R.id.flight_date).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((ScrollDatePicker) d.findViewById(R.id.flight_date_picker)).setPresentTime(System.currentTimeMillis() + DAY);
		d.findViewById(R.id.header_right).performClick();
		EditText no = (EditText) a.findViewById(R.id.flight_no);
		no.setText(flightNo);
		// Firing the search editor action submits the number as the keyboard's search key would.
		no.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pickUpByFlightNumberOpensCarGrades() throws Exception {
		final AirportRentActivity a = flight("MU5101");
		// The terminal comes back from the flight lookup, so it is awaited before the end is
		// picked.
		TestBackend.await(() -> "虹桥国际机场2号航站楼".equals(text(a, R.id.start_address)));
		tap(search(a, R.id.end_address, "人民广场"), "人民广场");
		a.findViewById(R.id.query_button).performClick();
		Intent next = started(a);
		assertEquals(ChooseCarTypeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("productType", 0));
		assertEquals("MU5101", next.getStringExtra("flightNo"));
		// The expected pickup is tomorrow's date at 10:30, with both sides formatted to the
		// minute.
		assertEquals(DateUtil.getDateStr(System.currentTimeMillis() + DAY, "yyyy-MM-dd") + " 10:30",
				DateUtil.getDateStr(next.getLongExtra("pickupTime", 0), "yyyy-MM-dd HH:mm"));
	}

	@Test
	public void unknownFlightIsSetUpByHand() throws Exception {
		final AirportRentActivity a = flight("XX9999");
		// A failed lookup starts the manual setup screen for a result, so the test waits for that
		// intent.
		TestBackend.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult setup = shadowOf(a).getNextStartedActivityForResult();
		// Clearing the queue keeps started() below from returning this setup intent instead of the
		// query's intent.
		shadowOf(a).clearNextStartedActivities();
		assertEquals(SetupFlightInfoActivity.class.getName(), setup.intent.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(SetupFlightInfoActivity.class, setup.intent).setup().get();
		ListView airports = (ListView) s.findViewById(R.id.airport_list);
		shadowOf(airports).performItemClick(0);
		s.findViewById(R.id.header_right).performClick();
		// The setup screen's result code and intent are handed back as if it had finished.
		shadowOf(a).receiveResult(setup.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("浦东国际机场", text(a, R.id.start_address));
		// Integer division by 60,000 compares whole minutes; for example, 90,061,000 ms and
		// 90,099,000 ms both give 1,501.
		assertEquals(shadowOf(s).getResultIntent().getLongExtra("pickupTime", 0) / 60000, a.pickupTime / 60000);
		tap(search(a, R.id.end_address, "人民广场"), "人民广场");
		a.findViewById(R.id.query_button).performClick();
		Intent next = started(a);
		assertEquals(ChooseCarTypeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("XX9999", next.getStringExtra("flightNo"));
	}

	@Test
	public void seeOffToAnAirportOpensCarGrades() throws Exception {
		TestBackend.startAndLogin();
		AirportRentActivity a = open(AirportRentActivity.class, null);
		a.findViewById(R.id.radio_seeoff).performClick();
		tap(search(a, R.id.start_address, "人民广场"), "人民广场");
		a.findViewById(R.id.end_address).performClick();
		// Item 1 of the airport list is chosen, and the end field then shows that terminal's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		assertEquals("虹桥国际机场1号航站楼", text(a, R.id.end_address));
		long pickupTime = confirmRidingTime(a, R.id.flight_date);
		a.findViewById(R.id.query_button).performClick();
		Intent next = started(a);
		assertEquals(ChooseCarTypeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("productType", 0));
		// The see-off time is whatever confirmRidingTime confirmed, forwarded unchanged.
		assertEquals(pickupTime, next.getLongExtra("pickupTime", 0));
	}
}
