/*
 * Shows the user's points total and a paged log of point changes, and offers coupons that can be
 * bought with points. The log and coupon lists both page ten items at a time through the shared
 * endpointClient, using pageParams for the request and blankView for the empty-list footer. Each
 * log page also carries the current total, which is posted to pointsView on the UI thread. Buying
 * goes from the list dialog to a confirm dialog to exchange. Only a successful exchange closes the
 * list dialog and rebuilds the log adapter, which reloads both the log and the total.
 */
package com.obtano.customer.payment.activity;

import ac.mm.android.view.ScrollPagingListView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's points and their log (paged, getPointsLog); coupons on offer can be bought with
 * points (exchangeCoupons), after which the log and total reload.
 */
public class MyPointsActivity extends BackOnlyActivity {
	/**
	 * Only used for its getPointsLog and getAllCoupons calls from the paging adapters; it is set
	 * before setupPointsLog builds the first one.
	 */
	private EndpointClient endpointClient;
	/**
	 * Updated from every log page reply, so it shows the total from the latest page loaded.
	 */
	private TextView pointsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_points);
		initNavTopBar(R.string.my_points);
		// Never executed: the paging adapters call the endpoints on it from their own tasks.
		endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
		pointsView = (TextView) findViewById(R.id.points);
		findViewById(R.id.exchange).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showExchangeDialog();
			}
		});
		setupPointsLog();
	}

	/**
	 * Can be called again: each call puts a new footer and a new adapter on the same list,
	 * dropping the rows already shown.
	 */
	private void setupPointsLog() {
		final ScrollPagingListView pointsListView = (ScrollPagingListView) findViewById(R.id.points_list);
		pointsListView.setBlankPageAlertFooterView(blankView(R.string.main_no_points_log));
		pointsListView.setAdapter(new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				final Map<String, Object> result = endpointClient.getPointsLog(pageParams(pageNo));
				if (result == null || !StatusCode.SUCCESS.equals(result.get("statusCode"))) {
					return null;
				}
				// The page loader is not on the UI thread, so the total is written to the view
				// through runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						pointsView.setText(getString(R.string.current_point, result.get("points")));
					}
				});
				// Example: with totalPage 4 the request for pageNo 4 marks the log finished;
				// totalPage 0 finishes it on the first request.
				if (pageNo >= (Integer) result.get("totalPage")) {
					pointsListView.notifyIsLastPage();
				}
				return (List<Map<String, ?>>) result.get("result");
			}

			@Override
			protected View getView(int position, Map<String, ?> log, View convertView, ViewGroup parent) {
				View item = getLayoutInflater().inflate(R.layout.points_log_item, null);
				((TextView) item.findViewById(R.id.description)).setText((String) log.get("description"));
				int points = (Integer) log.get("points");
				((TextView) item.findViewById(R.id.points)).setText(points > 0 ? "+" + points : String.valueOf(points));
				((TextView) item.findViewById(R.id.time)).setText((String) log.get("time"));
				return item;
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> newItemDataList) {
			}
		});
	}

	/**
	 * Builds a fresh coupon list and dialog on each tap; the dialog reference is passed on so a
	 * successful exchange can close it.
	 */
	private void showExchangeDialog() {
		View view = getLayoutInflater().inflate(R.layout.exchange_coupons, null);
		final ScrollPagingListView couponListView = (ScrollPagingListView) view.findViewById(R.id.coupon_list);
		couponListView.setBlankPageAlertFooterView(blankView(R.string.main_no_get_coupons));
		final ScrollPagingListView.Adapter<Map<String, ?>> adapter = new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				Map<String, Object> result = endpointClient.getAllCoupons(pageParams(pageNo));
				if (result == null || !StatusCode.SUCCESS.equals(result.get("statusCode"))) {
					return null;
				}
				if (pageNo >= (Integer) result.get("totalPage")) {
					couponListView.notifyIsLastPage();
				}
				return (List<Map<String, ?>>) result.get("result");
			}

			@Override
			protected View getView(int position, Map<String, ?> coupon, View convertView, ViewGroup parent) {
				View item = getLayoutInflater().inflate(R.layout.exchange_coupons_item, null);
				((TextView) item.findViewById(R.id.name)).setText((String) coupon.get("name"));
				((TextView) item.findViewById(R.id.info)).setText((String) coupon.get("description"));
				((TextView) item.findViewById(R.id.points)).setText(getString(R.string.main_exchange_points, coupon.get("points")));
				return item;
			}

			@Override
			public boolean isEnabled(int position) {
				// Free offers are claimed on the get-coupons screen.
				return (Integer) ((Map<String, ?>) getItem(position)).get("points") > 0;
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> newItemDataList) {
			}
		};
		couponListView.setAdapter(adapter);
		// Shown before the click listener is attached; the listener only needs this reference to
		// pass to exchange.
		final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.point_exchange_coupons).setView(view)
				.setNegativeButton(R.string.cancel, null).show();
		couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped row map supplies points and name for the confirm text and couponId
				// for the exchange.
				final Map<String, ?> coupon = (Map<String, ?>) adapter.getItem(position);
				new AlertDialog.Builder(MyPointsActivity.this).setTitle(R.string.point_exchange_coupons)
						.setMessage(getString(R.string.main_exchange_confirm, coupon.get("points"), coupon.get("name")))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								exchange(dialog, coupon);
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}

	/**
	 * dialog is the coupon list dialog; it stays open on failure so the user can pick again.
	 */
	private void exchange(final Dialog dialog, final Map<String, ?> coupon) {
		// Indeterminate and cancelable; the reply handler dismisses it first on every outcome.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("couponId", String.valueOf(coupon.get("couponId")));
				return exchangeCoupons(info);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> reply) {
				progressDialog.dismiss();
				if (reply == null) {
					longToast(R.string.request_fail);
				} else if (!StatusCode.SUCCESS.equals(reply.get("statusCode"))) {
					longToast((String) reply.get("statusMessage"));
				} else {
					dialog.dismiss();
					showAlertDialog((String) reply.get("statusMessage"));
					// The points were spent: reload the total and the log from page 1.
					setupPointsLog();
				}
			}
		}.execute();
	}

	/**
	 * Page size is fixed at 10 for both lists; the page number is sent as text.
	 */
	private static Map<String, String> pageParams(int pageNo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page_pageNo", String.valueOf(pageNo));
		params.put("page_pageSize", "10");
		return params;
	}

	/**
	 * Returns a new view on each call, since each list gets its own footer.
	 */
	private TextView blankView(int textId) {
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(textId);
		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		return blankPageAlertView;
	}
}
