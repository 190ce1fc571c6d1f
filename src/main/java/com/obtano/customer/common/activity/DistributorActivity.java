/*
 * Routing screen with no interaction of its own. onCreate shows a splash or loading layout, tries
 * to restore a session, and then queries for an order under way, skips to home, or starts login
 * for a result. Both paths end in findRunningOrder or goHome, and every branch finishes this
 * activity.
 */
package com.obtano.customer.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obtano.customer.R;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.CustomerSimpleHttpClient;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.security.util.AutoLoginUtil;
import com.obtano.customer.trans.activity.CheckCarryRouteActivity;
import com.obtano.customer.trans.activity.CheckPickupRouteActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where start-up, logout and the car-arrival notification land: brings back a remembered login,
 * asks for a login unless laterShowLogin is set, then opens the route screen of an order under way
 * (the extra "orderNo", or the user's current one), or else the home tabs.
 */
public class DistributorActivity extends MBaseActivity {
	private static final int LOGIN_REQ = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_distributor_layout);
		// showImage picks the splash image over the loading layout; without the extra, the loading
		// layout shows.
		boolean showImage = getIntent().getBooleanExtra("showImage", false);
		findViewById(R.id.splash_layout).setVisibility(showImage ? View.VISIBLE : View.GONE);
		findViewById(R.id.load_layout).setVisibility(showImage ? View.GONE : View.VISIBLE);

		// Runs first so the isLogon check below sees any session it restores.
		restoreLogon();
		if (getApp().isLogon()) {
			findRunningOrder();
		} else if (getApp().isLaterShowLogin()) {
			goHome();
			finish();
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQ);
		}
	}

	/**
	 * After a restart only the remember-me cookie (put back by SplashActivity when auto-login is on)
	 * survives; a logout has removed the saved one.
	 */
	private void restoreLogon() {
		String cookie = getSharedPreferences().getString(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE, "");
		// All four must hold: not logged in, auto-login enabled, a saved cookie, and that cookie
		// present in the application's cookie store.
		if (!getApp().isLogon() && AutoLoginUtil.isAutoLogin(this) && !TextUtils.isEmpty(cookie)
				&& getApp().getCookieByName(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE) != null) {
			((CustomerSimpleHttpClient) getApp().getDefaultSimpleHttpClient())
					.afterSuccessLogin(getSharedPreferences().getString(PassengerTcpService.SESSION_ID, ""));
			// The TCP service starts only after the HTTP client has been given the saved session
			// id.
			startService(new Intent(this, PassengerTcpService.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_REQ) {
			if (getApp().isLogon()) {
				findRunningOrder();
			} else {
				goHome();
				finish();
			}
		}
	}

	private void findRunningOrder() {
		final String orderNo = getIntent().getStringExtra("orderNo");
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = null;
				// Without an orderNo extra, params stays null: the status call then posts an empty
				// map, and viewOrderDetail(null) becomes a GET with no order number.
				if (orderNo != null) {
					params = new HashMap<String, String>();
					params.put("orderNo", orderNo);
				}
				Map<String, Object> rentStatus = params == null ? getRentStatus() : getRentStatus(params);
				// rent 2: the order's route can be followed
				if (rentStatus == null || !StatusCode.SUCCESS.equals(rentStatus.get("statusCode"))
						|| !Integer.valueOf(2).equals(rentStatus.get("rent"))) {
					return null;
				}
				return viewOrderDetail(params);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> order) {
				// A missing reply or a non-success status leaves orderStatus null, which falls
				// through to goHome.
				Object orderStatus = order == null || !StatusCode.SUCCESS.equals(order.get("statusCode")) ? null : order.get("orderStatus");
				// Example: BOOKED_CAR opens the pickup route and IN_SERVICE the carry route, and
				// the whole reply map goes along as the "order" extra.
				if (Integer.valueOf(StatusCode.BOOKED_CAR).equals(orderStatus)) {
					startActivity(new Intent(DistributorActivity.this, CheckPickupRouteActivity.class)
							.putExtra("order", (Serializable) order));
				} else if (Integer.valueOf(StatusCode.IN_SERVICE).equals(orderStatus)) {
					startActivity(new Intent(DistributorActivity.this, CheckCarryRouteActivity.class)
							.putExtra("order", (Serializable) order));
				} else {
					goHome();
				}
				// Finished on every branch, so Back never returns to this screen.
				finish();
			}
		}.execute();
	}
}
