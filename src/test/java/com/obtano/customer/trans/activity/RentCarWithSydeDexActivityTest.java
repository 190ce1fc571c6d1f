package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.trans.database.dao.AddressDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RentCarWithSydeDexActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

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
		TestBackend.await(() -> a.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE);

		a.findViewById(R.id.setup_ride_place).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SetRentTimeActivity.class.getName(), next.getComponent().getClassName());
		int km = next.getIntExtra("mileage", 0);
		assertTrue(km > 20 && km < 100);
		assertEquals("浦东机场", ((SerializablePoiItem) next.getSerializableExtra("endPoiItem")).getTitle());
		ImageView lastDigit = (ImageView) a.findViewById(R.id.km_three);
		assertEquals(a.getResources().getIdentifier("num_" + km % 10, "drawable", a.getPackageName()),
				shadowOf(lastDigit.getDrawable()).getCreatedFromResId());
		// both picked places are kept as history addresses
		AddressDao dao = new AddressDao(a);
		assertEquals(2, dao.queryHistoryAddressByPageWithCity("上海", 1, 10).size());
		dao.close();
	}
}
