/*
 * Drives the ride-booking screen under Robolectric against a local stub backend on port 18080,
 * which each test starts and tearDown stops. Places are fed in by answering the address-search
 * activity that the screen launches. The screen then plans a route, shows the mileage as digit
 * images and forwards to the rent-time screen. A second test covers the location, city and
 * cancelled-search paths, then lets one last client request finish while the server is still up.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.database.dao.AddressDao;
import com.obtano.customer.trans.domain.RentCarStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RentCarWithSydeDexActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Each call consumes the next started activity, so picks must follow the screen's order: the
	 * first result sets the start and the second sets the end.
	 */
	private void pick(RentCarWithSydeDexActivity a, SerializablePoiItem item) {
		a.findViewById(R.id.setup_ride_place).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchAddressWithSydeDexActivity.class.getName(), search.getComponent().getClassName());
		shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("SerializablePoiItem", item));
	}

	@Test
	public void startAndEndPlanTheRouteThenSetRentTime() throws Exception {
		BackendServer.start(18080);
		final RentCarWithSydeDexActivity a = Robolectric.buildActivity(RentCarWithSydeDexActivity.class).setup().get();
		pick(a, new SerializablePoiItem("", 121470000, 31230000, "人民广场", "上海"));
		pick(a, new SerializablePoiItem("", 121800000, 31150000, "浦东机场", "上海"));
		// Route planning finishes in the background, so polling until the root layout is visible
		// lets it settle before the next click.
		TestBackend.await(() -> a.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);

		// With both ends set, the same button now opens the rent-time screen instead of the
		// search.
		a.findViewById(R.id.setup_ride_place).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SetRentTimeActivity.class.getName(), next.getComponent().getClassName());
		int km = next.getIntExtra("mileage", 0);
		// The bounds only check that the planned route between the two coordinates is plausible.
		assertTrue(km > 20 && km < 100);
		assertEquals("浦东机场", ((SerializablePoiItem) next.getSerializableExtra("endPoiItem")).getTitle());
		ImageView lastDigit = (ImageView) a.findViewById(R.id.km_three);
		// The last mileage digit maps to a drawable by name, looked up by identifier; for example,
		// 47 km gives num_7.
		assertEquals(a.getResources().getIdentifier("num_" + km % 10, "drawable", a.getPackageName()),
				shadowOf(lastDigit.getDrawable()).getCreatedFromResId());
		// both picked places are kept as history addresses
		AddressDao dao = new AddressDao(a);
		assertEquals(2, dao.queryHistoryAddressByPageWithCity("上海", 1, 10).size());
		dao.close();
	}

	@Test
	public void chosenCityIsSearchedAndACancelledPickKeepsAskingForTheStart() throws Exception {
		BackendServer.start(18080);
		RentCarWithSydeDexActivity a = Robolectric.buildActivity(RentCarWithSydeDexActivity.class).setup().get();
		// The test never supplies a location, so this button must answer with the no_my_location
		// toast.
		a.findViewById(R.id.my_location).performClick();
		assertEquals(a.getString(R.string.no_my_location), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.city).performClick();
		// Item 1 of the city dialog is checked below against the same index of the city_name
		// array.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.search).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getResources().getStringArray(R.array.city_name)[1], search.getStringExtra("city"));
		// A cancelled result carries no data, and the button must still prompt for the start
		// point.
		shadowOf(a).receiveResult(search, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.setup_start_place), ((Button) a.findViewById(R.id.setup_ride_place)).getText().toString());
		// The status is read from the intent that launched the search, and the cancel leaves that
		// intent untouched.
		assertEquals(RentCarStatus.set_start_point_process, search.getSerializableExtra("rentCarStatus"));
		final EndpointClient after = TestBackend.client(); // the service-time request is done before the server stops
		after.execute();
		// await polls the condition, so the test returns only once the task's status reads
		// FINISHED.
		TestBackend.await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
	}
}
