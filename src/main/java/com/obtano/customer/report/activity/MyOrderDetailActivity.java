/*
 * Shows one order's details, either from an order map passed in the launching Intent under "order"
 * or by fetching it from the endpoint with an "orderNo" extra. setupOrderDetail fills labelled
 * text views from the map and reveals rows only for the values that are present. For status 5 it
 * shows the arrival time and either the stored review or a button that opens a rating dialog and
 * posts it. For status 2 or 3 it reveals an action area and, when payment is due, a button to
 * PaymentActivity. Load failures lead to retry or exit dialogs that share the progressDialog
 * field.
 */
package com.obtano.customer.report.activity;

import ac.mm.android.app.ExpandApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.MGestureSwitchPageActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.activity.PaymentActivity;
import com.obtano.customer.ui.activity.MyOrderListActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * My order detail table, from my order list or launch by other activities
 * 
 */
public class MyOrderDetailActivity extends MGestureSwitchPageActivity {

	/**
	 * Kept as a field so the submit callback, the cancel button and onDestroy can close whichever
	 * review dialog was opened last.
	 */
	private AlertDialog reviewDialog;
	/**
	 * Set by every viewOrderDetail call, so the retry, exit and onDestroy handlers dismiss the
	 * dialog of the most recent load.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Must be created before setupOrderDetail runs, because every time row is formatted through
	 * it.
	 */
	private DateUtil dateUtil;

	/**
	 * Covers the cast of the serializable "order" extra to a map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		dateUtil = new DateUtil(this);
		// A passed map wins; the "orderNo" extra is read only when no map was supplied.
		Map<String, Object> order = (Map<String, Object>) getIntent()
				.getSerializableExtra("order");
		if (order == null) {
			viewOrderDetail(getIntent().getStringExtra("orderNo"));
		} else {
			setupOrderDetail(order);
		}
	}

	/**
	 * Expects orderNo, orderStatus, orderTime, isPay, price, distance, pickupTime, the addresses
	 * and carModel to be present, with times stored as numeric strings that Long.valueOf can
	 * parse.
	 */
	private void setupOrderDetail(final Map<String, Object> order) {
		((TextView) findViewById(R.id.order_id)).setText(getString(R.string.order_id)
				+ "\uff1a" + order.get("orderNo"));

		// The status label array starts at status 2, so status 2 reads element 0 and status 5
		// reads element 3.
		Integer orderStatus = (Integer) order.get("orderStatus");
		((TextView) findViewById(R.id.rent_car_status))
				.setText(getString(R.string.rent_car_status)
						+ "\uff1a"
						+ getResources().getStringArray(R.array.order_status)[orderStatus - 2]);

		((TextView) findViewById(R.id.order_car_time))
				.setText(getString(R.string.order_car_time)
						+ "\uff1a"
						+ dateUtil
								.getDateString(Long.valueOf((String) order
										.get("orderTime"))));

		// Only 0, 1 and 2 pick a label; any other value leaves the brackets after the price empty.
		Integer isPay = (Integer) order.get("isPay");
		String isPayString = "";
		if(isPay == 0){
			isPayString=getString(R.string.arrearage);
		}else if(isPay == 1){
			isPayString=getString(R.string.paied);
		}else if(isPay == 2){
			isPayString=getString(R.string.refund);
		}
		((TextView) findViewById(R.id.rent_cost)).setText(getString(R.string.rent_cost)
				+ "\uff1a" + order.get("price")
				+ getString(R.string.yuan) + " \uff08" + isPayString + "\uff09");
		
		// payType stays boxed because null is meaningful below: a null payType means the order
		// still needs paying. When present it indexes the pay_type array directly, so 0 is the
		// first entry.
		Integer payType = (Integer) order.get("payType");
		if(payType != null){
			TextView payTypeTextView = ((TextView)findViewById(R.id.pay_type));
			payTypeTextView.setText(getString(R.string.pay_type)
					+ "\uff1a" + getResources().getStringArray(R.array.pay_type)[payType]);
			payTypeTextView.setVisibility(View.VISIBLE);
		}
		
		// Points, payable amount and coupon rows are made visible only when their value exists;
		// the coupon name must also be non-blank.
		Integer points = (Integer) order.get("points");
		if(points != null){
			TextView pointsTextView = ((TextView)findViewById(R.id.points));
			pointsTextView.setText("\u83b7\u5f97\u79ef\u5206\uff1a" + points);
			pointsTextView.setVisibility(View.VISIBLE);
		}

		// The same paymentAmount is later forwarded to the payment screen as "actualAmount".
		Integer paymentAmount = (Integer) order.get("paymentAmount");
		if(paymentAmount != null){
			TextView paymentAmountView = ((TextView)findViewById(R.id.payment_amount));
			paymentAmountView.setText("\u5e94\u4ed8\u91d1\u989d\uff1a" + paymentAmount + getString(R.string.yuan));
			paymentAmountView.setVisibility(View.VISIBLE);
		}
		
		String couponsName = (String) order.get("couponsName");
		if(couponsName != null && couponsName.trim().length() > 0){
			TextView couponsTextView = ((TextView)findViewById(R.id.use_coupons));
			couponsTextView.setText("\u4f7f\u7528\u4f18\u60e0\u5238\uff1a" + couponsName);
			couponsTextView.setVisibility(View.VISIBLE);
		}
		
		((TextView) findViewById(R.id.rent_mileage))
				.setText(getString(R.string.rent_mileage)
						+"\uff1a" + order.get("distance")
						+ getString(R.string.km));

		((TextView) findViewById(R.id.get_on_car_time))
				.setText(getString(R.string.get_on_car_time)
						+ "\uff1a"
						+ dateUtil
								.getDateString(Long.valueOf((String) order
										.get("pickupTime"))));

		((TextView) findViewById(R.id.get_on_car_location)).setText(getString(R.string.start_place)
				+ "\uff1a" + order.get("pickupAddress"));

		((TextView) findViewById(R.id.get_off_car_location)).setText(getString(R.string.end_place)
				+ "\uff1a" + order.get("unloadAddress"));

		((TextView) findViewById(R.id.car_type)).setText(getString(R.string.car_type)
				+ "\uff1a" + order.get("carModel"));
		
		
		// License, driver number and driver name text is set only when the map holds that key.
		if (order.get("licenseNo") != null) {
			((TextView) findViewById(R.id.car_license)).setText(getString(R.string.car_license)
					+ "\uff1a" + order.get("licenseNo"));
		}
		
		// The average rate is a string parsed to a float, so "4.5" shows four and a half stars,
		// and the grade row is then revealed.
		if(order.get("driverAverageRate") != null ){
			((RatingBar) findViewById(R.id.driver_grade)).setRating(Float
					.valueOf((String) order.get("driverAverageRate")));
			findViewById(R.id.grade).setVisibility(View.VISIBLE);
		}
		

		if (order.get("driverNo") != null) {
			((TextView) findViewById(R.id.driver_id))
					.setText(getString(R.string.driver_id) + "\uff1a"
							+ order.get("driverNo"));
		}

		if (order.get("driverName") != null) {
			((TextView) findViewById(R.id.driver_name))
					.setText(getString(R.string.driver_name)
							+ "\uff1a" + order.get("driverName"));
		}

		// Status 5 gets the arrival time and review section; statuses 2 and 3 get the action area;
		// other statuses get neither.
		if (orderStatus == 5) {
			TextView unloadTimeTextView = (TextView) findViewById(R.id.get_off_car_time);
			unloadTimeTextView.setText(getString(R.string.arrived_time)
					+ "\uff1a" + dateUtil.getDateString(Long.valueOf((String) order
							.get("unloadTime"))));
			unloadTimeTextView.setVisibility(View.VISIBLE);
			showReviewInfo(order);
		}else if(orderStatus == 3 || orderStatus == 2){
			findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
			Button unsubscribeButton = (Button)findViewById(R.id.unsubscribe);
			// The full order map rides on the button as its tag, so whatever handles that button
			// can read the order from the view.
			unsubscribeButton.setTag(order);
			// Pay is offered when no payType is set yet, or when payType is 1 and isPay is 0; for
			// example payType 1 with isPay 1 shows no pay button.
			if(payType == null || (1 == payType && isPay == 0)){//need pay
				Button payButton = (Button)findViewById(R.id.pay);
				payButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyOrderDetailActivity.this,PaymentActivity.class);
						// Order number, payable amount, account balance and payInfo all come from
						// the same map and are passed with their map types.
						intent.putExtra("orderNo", (String) order.get("orderNo"));
						intent.putExtra("actualAmount", (Integer) order.get("paymentAmount"));
						intent.putExtra("wholeBalance", (Integer) order.get("accountBalance"));
						intent.putExtra("payInfo", (String) order.get("payInfo"));
						startActivity(intent);
						// Closing here skips the overridden finish, so a "return_rent_main" launch
						// does not cover the payment screen with DistributorActivity.
						MyOrderDetailActivity.super.finish();
					}
				});
				payButton.setVisibility(View.VISIBLE);
			}
		}
	}
	

	/**
	 * A rate of null or 0 means not yet reviewed and offers the add-review button; any other rate
	 * shows the stored stars and, if non-blank, the comment.
	 */
	private void showReviewInfo(final Map<String, Object> order) {
		Integer grade = (Integer) order.get("rate");
		if (grade == null || grade == 0) {
			Button addCommentButton = (Button) findViewById(R.id.add_review_button);
			addCommentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater
							.from(MyOrderDetailActivity.this);
					// The dialog view is inflated again on each click, so every opening starts
					// with an empty comment and rating, and reviewDialog is replaced.
					final View textEntryView = factory.inflate(
							R.layout.review_dialog, null);
					reviewDialog = new AlertDialog.Builder(MyOrderDetailActivity.this)
							.setIcon(R.drawable.ic_menu_more)
							.setTitle("\u6dfb\u52a0\u8bc4\u4ef7").setView(textEntryView)
							.create();
					Button addCommentCommit = (Button) textEntryView
							.findViewById(R.id.confirm);
					addCommentCommit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EditText addCommentEdit = (EditText) textEntryView
									.findViewById(R.id.edit_review);
							// Read only when confirm is pressed; an empty comment is sent as it
							// is.
							final String commentValue = addCommentEdit.getEditableText().toString();
							// This local dialog shadows the field, so onDestroy never dismisses
							// it; each result branch dismisses it instead.
							final ProgressDialog progressDialog = ProgressDialog
									.show(MyOrderDetailActivity.this,
											null,
											MyOrderDetailActivity.this
													.getString(R.string.loading), true,
											true);
							RatingBar ratingBar = (RatingBar) textEntryView
									.findViewById(R.id.edit_stars);
							// The rating is truncated, so 3.5 stars sends "3".
							final int grade = (int) ratingBar.getRating();
							new EndpointClient(MyOrderDetailActivity.this) {

								@Override
								protected Map<String, Object> doInBackground(Void... arg0) {
									Map<String, String> params = new HashMap<String, String>();
									params.put("orderNo", (String) order.get("orderNo"));
									params.put("rate", String.valueOf(grade));
									params.put("comment", commentValue);
									return rateDriver(params);
								}

								@Override
								protected void onEndpointClientPostExecute(Map<String, Object> result) {
									// A null result counts as a failed request; the review dialog
									// stays open so the user can submit again.
									if (result == null) {
										progressDialog.dismiss();
										Toast.makeText(MyOrderDetailActivity.this,
												R.string.request_fail,
												Toast.LENGTH_LONG).show();
									} else if ("0000".equals(result.get("statusCode"))) {
										Toast.makeText(MyOrderDetailActivity.this,
												"\u8bc4\u4ef7\u6210\u529f",
												Toast.LENGTH_LONG).show();
										// The local map is updated with the new rate and comment
										// and returned under "order" with RESULT_OK.
										order.put("rate",grade);
										order.put("comment",commentValue);
										Intent intent = new Intent(MyOrderDetailActivity.this,MyOrderListActivity.class);
										intent.putExtra("order", (Serializable)order);
										// The result has to be set before finish so it reaches the
										// caller.
										MyOrderDetailActivity.this.setResult(Activity.RESULT_OK, intent);
										MyOrderDetailActivity.this.finish();
										reviewDialog.cancel();
										progressDialog.dismiss();
									} else {
										progressDialog.dismiss();
										Toast.makeText(
												MyOrderDetailActivity.this,
												MyOrderDetailActivity.this
														.getString(R.string.request_fail)
														+ ":"
														+ result.get("statusMessage"),
												Toast.LENGTH_LONG).show();
									}
								}

							}.execute();
						}
					});
					Button addCommentCancel = (Button) textEntryView
							.findViewById(R.id.cancel);
					addCommentCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reviewDialog.cancel();
						}
					});
					// Shown only after both dialog buttons have their listeners.
					reviewDialog.show();
				}
			});
			addCommentButton.setVisibility(View.VISIBLE);
		} else {
			((RatingBar) findViewById(R.id.grade_rating_bar)).setRating(((Integer) order
					.get("rate")));
			// Stars are always set in this branch; the comment row appears only for a non-blank
			// comment, while review_layout is revealed either way.
			String comment = (String) order.get("comment");
			if(comment != null && comment.trim().length() > 0){
				((TextView) findViewById(R.id.review)).setText(getString(R.string.review)
						+ "\uff1a" + order.get("comment"));
				findViewById(R.id.review).setVisibility(View.VISIBLE);
			}
			((LinearLayout) findViewById(R.id.review_layout)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finish() {
		// Every close path but payment checks this flag, including a successful review.
		if (getIntent().getBooleanExtra("return_rent_main", false)) {
			// With "return_rent_main", DistributorActivity is started before this screen closes.
			startActivity(new Intent(this, DistributorActivity.class));
		}
		super.finish();
	}

	/**
	 * Each call opens a new cancelable progress dialog, stores it in the field and starts a fetch.
	 * Cancelling that dialog asks whether to retry, and confirming calls this method again with
	 * the same orderNo.
	 */
	private void viewOrderDetail(final String orderNo) {
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.loading), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				new AlertDialog.Builder(MyOrderDetailActivity.this)
						.setIcon(R.drawable.alert)
						.setTitle(R.string.loading)
						.setMessage(R.string.confirm_retry)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int whichButton) {
										viewOrderDetail(orderNo);
									}
								}).setNegativeButton(R.string.cancel, null)
						.setCancelable(false).show();
			}
		});
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderNo", orderNo);
				return viewOrderDetail(params);
			}

			@Override
			protected void onEndpointClientPostExecute(final Map<String, Object> result) {
				// A null result or any statusCode other than "0000" counts as failure and offers
				// retry, exit, or cancelling the alert, which also retries.
				if (result == null || !"0000".equals(result.get("statusCode"))) {
					new AlertDialog.Builder(MyOrderDetailActivity.this)
							.setIcon(R.drawable.alert)
							.setTitle(R.string.server_busy)
							.setMessage(R.string.confirm_retry)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int whichButton) {
											// The old progress dialog is dismissed first, because
											// the reload replaces the field with a new one.
											MyOrderDetailActivity.this.progressDialog.dismiss();
											MyOrderDetailActivity.this.viewOrderDetail(orderNo);
										}
									})
							.setNegativeButton(R.string.exit_app,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int whichButton) {
											// The progress dialog stays up while the exit question
											// is asked; both answers in exit dismiss it.
											exit(orderNo);
										}
									})
							.setCancelable(true)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											MyOrderDetailActivity.this.progressDialog.dismiss();
											MyOrderDetailActivity.this.viewOrderDetail(orderNo);
										}
									}).show();
				} else {
					// The screen is filled before the loading dialog is dismissed.
					setupOrderDetail(result);
					MyOrderDetailActivity.this.progressDialog.dismiss();
				}
			}
		}.execute();
	}

	/**
	 * On yes, the progress dialog is dismissed, logout starts in the background and the
	 * application exits without waiting for it. On no, it is dismissed and the detail load starts
	 * again.
	 */
	public void exit(final String orderNo) {
		new AlertDialog.Builder(MyOrderDetailActivity.this)
				.setIcon(R.drawable.ic_menu_more)
				.setTitle(R.string.exit_app)
				.setMessage(R.string.confirm_exit)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								progressDialog.dismiss();
								new EndpointClient(MyOrderDetailActivity.this) {

									@Override
									protected Map<String, Object> doInBackground(
											Void... arg0) {
										// The logout result is ignored, because the post-execute
										// step is empty.
										return logout();
									}

									@Override
									protected void onEndpointClientPostExecute(
											Map<String, Object> result) {
									}

								}.execute();
								((ExpandApplication) getApplication())
										.exitApp();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								progressDialog.dismiss();
								// Declining to exit starts a full reload with a new progress
								// dialog.
								viewOrderDetail(orderNo);
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both fields may still be null: progressDialog when the order came in the Intent, and
		// reviewDialog when no review dialog was opened.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (reviewDialog != null) {
			reviewDialog.dismiss();
		}
	}

}
