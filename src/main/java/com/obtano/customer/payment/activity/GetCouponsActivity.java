/*
 * Shows a paged list of coupon offers and lets the user claim a free one. The paging adapter pulls
 * ten offers per page through the shared endpointClient and stops asking once the page number
 * reaches totalPage. It draws each offer with its remaining count and a claim button. A claim runs
 * its own EndpointClient task. On success it lowers that offer's remainderCount in the very map
 * the adapter holds and asks the adapter to redraw, so no reload is needed.
 */
package com.obtano.customer.payment.activity;

import ac.mm.android.view.ScrollPagingListView;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coupons on offer (paged, getAllCoupons) with how many are left; a free one can be claimed while
 * any remain (getCoupons).
 */
public class GetCouponsActivity extends BackOnlyActivity {
	/**
	 * Only used for its getAllCoupons call; it is assigned in onCreate before the adapter that
	 * reads it is built.
	 */
	private EndpointClient endpointClient;
	/**
	 * Kept as a field so getCoupon can call notifyDataSetChanged after a claim.
	 */
	private ScrollPagingListView.Adapter<Map<String, ?>> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_coupons);
		initNavTopBar(R.string.get_coupons);
		// Never executed: the paging adapter calls getAllCoupons on it from its own task.
		endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
		final ScrollPagingListView couponListView = (ScrollPagingListView) findViewById(R.id.coupon_list);
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.main_no_get_coupons);
		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		couponListView.setBlankPageAlertFooterView(blankPageAlertView);
		adapter = new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page_pageNo", String.valueOf(pageNo));
				params.put("page_pageSize", "10");
				Map<String, Object> result = endpointClient.getAllCoupons(params);
				// A missing reply or any status other than SUCCESS yields null for this page and
				// leaves the list not marked as finished.
				if (result == null || !StatusCode.SUCCESS.equals(result.get("statusCode"))) {
					return null;
				}
				// Example: with totalPage 3 the request for pageNo 3 marks the last page; with
				// totalPage 0 the first request already does.
				if (pageNo >= (Integer) result.get("totalPage")) {
					couponListView.notifyIsLastPage();
				}
				return (List<Map<String, ?>>) result.get("result");
			}

			@Override
			protected View getView(int position, final Map<String, ?> coupon, View convertView, ViewGroup parent) {
				View item = getLayoutInflater().inflate(R.layout.all_coupons_item, null);
				((TextView) item.findViewById(R.id.name)).setText((String) coupon.get("name"));
				((TextView) item.findViewById(R.id.info)).setText((String) coupon.get("description"));
				((TextView) item.findViewById(R.id.time)).setText(coupon.get("beginDate") + " - " + coupon.get("endDate"));
				// Both counts are unboxed from the reply; remainderCount is what getCoupon lowers
				// after a claim.
				int remainderCount = (Integer) coupon.get("remainderCount");
				int points = (Integer) coupon.get("points");
				// Offers priced in points are bought on the points screen, not claimed here.
				((TextView) item.findViewById(R.id.remainder_count)).setText(getString(R.string.main_coupon_remainder, remainderCount, coupon.get("count"))
						+ (points > 0 ? "  " + getString(R.string.main_exchange_points, points) : ""));
				Button getButton = (Button) item.findViewById(R.id.get_coupons);
				// Claiming needs stock and a free offer. With remainderCount 2 and points 0 the
				// button is enabled, while points 50 or remainderCount 0 disables it.
				getButton.setEnabled(remainderCount > 0 && points == 0);
				getButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The row map is cast to a writable map so getCoupon can store the lowered
						// count back into it.
						getCoupon((Map<String, Object>) coupon);
					}
				});
				return item;
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> newItemDataList) {
			}
		};
		couponListView.setAdapter(adapter);
	}

	private void getCoupon(final Map<String, Object> coupon) {
		// Indeterminate and cancelable by the user; the reply handler dismisses it first, whatever
		// the outcome.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("couponId", String.valueOf(coupon.get("couponId")));
				return getCoupons(info);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> reply) {
				progressDialog.dismiss();
				// A null reply means the request itself failed; a non-success status shows the
				// server's own message and leaves the count unchanged.
				if (reply == null) {
					longToast(R.string.request_fail);
				} else if (!StatusCode.SUCCESS.equals(reply.get("statusCode"))) {
					longToast((String) reply.get("statusMessage"));
				} else {
					// One fewer left; the row redraws with the new count.
					coupon.put("remainderCount", (Integer) coupon.get("remainderCount") - 1);
					adapter.notifyDataSetChanged();
					showAlertDialog((String) reply.get("statusMessage"));
				}
			}
		}.execute();
	}
}
