/*
 * Tests PaymentActivity on orders booked directly through the backend: splitting the amount
 * between the account balance and cash, refusing a balance over the amount or over the account,
 * and cancelling. Each path ends with confirmation dialogs and a return to MainTab, and the
 * resulting order is then checked on the stub server.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.ui.MainTab;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	/**
	 * Set by each pay call; a second call in the same test overwrites both with the new order.
	 */
	private String orderNo;
	private int amount;

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** Books an order and opens PaymentActivity with the extras SubmitOrderActivity gives it. */
	private PaymentActivity pay(int grade, int km) throws Exception {
		Map<String, Object> r = OrderSteps.book(grade, km);
		orderNo = (String) r.get("orderNo");
		// The reply's price is the amount due, and its balance is the user's whole account
		// balance.
		amount = (Integer) r.get("price");
		return OrderSteps.open(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("orderNo", orderNo).putExtra("actualAmount", amount).putExtra("wholeBalance", (Integer) r.get("balance"))
				.putExtra("payInfo", (String) r.get("payInfo")));
	}

	private static void typeBalance(Activity a, String value) {
		// Focuses the field, types and then clears focus, like a user leaving the field; the
		// toasts asserted right after each call show the check has run by then.
		EditText balance = (EditText) a.findViewById(R.id.self_account_text);
		balance.requestFocus();
		balance.setText(value);
		balance.clearFocus();
	}

	/** An amount as the pay dialog lines it up: two spaces for each digit short of six. */
	private static String pad(int n) {
		// For 20, two digits give (6 − 2) × 2 = 8 spaces before "20". A number of more than six
		// digits gives a negative count, which String.repeat rejects.
		return " ".repeat((6 - String.valueOf(n).length()) * 2) + n;
	}

	private static void goneHome(Activity a) {
		assertEquals(MainTab.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void partPaidFromTheBalanceRestInCash() throws Exception {
		OrderSteps.login();
		PaymentActivity a = pay(1, 5);
		EditText balance = (EditText) a.findViewById(R.id.self_account_text);
		balance.requestFocus();
		balance.setText("20");
		a.findViewById(R.id.header_right).performClick();
		// Two dialogs follow: first the split with both amounts padded, then the cash to pay the
		// driver after the ride, amount − 20.
		OrderSteps.confirm("自有账户支付：" + pad(20) + "元\n        现金支付        ：" + pad(amount - 20) + "元");
		OrderSteps.confirm("请在乘车后向司机支付现金" + (amount - 20) + "元");
		goneHome(a);
		Map<String, Object> order = BackendServer.order(orderNo);
		// The order records 20 paid from the balance, 80 left in the account and pay type 0.
		assertEquals(20, order.get("balance"));
		assertEquals(80, order.get("accountBalance"));
		assertEquals(0, order.get("payType"));
	}

	@Test
	public void cashShownBeforeTheBalanceFieldIsTouched() throws Exception {
		OrderSteps.login();
		PaymentActivity a = pay(1, 5);
		// The balance field is never touched, so the whole amount shows as cash.
		a.findViewById(R.id.header_right).performClick();
		OrderSteps.dialog("现金支付        ：" + pad(amount) + "元");
	}

	@Test
	public void balanceOverTheAmountOrOverTheAccountIsRefused() throws Exception {
		OrderSteps.login();
		PaymentActivity a = pay(1, 5);
		// One more than the amount is refused, and the field is reset to "0".
		typeBalance(a, String.valueOf(amount + 1));
		assertEquals(a.getString(R.string.main_pay_self_larger_than_actual), ShadowToast.getTextOfLatestToast());
		assertEquals("0", ((EditText) a.findViewById(R.id.self_account_text)).getText().toString());

		// A larger order, so that 101 is refused for exceeding the account rather than the amount.
		// pay has also replaced amount with this order's price, and the cash field still shows all
		// of it.
		PaymentActivity big = pay(3, 100);
		typeBalance(big, "101");
		assertEquals(big.getString(R.string.main_pay_self_larger_than_whole), ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(amount), ((android.widget.TextView) big.findViewById(R.id.cash_amount)).getText().toString());

		// 12345678901 is above the int range (2147483647) and is still refused as more than the
		// amount.
		typeBalance(a, "12345678901");
		assertEquals(a.getString(R.string.main_pay_self_larger_than_actual), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderCancelledThroughThePromptGoesHome() throws Exception {
		OrderSteps.login();
		PaymentActivity a = pay(1, 5);
		a.findViewById(R.id.cancel_order).performClick();
		// The cancel prompt is answered yes, and the server then holds the order in status 6.
		OrderSteps.answer("确定要取消订单" + orderNo, DialogInterface.BUTTON_POSITIVE);
		OrderSteps.confirm("订单已取消");
		goneHome(a);
		assertEquals(6, BackendServer.order(orderNo).get("orderStatus"));
	}

	@Test
	public void orderNoLongerPayableGoesHome() throws Exception {
		OrderSteps.login();
		PaymentActivity a = pay(1, 5);
		// Status 7 is set on the server before paying. After the amount-due dialog, the cannot-pay
		// message follows, and the screen still goes home.
		BackendServer.setOrderStatus(orderNo, 7);
		a.findViewById(R.id.header_right).performClick();
		OrderSteps.confirm("应付金额");
		OrderSteps.confirm("订单当前不能支付");
		goneHome(a);
	}
}
