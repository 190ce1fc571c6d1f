/*
 * Places orders on the stub backend through EndpointClient and checks how MyOrderListActivity
 * lists them across its tabs. A waiting order opens the detail screen for a result, and that
 * result can switch the list to another tab and reload it. Ended orders with any of three status
 * values share the canceled tab, which loads ten rows at a time.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.view.ScrollPagingListView;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyOrderListActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Waits for the list to hold at least one row, then returns the orderNo from the first row's
	 * map.
	 */
	private static String firstOrderNo(MyOrderListActivity activity, int listId) throws Exception {
		final ScrollPagingListView list = (ScrollPagingListView) activity.findViewById(listId);
		TestBackend.await(() -> list.getAdapter().getCount() > 0);
		return (String) ((Map<String, ?>) list.getAdapter().getItem(0)).get("orderNo");
	}

	@Test
	public void reservedOrderOpensDetailAndAReviewedOneReloadsItsTab() throws Exception {
		EndpointClient client = TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		p.put("carGradeId", "1");
		p.put("pickupX", "121.4737");
		p.put("pickupY", "31.2304");
		p.put("unloadX", "121.5");
		p.put("unloadY", "31.24");
		p.put("pickupTime", "0");
		p.put("mileage", "5");
		p.put("pickupAddress", "人民广场");
		p.put("unloadAddress", "陆家嘴");
		String orderNo = (String) client.requestOrder(p).get("orderNo");

		MyOrderListActivity activity = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		assertEquals(orderNo, firstOrderNo(activity, R.id.wait_execute_order_list));
		ScrollPagingListView list = (ScrollPagingListView) activity.findViewById(R.id.wait_execute_order_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The detail is started for a result, carrying the row's order map and the tab it came
		// from.
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(orderNo, ((Map<String, ?>) detail.getSerializableExtra("order")).get("orderNo"));
		assertEquals("waitExecuteTab", detail.getStringExtra("currentTab"));

		// the order ends and is reviewed; the detail hands back the finished tab to reload
		BackendServer.setOrderStatus(orderNo, 5);
		shadowOf(activity).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("refresh", true).putExtra("currentTab", "finishedTab"));
		// The reply's currentTab selects the tab and refresh makes it load again, so the order now
		// at status 5 is found there.
		assertEquals("finishedTab", ((TabHost) activity.findViewById(R.id.order_tabhost)).getCurrentTabTag());
		assertEquals(orderNo, firstOrderNo(activity, R.id.finished_order_list));
	}

	@Test
	public void endedOrdersOfAllThreeKindsShareATabLoadedTenAPage() throws Exception {
		EndpointClient client = TestBackend.startAndLogin();
		Map<String, String> p = new HashMap<String, String>();
		p.put("carGradeId", "1");
		p.put("pickupX", "121.4737");
		p.put("pickupY", "31.2304");
		p.put("unloadX", "121.5");
		p.put("unloadY", "31.24");
		p.put("pickupTime", "0");
		p.put("mileage", "5");
		// n % 3 cycles the statuses through 6, 7 and 8, so the eleven orders split four, four and
		// three.
		for (int n = 0; n < 11; n++)
			BackendServer.setOrderStatus((String) client.requestOrder(p).get("orderNo"), 6 + n % 3);

		MyOrderListActivity activity = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		((TabHost) activity.findViewById(R.id.order_tabhost)).setCurrentTabByTag("canceledTab");
		ScrollPagingListView list = (ScrollPagingListView) activity.findViewById(R.id.canceled_order_list);
		// The first page stops at ten rows of the eleven.
		TestBackend.await(() -> list.getAdapter().getCount() == 10);
		// Selecting position 10, past the loaded rows, brings in the next page, which is also the
		// last.
		list.setSelection(10);
		TestBackend.await(() -> list.isLastPage() && list.getAdapter().getCount() == 11);
		java.util.Set<Object> states = new java.util.HashSet<Object>();
		for (int n = 0; n < 11; n++) states.add(((Map<String, ?>) list.getAdapter().getItem(n)).get("orderStatus"));
		// All three status values appear in the one tab.
		assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList(6, 7, 8)), states);
	}
}
