/*
 * Opens GetCouponsActivity for a logged-in user whose list holds two offers. The second offer's
 * claim button must be disabled. Claiming the first shows a success alert naming the coupon, and a
 * row rebuilt afterwards shows the remainder count containing "99".
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.view.ScrollPagingListView;

import android.view.View;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GetCouponsActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void freeOfferIsClaimedOncePointsOfferIsNotClaimable() throws Exception {
		TestBackend.startAndLogin();
		GetCouponsActivity activity = Robolectric.buildActivity(GetCouponsActivity.class).setup().get();
		final ScrollPagingListView list = (ScrollPagingListView) activity.findViewById(R.id.coupon_list);
		// The list fills asynchronously from the backend, so the test waits for both rows.
		TestBackend.await(() -> list.getAdapter().getCount() == 2);
		// getView builds a fresh row for position 1 from the adapter's data instead of reading the
		// one on screen.
		assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.get_coupons).isEnabled());

		list.getAdapter().getView(0, null, list).findViewById(R.id.get_coupons).performClick();
		TestBackend.await(() -> "领取成功：新用户10元券".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The row is rebuilt after the claim so it reflects the adapter's updated data.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.remainder_count)).getText().toString().contains("99"));
	}
}
