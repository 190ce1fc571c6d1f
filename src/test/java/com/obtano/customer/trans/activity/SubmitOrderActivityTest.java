/*
 * Runs the order-summary screen against the stub backend through the shared OrderSteps helpers,
 * stopping the server after each test. Each test logs in, opens the screen with a prepared intent
 * and submits with the header's right button. The three outcomes are the payment screen, a refusal
 * that sends the rider home, and a coupon error that leaves the order screen open.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SubmitOrderActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void submittedOrderGoesToPayment() throws Exception {
		OrderSteps.login();
		SubmitOrderActivity a = OrderSteps.open(SubmitOrderActivity.class, OrderSteps.submit(0));
		// Only the suffix of the pickup time is fixed, because its date depends on the day the
		// test runs.
		assertEquals("28元", text(a, R.id.actual_amount));
		assertEquals("经济型", text(a, R.id.car_grade));
		assertTrue(text(a, R.id.pickup_time).endsWith(" 10:00"));
		assertEquals("人民广场", text(a, R.id.pickup_address));
		assertEquals("外滩", text(a, R.id.getoff_address));
		assertEquals("演示用户", text(a, R.id.passenger_name));
		assertEquals(TestBackend.MOBILE, text(a, R.id.passenger_mobile));

		a.findViewById(R.id.header_right).performClick();
		OrderSteps.confirm("操作成功");
		Intent pay = OrderSteps.next(a);
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The order number links the payment intent to the server's record, which is read back
		// below through BackendServer.order.
		String orderNo = pay.getStringExtra("orderNo");
		assertEquals(28, pay.getIntExtra("actualAmount", -1));
		assertEquals(100, pay.getIntExtra("wholeBalance", -1));
		// The stored order shows that the submit reached the server, carrying the end address and
		// leaving status 2.
		assertEquals("外滩", BackendServer.order(orderNo).get("unloadAddress"));
		assertEquals(2, BackendServer.order(orderNo).get("orderStatus"));
	}

	@Test
	public void noCarLeftIsAnsweredByGoingHome() throws Exception {
		OrderSteps.login();
		SubmitOrderActivity a = OrderSteps.open(SubmitOrderActivity.class, OrderSteps.submit(2));
		OrderSteps.book(3, 5);
		a.findViewById(R.id.header_right).performClick();
		AlertDialog refusal = OrderSteps.dialog("附近暂无可用车辆");
		// The refusal cannot be dismissed by cancelling, so its positive button is the only way
		// on.
		assertFalse(shadowOf(refusal).isCancelable());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("toHome", false));
	}

	@Test
	public void couponUsedMeanwhileIsToldAndTheOrderStays() throws Exception {
		OrderSteps.login();
		OrderSteps.claimCoupon();
		Map<String, Object> item = new HashMap<String, Object>();
		// The coupon extra nests the chosen item under chosenCouponItem, with couponItemId 1.
		item.put("couponItemId", 1);
		HashMap<String, Object> coupon = new HashMap<String, Object>();
		coupon.put("chosenCouponItem", item);
		SubmitOrderActivity a = OrderSteps.open(SubmitOrderActivity.class, OrderSteps.submit(1).putExtra("coupon", coupon));
		OrderSteps.book(3, 5, "1");
		a.findViewById(R.id.header_right).performClick();
		// The coupon error arrives after a server round trip, so the toast is awaited, and the
		// screen must stay open.
		TestBackend.await(() -> "优惠券不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}
}
