/*
 * Prepares a claimed coupon and a second registered mobile through EndpointClient. It then opens
 * TransferCouponsActivity with the coupon map as the "coupons" extra. A mobile the stub does not
 * know must give a toast and keep the screen open. The registered mobile must finish it with
 * RESULT_OK and the coupon's couponNo in the result.
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TransferCouponsActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void transferToUnknownMobileStaysThenKnownOneReturnsTheCoupon() throws Exception {
		EndpointClient client = TestBackend.startAndLogin();
		// One map is reused across calls, so keys pile up: regist also receives couponId and the
		// other earlier entries. getSmsVerifyCode removes "url", as EndpointClientTest asserts.
		Map<String, String> p = new HashMap<String, String>();
		p.put("couponId", "1");
		client.getCoupons(p);
		p.put("mobileNo", "13911112222");
		p.put("url", "/get_verification_code");
		p.put("isRegist", "true");
		client.getSmsVerifyCode(p);
		p.put("mobile", "13911112222");
		p.put("realName", "王五");
		p.put("password", "123456");
		p.put("rePassword", "123456");
		p.put("registCode", BackendServer.lastSmsCode("13911112222"));
		assertTrue((Boolean) client.regist(p).get("success"));
		// Cleared so the coupon query sends only paging and status keys: page 1, size 10, status
		// 1.
		p.clear();
		p.put("page_pageNo", "1");
		p.put("page_pageSize", "10");
		p.put("search_EQI_status", "1");
		Map<String, ?> coupon = ((List<Map<String, ?>>) client.getMyCoupons(p).get("result")).get(0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferCouponsActivity.class).putExtra("coupons", (Serializable) coupon);
		final TransferCouponsActivity activity = Robolectric.buildActivity(TransferCouponsActivity.class, intent).setup().get();
		EditText mobile = (EditText) activity.findViewById(R.id.phone);
		mobile.setText("13933334444");
		activity.findViewById(R.id.confirm).performClick();
		TestBackend.await(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		// A refused transfer must leave the screen open for another try.
		assertFalse(activity.isFinishing());

		mobile.setText("13911112222");
		activity.findViewById(R.id.confirm).performClick();
		TestBackend.await(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result carries the transferred coupon's couponNo so the caller can identify which
		// coupon left.
		assertEquals(coupon.get("couponNo"), shadowOf(activity).getResultIntent().getStringExtra("couponNo"));
	}
}
