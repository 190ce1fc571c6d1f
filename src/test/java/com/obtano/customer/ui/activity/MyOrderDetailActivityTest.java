/*
 * Opens MyOrderDetailActivity at different order states on the stub backend and checks which
 * buttons it shows and what each one does. Orders come from TcpLinkTest.order(), and open() moves
 * an order to a given orderStatus before passing a snapshot of it as the order extra. The tests
 * cover editing the passenger, cancelling, paying, rating through MyCommentActivity and handing
 * the result back. They also cover opening the carry route and a passenger edit that the server
 * rejects.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.service.TcpLinkTest;
import com.obtano.customer.trans.activity.CheckCarryRouteActivity;
import com.obtano.customer.trans.activity.PaymentActivity;

import java.io.Serializable;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyOrderDetailActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Waits until the latest dialog is showing and its message contains the text, then returns it.
	 * The null check covers the time before any dialog exists.
	 */
	static AlertDialog dialog(final String text) throws Exception {
		TestBackend.await(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
		});
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * The status is set on the server first, so the map copied into the Intent already carries it.
	 * The finishedTab currentTab is what the detail hands back when it asks its list to reload.
	 */
	private static MyOrderDetailActivity open(String orderNo, int status) {
		BackendServer.setOrderStatus(orderNo, status);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderDetailActivity.class)
				.putExtra("order", (Serializable) BackendServer.order(orderNo)).putExtra("currentTab", "finishedTab");
		return Robolectric.buildActivity(MyOrderDetailActivity.class, intent).setup().get();
	}

	@Test
	public void bookedOrderLoadsEditsItsPassengerAndGoesToPayment() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		// Given only orderNo, the screen must fetch the order itself, hence the wait for the
		// number to appear.
		MyOrderDetailActivity a = Robolectric.buildActivity(MyOrderDetailActivity.class,
				new Intent().putExtra("orderNo", orderNo)).setup().get();
		TestBackend.await(() -> orderNo.equals(text(a, R.id.value_0)));
		assertEquals(a.getString(R.string.main_order_reserved), text(a, R.id.value_1));
		assertTrue(shown(a, R.id.pay_button) && shown(a, R.id.unsubscribe_button) && shown(a, R.id.header_right));
		assertFalse(shown(a, R.id.review_button) || shown(a, R.id.item_20));

		((EditText) a.findViewById(R.id.value_3_input)).setText("李四");
		((EditText) a.findViewById(R.id.value_4_input)).setText("13900000001");
		a.findViewById(R.id.confirm_button).performClick();
		dialog(a.getString(R.string.main_modify_order_success));
		assertEquals("李四", BackendServer.order(orderNo).get("customerName"));
		assertEquals("13900000001", BackendServer.order(orderNo).get("customerMobile"));

		a.findViewById(R.id.unsubscribe_button).performClick();
		// Pressing the negative button of the cancel confirmation and idling leaves the server's
		// orderStatus at 2.
		dialog("确定要取消订单" + orderNo).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, BackendServer.order(orderNo).get("orderStatus"));

		a.findViewById(R.id.pay_button).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderNo, pay.getStringExtra("orderNo"));
		// actualAmount must carry the order's paymentAmount, and the detail finishes as payment
		// starts.
		assertEquals(BackendServer.order(orderNo).get("paymentAmount"), pay.getIntExtra("actualAmount", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void payFromADetailOpenedToReturnHomeLeadsToPaymentOnly() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderDetailActivity.class)
				.putExtra("order", (Serializable) BackendServer.order(orderNo)).putExtra("return_rent_main", true);
		MyOrderDetailActivity a = Robolectric.buildActivity(MyOrderDetailActivity.class, intent).setup().get();
		a.findViewById(R.id.pay_button).performClick();
		assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A second started activity would show up here, so the null proves that payment is the
		// only one started.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void cashOrderWithNoBalanceOrRefundInTheReplyShowsItsPayType() throws Exception {
		TestBackend.startAndLogin();
		Map<String, Object> order = BackendServer.order(TcpLinkTest.order());
		// With payType 0 and no balance or refundBalance in the map, the pay line is built from
		// the main_cash label and paymentAmount alone.
		order.put("payType", 0);
		order.remove("balance");
		order.remove("refundBalance");
		MyOrderDetailActivity a = Robolectric.buildActivity(MyOrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				MyOrderDetailActivity.class).putExtra("order", (Serializable) order)).setup().get();
		assertEquals(a.getString(R.string.main_order_pay_info_1, a.getString(R.string.main_cash), order.get("paymentAmount")), text(a, R.id.value_7));
	}

	@Test
	public void finishedRideIsRatedOnTheCommentScreenAndTheListToldToReload() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		MyOrderDetailActivity a = open(orderNo, 5);
		// At orderStatus 5, pay, cancel and route are hidden and only review is offered.
		assertFalse(shown(a, R.id.pay_button) || shown(a, R.id.unsubscribe_button) || shown(a, R.id.header_right));
		a.findViewById(R.id.review_button).performClick();
		// Review is started for a result. That request Intent is reused to build the comment
		// screen and later to route its result back.
		Intent comment = shadowOf(a).getNextStartedActivityForResult().intent;

		MyCommentActivity c = Robolectric.buildActivity(MyCommentActivity.class, comment).setup().get();
		c.findViewById(R.id.total_button_4).performClick();
		c.findViewById(R.id.driver_button_3).performClick();
		((EditText) c.findViewById(R.id.comment)).setText("准时");
		c.findViewById(R.id.header_right).performClick();
		dialog(c.getString(R.string.main_comment_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(4, BackendServer.order(orderNo).get("rate"));
		assertEquals(3, BackendServer.order(orderNo).get("driverRate"));
		// carRate is 5 although no car button was clicked.
		assertEquals(5, BackendServer.order(orderNo).get("carRate"));
		assertEquals("准时", BackendServer.order(orderNo).get("comment"));

		// Feeding the comment screen's result back makes the detail finish with refresh set and
		// the currentTab it was opened with, so the list can reload that tab.
		shadowOf(a).receiveResult(comment, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("refresh", false));
		assertEquals("finishedTab", shadowOf(a).getResultIntent().getStringExtra("currentTab"));

		// Reopened after rating, the order shows its rating rows and comment instead of the review
		// button.
		MyOrderDetailActivity rated = open(orderNo, 5);
		assertFalse(shown(rated, R.id.review_button));
		assertTrue(shown(rated, R.id.item_20_1) && shown(rated, R.id.item_20_2));
		assertEquals("准时", text(rated, R.id.comment_value));
	}

	@Test
	public void routeButtonAlertsWhileBookedAndOpensTheCarryRouteOnBoard() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		MyOrderDetailActivity a = open(orderNo, 2);
		a.findViewById(R.id.header_right).performClick();
		// While the order is at orderStatus 2, the route button only raises an alert.
		dialog(a.getString(R.string.main_not_check_route));

		MyOrderDetailActivity onBoard = open(orderNo, 4);
		assertFalse(shown(onBoard, R.id.unsubscribe_button) || shown(onBoard, R.id.pay_button));
		onBoard.findViewById(R.id.header_right).performClick();
		final Intent[] next = new Intent[1];
		// The route screen's start is awaited rather than checked at once, and the one-slot array
		// lets the lambda hand back the Intent it found.
		TestBackend.await(() -> (next[0] = shadowOf(onBoard).getNextStartedActivity()) != null);
		assertEquals(CheckCarryRouteActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(orderNo, ((java.util.Map<?, ?>) next[0].getSerializableExtra("order")).get("orderNo"));
	}

	@Test
	public void passengerEditRefusedOnceTheRideHasStartedShowsTheServerReason() throws Exception {
		TestBackend.startAndLogin();
		String orderNo = TcpLinkTest.order();
		MyOrderDetailActivity a = open(orderNo, 3);
		// The server moves the order to 4 after the screen opened at 3, so the screen still offers
		// the edit but the server refuses it.
		BackendServer.setOrderStatus(orderNo, 4);
		((EditText) a.findViewById(R.id.value_3_input)).setText("李四");
		a.findViewById(R.id.confirm_button).performClick();
		TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("订单当前状态不能修改乘车人", ShadowToast.getTextOfLatestToast());
		// The refusal's text comes from the server, and the passenger name there is left as it
		// was.
		assertFalse("李四".equals(BackendServer.order(orderNo).get("customerName")));
	}
}
