/*
 * Builds coupon state on the stub server through EndpointClient, then checks that
 * MyCouponListActivity sorts it into its not-used, used and expired tabs. One claimed coupon is
 * spent on an order and a second is exchanged, so each of the first two tabs holds exactly one
 * coupon and the expired tab holds none. A used coupon's row opens the order it paid for.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.view.ScrollPagingListView;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyCouponListActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Switches the TabHost by tag and waits until the paging list has reached its last page with
	 * exactly one row. It then builds that row with no recycled view.
	 */
	private static View onlyRow(MyCouponListActivity a, String tab, int listId) throws Exception {
		((TabHost) a.findViewById(R.id.order_tabhost)).setCurrentTabByTag(tab);
		final ScrollPagingListView list = (ScrollPagingListView) a.findViewById(listId);
		TestBackend.await(() -> list.isLastPage() && list.getAdapter().getCount() == 1);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void tabsHoldCouponsByStateAndAUsedOneOpensItsOrder() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		p.put("couponId", "1");
		c.getCoupons(p);
		p.put("search_EQI_status", "1");
		// The item id of the claimed coupon is found by listing my coupons filtered on
		// search_EQI_status 1 and taking the first.
		Object itemId = ((List<Map<String, ?>>) c.getMyCoupons(p).get("result")).get(0).get("couponItemId");
		String[] order = { "carGradeId", "1", "pickupX", "121.4737", "pickupY", "31.2304", "unloadX", "121.5", "unloadY", "31.24",
				"pickupTime", "0", "mileage", "10", "couponItemId", String.valueOf(itemId) };
		// The array holds key and value pairs side by side, so n steps by two; couponItemId spends
		// the claimed coupon on this order.
		for (int n = 0; n < order.length; n += 2)
			p.put(order[n], order[n + 1]);
		String orderNo = (String) c.requestOrder(p).get("orderNo");
		p.put("couponId", "2");
		c.exchangeCoupons(p);

		MyCouponListActivity a = Robolectric.buildActivity(MyCouponListActivity.class).setup().get();
		View unused = onlyRow(a, "notUseTab", R.id.not_used_coupon_list);
		assertEquals("30元积分券", ((TextView) unused.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) unused.findViewById(R.id.content)).getText().toString().endsWith("订单满100元可用，每单限用一张"));
		View used = onlyRow(a, "usedTab", R.id.used_coupon_list);
		assertEquals("新用户10元券", ((TextView) used.findViewById(R.id.name)).getText().toString());
		// Clicking the used coupon's content starts the order detail for the order created above.
		used.findViewById(R.id.content).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(orderNo, detail.getStringExtra("orderNo"));

		((TabHost) a.findViewById(R.id.order_tabhost)).setCurrentTabByTag("expiredTab");
		final ScrollPagingListView expired = (ScrollPagingListView) a.findViewById(R.id.expired_coupon_list);
		TestBackend.await(() -> expired.isLastPage());
		// The expired tab finishes paging with no rows at all.
		assertEquals(0, expired.getAdapter().getCount());
	}
}
