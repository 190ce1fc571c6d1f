/*
 * Tests MyCouponsActivity against the stub backend. Unused coupons appear in
 * wait_execute_order_list, and used or transferred ones appear in finished_order_list under the
 * "usedTab" tab. Static helpers drive EndpointClient to register, log in, claim coupons and list
 * them. ActivityController steps the screen through pause, stop, restart and resume, so reloads
 * and a hand-delivered activity result can be observed. The last test checks that paging adds only
 * new coupons.
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.view.ScrollPagingListView;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.report.activity.MyOrderDetailActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// The arguments are read as key, value pairs, so map("a", "1", "b", "2") gives {a=1, b=2}.
		// An odd count throws on the last key.
		for (int n = 0; n < kv.length; n += 2)
			p.put(kv[n], kv[n + 1]);
		return p;
	}

	private static void register(EndpointClient c, String mobile) {
		// Registration needs a fresh SMS code, so the code is requested first and then read back
		// from the stub.
		c.getSmsVerifyCode(map("url", "/get_verification_code", "mobileNo", mobile, "isRegist", "true"));
		assertTrue((Boolean) c.regist(map("mobile", mobile, "realName", "王五", "password", "123456", "rePassword", "123456",
				"registCode", BackendServer.lastSmsCode(mobile))).get("success"));
	}

	private static void login(EndpointClient c, String mobile) {
		// Fetching a captcha first makes the stub hold one for lastCaptcha to return.
		c.getCaptcha();
		assertTrue((Boolean) c.login(map("j_username", mobile, "j_password", "123456", "j_captcha_response", BackendServer.lastCaptcha())).get("success"));
	}

	private static Map<String, ?> firstUnused(EndpointClient c) {
		// Lists only coupons with status 1 and takes the first one; this throws if there are none.
		return ((List<Map<String, ?>>) c.getMyCoupons(map("search_EQI_status", "1")).get("result")).get(0);
	}

	private static ScrollPagingListView loaded(MyCouponsActivity a, int listId, final int count) throws Exception {
		final ScrollPagingListView list = (ScrollPagingListView) a.findViewById(listId);
		// Requiring isLastPage as well as the count keeps an unloaded or half-loaded list from
		// passing. A count of 0 alone would already be true before any page arrives.
		TestBackend.await(() -> list.isLastPage() && list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void claimedCouponIsListedAndLeavesOnceTransferred() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		// This second user later receives the coupon transfer and is named on the used-tab row.
		register(c, "13911112222");
		ActivityController<MyCouponsActivity> screen = Robolectric.buildActivity(MyCouponsActivity.class).setup();
		MyCouponsActivity a = screen.get();
		// the first page load must end before the restart, or it holds back the next one
		TestBackend.awaitQueuedTasks();
		a.findViewById(R.id.get_coupons).performClick();
		assertEquals(GetCouponsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		screen.pause().stop();
		// The coupon is claimed while the screen is stopped, so it can only appear through the
		// reload that restart and resume trigger.
		c.getCoupons(map("couponId", "1"));
		screen.restart().resume();
		ScrollPagingListView list = loaded(a, R.id.wait_execute_order_list, 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("使用说明：订单满30元可用，每单限用一张", ((TextView) row.findViewById(R.id.content)).getText().toString());

		row.findViewById(R.id.share).performClick();
		// Share starts the transfer screen for a result. Its intent is captured here and run by
		// hand.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		screen.pause().stop();
		final TransferCouponsActivity transfer = Robolectric.buildActivity(TransferCouponsActivity.class, intent).setup().get();
		((EditText) transfer.findViewById(R.id.phone)).setText("13911112222");
		transfer.findViewById(R.id.confirm).performClick();
		TestBackend.await(() -> transfer.isFinishing());
		// The steps run in the platform's order: restart, then onActivityResult, then resume. The
		// result therefore arrives before the reload.
		screen.restart();
		shadowOf(a).receiveResult(intent, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
		screen.resume();
		// After the transfer, the unused list must reload empty.
		loaded(a, R.id.wait_execute_order_list, 0);

		((TabHost) a.findViewById(R.id.order_tabhost)).setCurrentTabByTag("usedTab");
		list = loaded(a, R.id.finished_order_list, 1);
		TextView to = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.end_time);
		// The used-tab row names the recipient registered earlier.
		assertEquals("转让给：王五", to.getText().toString().trim());
	}

	@Test
	public void usedCouponLinksToItsOrder() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		c.getCoupons(map("couponId", "1"));
		// Passing the first unused coupon's couponItemId to requestOrder uses that coupon on the
		// order, which moves it to the used tab.
		String orderNo = (String) c.requestOrder(map("carGradeId", "1", "pickupX", "121.4737", "pickupY", "31.2304", "unloadX", "121.5",
				"unloadY", "31.24", "pickupTime", "0", "mileage", "10", "couponItemId", String.valueOf(firstUnused(c).get("couponItemId")))).get("orderNo");
		MyCouponsActivity a = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
		((TabHost) a.findViewById(R.id.order_tabhost)).setCurrentTabByTag("usedTab");
		ScrollPagingListView list = loaded(a, R.id.finished_order_list, 1);
		// Tapping end_time on a used row must open the order's detail screen, keyed by the same
		// orderNo.
		list.getAdapter().getView(0, null, list).findViewById(R.id.end_time).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(orderNo, detail.getStringExtra("orderNo"));
	}

	@Test
	public void secondPageBringsOnlyTheCouponsNotYetShown() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		// n runs from 10 to 20, so eleven extra users each register, claim one coupon and transfer
		// it to TestBackend.MOBILE. The main user ends with 11 unused coupons.
		for (int n = 10; n <= 20; n++) {
			register(c, "139000000" + n);
			login(c, "139000000" + n);
			c.getCoupons(map("couponId", "1"));
			c.transferCoupon(map("couponNo", (String) firstUnused(c).get("couponNo"), "mobileNo", TestBackend.MOBILE));
		}
		// The loop leaves the client logged in as the last extra user, so the main user logs in
		// again before the screen opens.
		login(c, TestBackend.MOBILE);
		MyCouponsActivity a = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
		final ScrollPagingListView list = (ScrollPagingListView) a.findViewById(R.id.wait_execute_order_list);
		TestBackend.await(() -> list.getAdapter().getCount() == 10);
		// The first page brings 10 coupons. Selecting position 10, past the last loaded row, makes
		// the list fetch page two.
		list.setSelection(10);
		TestBackend.await(() -> list.getAdapter().getCount() > 10);
		Set<Object> shown = new HashSet<Object>();
		for (int n = 0; n < list.getAdapter().getCount(); n++)
			shown.add(((Map<String, ?>) list.getAdapter().getItem(n)).get("couponNo"));
		// 11 rows holding 11 distinct couponNo values shows that page two added only the one
		// coupon not yet shown, with no repeats.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(11, shown.size());
	}
}
