/*
 * Robolectric test that starts OrderServiceDetailsActivity with an "orderProduct" Bundle extra and
 * checks the fields the screen fills from that bundle. It then clicks the next button and takes
 * the Intent the activity started. It checks that the Intent targets OrderInfoActivity_UI, that it
 * carries the same bundle on, and that the next screen can be set up from it.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.obtano.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderServiceDetailsActivityTest {

	/**
	 * Reads the current text of the EditText with the given id; a view of another type makes the
	 * cast throw ClassCastException.
	 */
	private static String text(OrderServiceDetailsActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsProductAndNextPassesBundleOn() {
		Bundle product = new Bundle();
		product.putString("productName", "浦东接机");
		product.putString("carGrade", "商务车");
		product.putInt("price", 150);
		product.putLong("pickupTime", 1357387200000L); // 2013-01-05 12:00 UTC
		product.putString("pickupAddress", "浦东国际机场");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderServiceDetailsActivity.class);
		intent.putExtra("orderProduct", product);
		OrderServiceDetailsActivity activity = Robolectric.buildActivity(OrderServiceDetailsActivity.class, intent).setup().get();

		assertTrue(text(activity, R.id.main_sd_product_name).endsWith(": 浦东接机"));
		assertTrue(text(activity, R.id.main_sd_price).endsWith(": 150"));
		// Only the date is asserted, since the hour shown can shift with the time zone the run
		// formats in.
		assertTrue(text(activity, R.id.main_sd_pickup_time).contains(": 2013-01-05 "));
		assertEquals("浦东国际机场", text(activity, R.id.main_sd_pickup_address));
		// The bundle has no discharge address, so that field must stay empty rather than show a
		// placeholder.
		assertEquals("", text(activity, R.id.main_sd_discharge_address));

		activity.findViewById(R.id.main_next).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderInfoActivity_UI.class.getName(), next.getComponent().getClassName());
		assertEquals("商务车", next.getBundleExtra("orderProduct").getString("carGrade"));
		// Setting the next screen up from the forwarded Intent must not fail, and it must show its
		// own next button.
		assertNotNull(Robolectric.buildActivity(OrderInfoActivity_UI.class, next).setup().get().findViewById(R.id.main_next));
	}
}
