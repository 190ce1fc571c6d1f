/*
 * Robolectric tests for the specials flow against the backend from BackendServer: the search tab
 * builds a product list intent, the list pages through specials, and the detail screen looks up a
 * flight to set the pick-up time before starting the order information screen. The screens are
 * chained by hand: each test takes the intent one screen started, builds the next screen from it,
 * and answers for-result requests with receiveResult. The later tests skip search and list by
 * fetching a product through firstProduct and opening the detail screen with it directly.
 */
package com.obtano.customer.trans.search;

import static com.obtano.customer.trans.search.SearchSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.trans.activity.OrderInfoActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.server.BackendServer;

/** The specials tab: search, product list, product detail, then the order information screen. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class ProductSearchActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Waits until the list has both adapter rows and laid-out child views, since tap reads only
	 * the children.
	 */
	private static ListView products(final Activity l) throws Exception {
		final ListView list = (ListView) l.findViewById(R.id.product_list);
		TestBackend.await(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		return list;
	}

	/** Logs the seeded user in and gives the first special whose pick-up address holds the text. */
	private static Map<String, Object> firstProduct(String pickupAddress) throws Exception {
		// Starts the server and logs in itself, so tests using it need no other setup; get(0)
		// throws if no special matches.
		TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		p.put("search_LIKES_pickupAddress", pickupAddress);
		p.put("page_pageNo", "1");
		return ((List<Map<String, Object>>) TestBackend.client().getOrderProducts(p).get("products")).get(0);
	}

	@Test
	public void pickUpSpecialIsPricedAfterLoginAndOpensOrderInfo() throws Exception {
		TestBackend.startAndLogin();
		Activity s = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		// Choosing the first airport and the pick-up option makes the list intent carry that
		// airport's name.
		s.findViewById(R.id.main_content_coupon_airport0).performClick();
		s.findViewById(R.id.main_content_coupon_radio_pickup).performClick();
		s.findViewById(R.id.header_right).performClick();
		Intent listIntent = started(s);
		assertEquals("浦东", listIntent.getStringExtra("airportName"));

		final Activity l = Robolectric.buildActivity(ProductListActivity.class, listIntent).setup().get();
		products(l);
		// The left footer button is expected to show the no-product message and the right one to
		// bring the specials back, so products waits again before tapping.
		l.findViewById(R.id.foot_left).performClick();
		TestBackend.await(() -> text(l.findViewById(R.id.product_list)).toString().contains(l.getString(R.string.main_no_product)));
		l.findViewById(R.id.foot_right).performClick();
		tap(products(l), "浦东国际机场接机特惠");
		final ProductDetailActivity d = open(ProductDetailActivity.class, started(l));

		EditText flightNo = (EditText) d.findViewById(R.id.flight_no);
		// Searching a flight number is expected to set the pick-up time from that flight, here a
		// time ending in 21:40.
		flightNo.setText("MU5305");
		flightNo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.await(() -> ((TextView) d.findViewById(R.id.pickup_time)).getText().toString().endsWith("21:40"));
		tap(search(d, R.id.end_address, "人民广场"), "人民广场");
		d.findViewById(R.id.header_right).performClick();
		// The confirm goes through the backend first, so the test waits until the login screen has
		// been started for a result.
		TestBackend.await(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		shadowOf(d).clearNextStartedActivities();
		// Answering the login request with a name and the seeded mobile lets the detail screen go
		// on to start the order information screen.
		shadowOf(d).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("realName", "演示用户").putExtra("userName", TestBackend.MOBILE));

		Intent info = started(d);
		assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
		// The order information intent must carry product 1, a price of at least 80 and the
		// logged-in mobile as passenger.
		assertEquals(1, info.getLongExtra("productId", 0));
		assertTrue(info.getIntExtra("price", 0) >= 80);
		assertEquals(TestBackend.MOBILE, info.getStringExtra("passengerMobile"));
	}

	@Test
	public void unknownFlightOfASpecialIsSetWithinItsWindow() throws Exception {
		Map<String, Object> product = firstProduct("浦东");
		long begin = (Long) product.get("beginTime"), end = (Long) product.get("endTime");
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
				.putExtra("product", (Serializable) product).putExtra("beginTime", begin);
		ProductDetailActivity d = open(ProductDetailActivity.class, detail);
		EditText flightNo = (EditText) d.findViewById(R.id.flight_no);
		flightNo.setText("XX9999");
		// An unknown flight number is expected to open the flight information screen for a result,
		// carrying the product's end time as its bound.
		flightNo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.await(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult info = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(end, info.intent.getLongExtra("endTime", 0));
		Activity f = Robolectric.buildActivity(ProductFlightInfoActivity.class, info.intent).setup().get();
		// Picking the first airport and confirming produces a result that is handed back to the
		// detail screen as the answer to its request.
		shadowOf((ListView) f.findViewById(R.id.airport_list)).performItemClick(0);
		f.findViewById(R.id.header_right).performClick();
		shadowOf(d).receiveResult(info.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// The set time must lie within the product's window, allowing up to one minute (60000 ms)
		// before its begin time.
		assertTrue(d.pickupTime >= begin - 60000 && d.pickupTime <= end);
		assertFalse(((TextView) d.findViewById(R.id.pickup_time)).getText().toString().isEmpty());
	}

	@Test
	public void flightFoundWithoutItsAirportIsSetByHand() throws Exception {
		Map<String, Object> product = firstProduct("浦东");
		ProductDetailActivity d = open(ProductDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ProductDetailActivity.class).putExtra("product", (Serializable) product).putExtra("beginTime", (Long) product.get("beginTime")));
		Map<String, Object> flight = new HashMap<String, Object>();
		flight.put("statusCode", "0000");
		flight.put("landingTime", "21:40");
		// parseFlightInfo is called directly with a success status and a landing time but no
		// airport entries, and must still ask for the airport on the flight information screen.
		d.parseFlightInfo(flight);
		assertEquals(ProductFlightInfoActivity.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void seeOffSpecialCarriesItsDropOffAddress() throws Exception {
		Map<String, Object> product = firstProduct("虹桥");
		ProductDetailActivity d = open(ProductDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ProductDetailActivity.class).putExtra("product", (Serializable) product));
		// No beginTime extra is passed here; the drop-off point must take the product's
		// dischargeAddress.
		assertEquals(product.get("dischargeAddress"), d.endPoiItem.getAddress());
	}
}
