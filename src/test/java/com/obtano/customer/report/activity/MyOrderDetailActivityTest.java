/*
 * Tests MyOrderDetailActivity against the stub backend. finishedWithCoupon claims a coupon, orders
 * a ride with it, marks the order status 5 in the stub and opens the detail by orderNo. review
 * fills and confirms the review dialog. The tests cover an accepted review handed back as the
 * activity result, and payment from a detail opened with return_rent_main. They also cover closing
 * the loading dialog when a failed load is retried, and a review the server refuses.
 */
package com.obtano.customer.report.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.service.TcpLinkTest;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.activity.PaymentActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyOrderDetailActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** A finished ride paid partly with a claimed coupon, opened as the used coupon's link does (by orderNo). */
	private static MyOrderDetailActivity finishedWithCoupon(EndpointClient c) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("couponId", "1");
		c.getCoupons(p);
		p.clear();
		p.put("search_EQI_status", "1");
		// The first unused coupon's couponItemId is what ties the coupon to the order.
		Object item = ((List<Map<String, ?>>) c.getMyCoupons(p).get("result")).get(0).get("couponItemId");
		String[] kv = {"carGradeId", "1", "pickupX", "121.4737", "pickupY", "31.2304", "unloadX", "121.5", "unloadY", "31.24",
				"pickupTime", "0", "mileage", "10", "pickupAddress", "人民广场", "unloadAddress", "陆家嘴", "couponItemId", String.valueOf(item)};
		p.clear();
		// The array is read as key, value pairs into the reused map.
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		String orderNo = (String) c.requestOrder(p).get("orderNo");
		// The status is set straight in the stub. The test then waits for the review button to
		// become visible, which signals that the loaded order can be reviewed.
		BackendServer.setOrderStatus(orderNo, 5);
		MyOrderDetailActivity a = Robolectric.buildActivity(MyOrderDetailActivity.class, new Intent().putExtra("orderNo", orderNo)).setup().get();
		TestBackend.await(() -> a.findViewById(R.id.add_review_button).getVisibility() == View.VISIBLE);
		return a;
	}

	private static void review(MyOrderDetailActivity a, int stars, String comment) {
		a.findViewById(R.id.add_review_button).performClick();
		// The latest dialog is the review dialog that the button just opened.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RatingBar) d.findViewById(R.id.edit_stars)).setRating(stars);
		((EditText) d.findViewById(R.id.edit_review)).setText(comment);
		d.findViewById(R.id.confirm).performClick();
	}

	@Test
	public void usedCouponsOrderIsReviewedInItsDialogAndHandedBack() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		MyOrderDetailActivity a = finishedWithCoupon(c);
		// substring(5) drops a five-character label before the order number in the order_id text.
		String orderNo = ((TextView) a.findViewById(R.id.order_id)).getText().toString().substring(5);
		Map<String, Object> o = BackendServer.order(orderNo);
		assertEquals("使用优惠券：" + o.get("couponsName"), ((TextView) a.findViewById(R.id.use_coupons)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.get_off_car_time).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rootLayout).getVisibility());

		review(a, 4, "司机很准时");
		// An accepted review finishes the screen and returns RESULT_OK. The result's "order" map
		// must already carry the new rate and comment.
		TestBackend.await(a::isFinishing);
		assertEquals(4, BackendServer.order(orderNo).get("rate"));
		assertEquals("司机很准时", BackendServer.order(orderNo).get("comment"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Map<?, ?> back = (Map<?, ?>) shadowOf(a).getResultIntent().getSerializableExtra("order");
		assertEquals(4, back.get("rate"));
		assertEquals("司机很准时", back.get("comment"));
	}

	@Test
	public void payFromADetailOpenedToReturnHomeLeadsToPaymentOnly() throws Exception {
		TestBackend.startAndLogin();
		// The order is passed whole, together with return_rent_main set to true.
		Intent intent = new Intent().putExtra("order", (Serializable) BackendServer.order(TcpLinkTest.order())).putExtra("return_rent_main", true);
		MyOrderDetailActivity a = Robolectric.buildActivity(MyOrderDetailActivity.class, intent).setup().get();
		a.findViewById(R.id.pay).performClick();
		assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A second poll returning null proves that pay started only PaymentActivity and nothing
		// else.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void failedLoadRetriedAfterDecliningExitClosesTheOldLoadingDialog() throws Exception {
		TestBackend.startAndLogin();
		Robolectric.buildActivity(MyOrderDetailActivity.class, new Intent().putExtra("orderNo", "20990101000000000000")).setup();
		// The load of this order number is expected to fail. Two dialogs then show: the loading
		// dialog first, and an error alert.
		TestBackend.await(() -> ShadowDialog.getShownDialogs().size() == 2);
		Dialog loading = ShadowDialog.getShownDialogs().get(0);
		for (int i = 0; i < 2; i++) { // exit, then no
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Draining the looper lets the button's posted handling run before the next alert is
			// fetched.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the retry, the first loading dialog must have been dismissed rather than left
		// under a new one.
		assertFalse(loading.isShowing());
	}

	@Test
	public void reviewTheServerRefusesStaysOpenWithItsReason() throws Exception {
		EndpointClient c = TestBackend.startAndLogin();
		MyOrderDetailActivity a = finishedWithCoupon(c);
		// Zero stars and an empty comment make the server refuse the review.
		review(a, 0, "");
		TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast joins the request_fail string and the server's reason with a colon, and the
		// screen stays open.
		assertEquals(a.getString(R.string.request_fail) + ":请选择评分", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
