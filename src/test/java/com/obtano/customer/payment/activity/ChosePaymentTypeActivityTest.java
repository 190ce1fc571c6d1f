/*
 * Tests the payment-choice screen end to end against the stub backend. book() logs in through
 * OrderSteps and creates an order. The activity is then opened either by orderNo, which loads the
 * order asynchronously and is awaited through the order_id text, or with the whole order map.
 * Online payment goes through the Payment plug-in activity, built by hand from the captured
 * intent. Each test checks screen text and the order the stub stored: online payment with a coupon
 * and a retry, cash, cancellation, and a coupon spent on another order.
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chinapnr.payment2.Payment;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.trans.activity.OrderSteps;
import com.obtano.customer.ui.MainTab;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChosePaymentTypeActivityTest {
	/**
	 * Both fields are set by book(), which every test calls first.
	 */
	private String orderNo;
	private int price;

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** The logged-in user's order of a 5 km comfort-grade trip starting now. */
	private void book() throws Exception {
		OrderSteps.login();
		Map<String, Object> r = OrderSteps.book(2, 5);
		orderNo = (String) r.get("orderNo");
		// The reply must hold the price as an Integer, or this cast throws.
		price = (Integer) r.get("price");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void chooseCoupon(Activity a) throws Exception {
		a.findViewById(R.id.use_coupons).performClick();
		// Clicking use_coupons shows the chooser only once the coupons arrive, so this polls until
		// the latest dialog is a showing AlertDialog whose custom view is a ScrollView.
		TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof ScrollView);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) shadowOf(chooser).getView()).getChildAt(0)).getChildAt(0).performClick();
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Pay, confirm the summary and the time limit, and let the payment plug-in answer. */
	private void payOnline(ChosePaymentTypeActivity a) throws Exception {
		a.findViewById(R.id.pay).performClick();
		// The two confirmations are matched by text fragments, in the order they pop up: first the
		// summary, then the time limit.
		OrderSteps.confirm("支付方式：");
		OrderSteps.confirm("请在30分钟内完成在线支付");
		Intent plugin = shadowOf(a).getNextStartedActivity();
		assertEquals(Payment.class.getName(), plugin.getComponent().getClassName());
		// Robolectric does not run started activities, so the plug-in is built from the captured
		// intent. Its result is then handed back through receiveResult, the way onActivityResult
		// would get it.
		Payment payment = Robolectric.buildActivity(Payment.class, plugin).setup().get();
		shadowOf(a).receiveResult(plugin, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
	}

	@Test
	public void onlinePaymentWithACouponIsRetriedUntilPaid() throws Exception {
		book();
		OrderSteps.claimCoupon();
		final ChosePaymentTypeActivity a = Robolectric.buildActivity(ChosePaymentTypeActivity.class,
				new Intent().putExtra("orderNo", orderNo)).setup().get();
		TestBackend.await(() -> text(a, R.id.order_id).contains(orderNo));
		assertEquals("租车费用：" + price + "元", text(a, R.id.rent_cost));

		chooseCoupon(a);
		// The chosen coupon lowers the shown cost by 10; a price of 35 would read 25 here.
		assertEquals("租车费用：" + (price - 10) + "元", text(a, R.id.rent_cost));
		a.findViewById(R.id.invoice).performClick();

		payOnline(a);
		// The first plug-in run reports failure, and the screen must stay open so the user can
		// retry. payNextForTest makes the next run succeed.
		OrderSteps.confirm("支付失败！");
		assertFalse(a.isFinishing());
		Payment.payNextForTest();
		payOnline(a);
		OrderSteps.confirm("支付成功！");
		// Success starts DistributorActivity and finishes this screen. The stored order keeps
		// payType 1 and the coupon's name.
		assertEquals(DistributorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		Map<String, Object> order = BackendServer.order(orderNo);
		assertEquals(1, order.get("payType"));
		assertEquals("新用户10元券", order.get("couponsName"));
	}

	@Test
	public void cashForAGivenOrderIsAccepted() throws Exception {
		book();
		ChosePaymentTypeActivity a = Robolectric.buildActivity(ChosePaymentTypeActivity.class,
				new Intent().putExtra("order", (java.io.Serializable) BackendServer.order(orderNo))).setup().get();
		a.findViewById(R.id.cash).performClick();
		OrderSteps.confirm("您需要在乘车时支付现金。");
		assertEquals("租车费用：" + price + "元", text(a, R.id.rent_cost));
		a.findViewById(R.id.pay).performClick();
		// With no coupon chosen, the summary names that fact instead of a coupon.
		OrderSteps.confirm("（ 没有使用优惠券）");
		OrderSteps.confirm("系统已接受您的请求");
		assertEquals(DistributorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Cash is stored as payType 0.
		assertEquals(0, BackendServer.order(orderNo).get("payType"));
	}

	@Test
	public void unpaidOrderCanBeCancelled() throws Exception {
		book();
		ChosePaymentTypeActivity a = Robolectric.buildActivity(ChosePaymentTypeActivity.class,
				new Intent().putExtra("orderNo", orderNo)).setup().get();
		TestBackend.await(() -> text(a, R.id.order_id).contains(orderNo));
		payOnline(a);
		OrderSteps.confirm("支付失败！");
		a.findViewById(R.id.unsubscribe).performClick();
		OrderSteps.confirm("确定要取消订单");
		OrderSteps.confirm("订单已取消");
		assertEquals(MainTab.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After cancellation the user is sent to MainTab, and the stored order's status must be 6.
		assertEquals(6, BackendServer.order(orderNo).get("orderStatus"));
	}

	@Test
	public void couponUsedElsewhereIsDroppedWhenPaying() throws Exception {
		book();
		OrderSteps.claimCoupon();
		final ChosePaymentTypeActivity a = Robolectric.buildActivity(ChosePaymentTypeActivity.class,
				new Intent().putExtra("orderNo", orderNo)).setup().get();
		TestBackend.await(() -> text(a, R.id.order_id).contains(orderNo));
		chooseCoupon(a);
		// A second booking made with the extra "1" spends the chosen coupon elsewhere before this
		// screen pays.
		OrderSteps.book(3, 5, "1");
		a.findViewById(R.id.pay).performClick();
		OrderSteps.confirm("《新用户10元券》");
		// When paying, the screen must learn the coupon is no longer usable. It shows a toast,
		// unticks the coupon box and restores the full cost.
		TestBackend.await(() -> "优惠券不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((CheckBox) a.findViewById(R.id.use_coupons)).isChecked());
		assertEquals("租车费用：" + price + "元", text(a, R.id.rent_cost));
	}
}
