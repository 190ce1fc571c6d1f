/*
 * Shows one order's details from a map of server fields that either arrives as the serializable
 * "order" extra or is fetched by "orderNo" through EndpointClient. Once the map is present,
 * setupOrderDetail picks the action buttons from orderStatus, rate, payType and isPay, then
 * setupView fills 21 numbered label and value rows from the same map. For statuses 2 and 3 the
 * passenger name and mobile are editable, and confirmPassenger sends both the edited values and
 * the last confirmed ones. A saved review, or the back key, hands a result back to the launching
 * screen.
 */
package com.obtano.customer.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.SelectPhoneActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.activity.PaymentActivity;
import com.obtano.customer.trans.view.CheckRouteButton;
import com.obtano.customer.trans.view.UnsubscribeButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 订单详情
 */
public class MyOrderDetailActivity extends SelectPhoneActivity {
	public static String Tag = "QR_MyOrderDetailActivity";
	/**
	 * Request code used both when MyCommentActivity is started and when its result is matched in
	 * onActivityResult.
	 */
	public static final int ADD_REVIEW_REQ = 12;
	/**
	 * Minute-precision pattern shared by the order, pickup and unload time rows.
	 */
	private static final String ORDER_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Server field map for the shown order; when fetched, the whole reply map (status fields
	 * included) becomes this map.
	 */
	private Map<String, Object> order;
	/**
	 * Customer's overall rating of the order, with null read as 0; 0 on a finished order means no
	 * review yet, which is what shows the review button.
	 */
	private Integer rate;
	private ProgressDialog progressDialog;
	private AlertDialog reviewDialog;
	/**
	 * Passenger name as last accepted by the server; it is sent next to the edited name and moves
	 * forward only after a successful edit.
	 */
	private String oldPassengerName;
	/**
	 * Passenger mobile as last accepted by the server; it follows the same rule as
	 * oldPassengerName.
	 */
	private String oldPassengerMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_order_detail);
		initNavTopBar(R.id.header_title, R.id.header_left,
				R.drawable.left_button, R.id.header_right, R.drawable.nav_right);
		getTitleView().setText(R.string.order_info);
		// Unchecked cast; when the extra is absent the screen loads the order by its number
		// instead.
		order = (Map<String, Object>) getIntent().getSerializableExtra("order");
		if (order == null) {
			// The fetch completes later, so the buttons and rows are set up only when a reply with
			// status "0000" arrives; until then the layout shows no order data.
			viewOrderDetail(getIntent().getStringExtra("orderNo"));
		} else {
			setupOrderDetail();
		}
	}

	private void setupOrderDetail() {
		// The map must hold an Integer orderStatus because it is unboxed here. Codes used below: 2
		// booking, 3 dispatched, 4 in service, 5 finished.
		int orderStatus = ((Integer) order.get("orderStatus"));// 2:预订中
																// 3:已调度 4:服务中
																// 5:已结束 6:已退订
																// 7:已取消
		rate = (Integer) order.get("rate");
		if (rate == null)
			rate = 0;
		// The right header view is this route button, and it receives the whole order map.
		CheckRouteButton checkRouteButton = (CheckRouteButton) findViewById(R.id.header_right); // 查看当前位置
		checkRouteButton.setOrder(order);
		// Every action button starts hidden, and the branch below reveals only the ones that fit
		// the status.
		checkRouteButton.setVisibility(View.GONE);
		Button reviewButton = (Button) findViewById(R.id.review_button);
		reviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderDetailActivity.this,
						MyCommentActivity.class);
				// The order number tells MyCommentActivity which order is being reviewed.
				intent.putExtra("orderNo", (String) order.get("orderNo"));
				startActivityForResult(intent, ADD_REVIEW_REQ);
			}
		});
		reviewButton.setVisibility(View.GONE);
		UnsubscribeButton unsubscribeButton = (UnsubscribeButton) findViewById(R.id.unsubscribe_button); // 退订
		unsubscribeButton.setTag(order);
		unsubscribeButton.setVisibility(View.GONE);
		// Example: status 5 with rate 0 shows only the review button, while status 3 shows the
		// route and unsubscribe buttons and, if unpaid online, the pay button.
		if (orderStatus == 5 && rate == 0) {
			reviewButton.setVisibility(View.VISIBLE); // 点评
		} else if (orderStatus == 3 || orderStatus == 2) { // 已调度/预订中
			checkRouteButton.setVisibility(View.VISIBLE); // 查看当前位置
			unsubscribeButton.setVisibility(View.VISIBLE); // 退订
			Integer isPay = (Integer) order.get("isPay");
			Integer payType = (Integer) order.get("payType");
			// The pay button appears when the pay type is missing, or when it is online (1) and
			// isPay is 0. A cash order (payType 0) never shows it.
			if (payType == null
					|| (1 == payType && isPay == 0)) {
				// 在线支付尚未支付
				Button payButton = (Button) findViewById(R.id.pay_button); // 支付
				payButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MyOrderDetailActivity.this,
								PaymentActivity.class);
						intent.putExtra("orderNo", (String) order.get("orderNo"));
						// The payment amount and account balance are passed as Integer extras
						// named actualAmount and wholeBalance.
						intent.putExtra("actualAmount", (Integer) order.get("paymentAmount"));
						intent.putExtra("wholeBalance", (Integer) order.get("accountBalance"));
						intent.putExtra("payInfo", (String) order.get("payInfo"));
						startActivity(intent);
						// The detail screen is closed behind the payment screen, without the
						// DistributorActivity that finish opens when return_rent_main is set.
						MyOrderDetailActivity.super.finish();
					}
				});
				payButton.setVisibility(View.VISIBLE); // 支付
			}
		} else if (orderStatus == 4) { // 服务中
			checkRouteButton.setVisibility(View.VISIBLE); // 查看当前位置
		}

		// The rows come after the buttons and read the same order map.
		setupView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the review request is handled here; every request code still reaches super
		// afterwards.
		switch (requestCode) {
		case ADD_REVIEW_REQ:
			if (RESULT_OK == resultCode) {
				// Nothing changes unless the review screen reports that a comment was actually
				// saved.
				boolean didComment = data.getBooleanExtra("didComment", false);
				if (didComment) {
					// The review result intent is reused, carrying the caller's currentTab and a
					// refresh flag, so the caller can reload its list before this screen closes
					// through the overridden finish.
					data.putExtra("currentTab", getIntent().getStringExtra("currentTab"));
					data.putExtra("refresh", true);
					setResult(RESULT_OK, data);
					finish();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// On back, the caller receives RESULT_OK together with the intent this screen was started
		// with, so its extras such as currentTab go back even when no review was made.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}

	private void setupView() {
		int orderStatus = ((Integer) order.get("orderStatus"));// 2:预订中
																// 3:已调度 4:服务中
																// 5:已结束 6:已退订
																// 7:已取消
		Integer isPay = (Integer) order.get("isPay");
		// A null payment amount hides the amount row and counts as 0 in the pay info row.
		Integer paymentAmount = (Integer) order.get("paymentAmount");
		Integer plusTimePrice = (Integer) order.get("plusTimePrice");
		// Surcharges default to 0 so the greater-than-zero tests in the amount row can unbox them.
		if (plusTimePrice == null)
			plusTimePrice = 0;
		Integer nightServicePrice = (Integer) order.get("nightServicePrice");
		if (nightServicePrice == null)
			nightServicePrice = 0;
		Integer payType = (Integer) order.get("payType");
		String couponsName = (String) order.get("couponsName");
		String preferCode = (String) order.get("preferCode");
		Integer points = (Integer) order.get("points");
		String licenseNo = (String) order.get("licenseNo");
		String driverAverageRate = (String) order.get("driverAverageRate");
		String driverNo = (String) order.get("driverNo");
		String driverName = (String) order.get("driverName");
		String psgName = (String) order.get("customerName");
		String psgMobile = (String) order.get("customerMobile");
		// Indexes 0 to 20 each match one case, which works on the views named with the same number
		// (item_i, name_i, value_i). Rows whose data is missing have their container hidden.
		// Because the switch is the whole loop body, continue and break both just end the current
		// pass.
		int totalItems = 21;
		for (int i = 0; i < totalItems; i++) {
			switch (i) {
			case 0: {
				TextView nameTextView = (TextView) findViewById(R.id.name_0); // 订单编号
				TextView valueTextView = (TextView) findViewById(R.id.value_0);
				nameTextView.setText(R.string.order_id);
				valueTextView.setText((String) order.get("orderNo"));
				break;
			}
			case 1: {
				TextView nameTextView = (TextView) findViewById(R.id.name_1); // 订单状态
				TextView valueTextView = (TextView) findViewById(R.id.value_1);
				nameTextView.setText(R.string.rent_car_status);
				valueTextView.setText(getStatusString(orderStatus, this));
				break;
			}
			case 2: {
				TextView nameTextView = (TextView) findViewById(R.id.name_2); // 用车时间
				TextView valueTextView = (TextView) findViewById(R.id.value_2);
				nameTextView.setText(R.string.order_car_time);
				// The order time is stored as a numeric string, parsed to Long and formatted with
				// the pattern above.
				Long orderTime = Long.valueOf((String) order.get("orderTime"));
				valueTextView.setText(DateUtil.getDateStr(orderTime,
						ORDER_DATE_FORMAT));
				break;
			}
			case 3:
				// With no passenger name, neither the input row nor the read-only row has its
				// visibility changed here.
				if (psgName != null) {
					// While the order is booking or dispatched, the input row with contact and
					// confirm buttons is used; for other statuses a plain text row is used.
					if (isPassengerEditable(orderStatus)) {
						LinearLayout item_3_input = (LinearLayout) findViewById(R.id.item_3_input);
						TextView nameTextView = (TextView) findViewById(R.id.name_3_input); // 乘客姓名
						nameTextView
								.setText(R.string.order_info_passenger_name);
						// These view and value fields are not declared in this class, so they
						// belong to the superclass chain, which also supplies contact() and
						// validatePassenger().
						passengerNameEditText = (ClearanceEditText) findViewById(R.id.value_3_input);
						passengerNameEditText.setText(psgName);
						passengerNameEditText
								.setHint(R.string.order_info_input_name);
						passengerNameEditText
								.setInputType(InputType.TYPE_CLASS_TEXT);
						// The current and last confirmed names both start at the server value, so
						// confirming without edits sends equal old and new names.
						passengerName = psgName;
						oldPassengerName = psgName;
						contactButton = (Button) findViewById(R.id.image_button_3_input);
						contactButton
								.setBackgroundResource(R.drawable.account);
						contactButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								contact();
							}
						});
						// The confirm button gets its listener only in editable mode.
						Button confirmButton = (Button) findViewById(R.id.confirm_button);
						confirmButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								confirmPassenger();
							}
						});
						item_3_input.setVisibility(View.VISIBLE);
					} else {
						LinearLayout item_3 = (LinearLayout) findViewById(R.id.item_3);
						TextView nameTextView = (TextView) findViewById(R.id.name_3); // 乘客姓名
						TextView valueTextView = (TextView) findViewById(R.id.value_3);
						nameTextView
								.setText(R.string.order_info_passenger_name);
						valueTextView.setText(psgName);
						item_3.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 4:
				if (psgMobile != null) {
					if (isPassengerEditable(orderStatus)) {
						LinearLayout item_4_input = (LinearLayout) findViewById(R.id.item_4_input);
						TextView nameTextView = (TextView) findViewById(R.id.name_4_input); // 乘客手机号码
						nameTextView
								.setText(R.string.order_info_passenger_mobile);
						passengerMobileEditText = (ClearanceEditText) findViewById(R.id.value_4_input);
						passengerMobileEditText.setText(psgMobile);
						passengerMobileEditText
								.setHint(R.string.order_info_input_mobile);
						// Phone input type for the mobile field; its contact button is wired to
						// mobile() but then hidden.
						passengerMobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
						passengerMobile = psgMobile;
						oldPassengerMobile = psgMobile;
						mobileButton = (Button) findViewById(R.id.image_button_4_input);
						mobileButton
								.setBackgroundResource(R.drawable.call_contact);
						mobileButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mobile();
							}
						});
						mobileButton.setVisibility(View.GONE);
						item_4_input.setVisibility(View.VISIBLE);
					} else {
						LinearLayout item_4 = (LinearLayout) findViewById(R.id.item_4);
						TextView nameTextView = (TextView) findViewById(R.id.name_4); // 乘客手机号码
						TextView valueTextView = (TextView) findViewById(R.id.value_4);
						nameTextView
								.setText(R.string.order_info_passenger_mobile);
						valueTextView.setText(psgMobile);
						item_4.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 5: {
				TextView nameTextView = (TextView) findViewById(R.id.name_5); // 原价
				TextView valueTextView = (TextView) findViewById(R.id.value_5);
				nameTextView.setText(R.string.main_order_original_price);
				// The price is concatenated as an object with the currency suffix, for example 50
				// followed by the yuan string.
				valueTextView.setText(order.get("price")
						+ getString(R.string.yuan));
				break;
			}
			case 6: {
				LinearLayout item_6 = (LinearLayout) findViewById(R.id.item_6); // 实际金额
				TextView nameTextView = (TextView) findViewById(R.id.name_6);
				TextView valueTextView = (TextView) findViewById(R.id.value_6);
				if (paymentAmount != null) {
					nameTextView.setText(R.string.main_actual_amount);
					String amountStr = paymentAmount
							+ getString(R.string.yuan);
					// Surcharges are appended only for finished orders. Example: plusTimePrice 20
					// and nightServicePrice 0 give the amount plus main_order_plus_price filled
					// with 20.
					if (orderStatus == 5) {
						if (plusTimePrice > 0) {
							if (nightServicePrice > 0) {
								amountStr += getString(
										R.string.main_order_plus_night_price,
										plusTimePrice, nightServicePrice);
							} else {
								amountStr += getString(
										R.string.main_order_plus_price,
										plusTimePrice);
							}
						} else {
							if (nightServicePrice > 0) {
								amountStr += getString(
										R.string.main_order_night_price,
										nightServicePrice);
							}
						}
					}
					valueTextView.setText(amountStr);
				} else {
					item_6.setVisibility(View.GONE);
				}
				break;
			}
			case 7: {
				LinearLayout item_7 = (LinearLayout) findViewById(R.id.item_7); // 支付方式
				TextView nameTextView = (TextView) findViewById(R.id.name_7);
				TextView valueTextView = (TextView) findViewById(R.id.value_7);
				if (payType != null) {
					nameTextView.setText(R.string.pay_type);
					Integer paidBalance = (Integer) order.get("balance");
					Integer refundBalance = (Integer) order
							.get("refundBalance");
					// A missing amount, balance or refund counts as 0.
					String payTypeInfo = getPayTypeInfo(payType, paymentAmount == null ? 0 : paymentAmount,
							isPay, paidBalance == null ? 0 : paidBalance, refundBalance == null ? 0 : refundBalance);
					valueTextView.setText(payTypeInfo);
				} else {
					item_7.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 8: {
				LinearLayout item_8 = (LinearLayout) findViewById(R.id.item_8); // 优惠券
				TextView nameTextView = (TextView) findViewById(R.id.name_8);
				TextView valueTextView = (TextView) findViewById(R.id.value_8);
				if (couponsName != null) {
					nameTextView.setText(R.string.use_coupons);
					valueTextView.setText(couponsName);
				} else if (preferCode != null) {
					// The code length picks the label: 6 characters gives coupon code and 8 gives
					// prefer code. Any other length keeps the label text from the layout.
					if (preferCode.length() == 6) {
						nameTextView.setText(R.string.main_use_coupon_code);
					} else if (preferCode.length() == 8) {
						nameTextView.setText(R.string.main_use_prefer_code);
					}
					valueTextView.setText(preferCode);
				} else {
					item_8.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 9: { // 我的积分
				LinearLayout item_9 = (LinearLayout) findViewById(R.id.item_9);
				TextView nameTextView = (TextView) findViewById(R.id.name_9);
				TextView valueTextView = (TextView) findViewById(R.id.value_9);
				if (points != null) {
					nameTextView.setText(R.string.main_obtain_points);
					valueTextView.setText(String.valueOf(points));
				} else {
					item_9.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 10: { // 行驶里程
				TextView nameTextView = (TextView) findViewById(R.id.name_10);
				TextView valueTextView = (TextView) findViewById(R.id.value_10);
				nameTextView.setText(R.string.rent_mileage);
				// String.valueOf accepts the distance whether the server sent a number or a
				// string.
				valueTextView.setText(getString(R.string.main_order_mileage,
						String.valueOf(order.get("distance"))));
				break;
			}
			case 11: {
				TextView nameTextView = (TextView) findViewById(R.id.name_11); // 上车时间
				TextView valueTextView = (TextView) findViewById(R.id.value_11);
				nameTextView.setText(R.string.get_on_car_time);
				Long pickupTime = Long.valueOf((String) order.get("pickupTime"));
				// A pickup time of 0 is shown as the "now" string rather than as a date.
				if (pickupTime == 0) {
					valueTextView.setText(R.string.now);
				} else {
					valueTextView.setText(DateUtil.getDateStr(pickupTime,
							ORDER_DATE_FORMAT));
				}
				break;
			}
			case 12: {
				TextView nameTextView = (TextView) findViewById(R.id.name_12); // 出发地点
				TextView valueTextView = (TextView) findViewById(R.id.value_12);
				nameTextView.setText(R.string.start_place);
				// Addresses are given two lines.
				valueTextView.setLines(2);
				valueTextView.setText((String) order.get("pickupAddress"));
				break;
			}
			case 13: {
				LinearLayout item_13 = (LinearLayout) findViewById(R.id.item_13); // 下车时间
				TextView nameTextView = (TextView) findViewById(R.id.name_13);
				TextView valueTextView = (TextView) findViewById(R.id.value_13);
				// Unload time exists only for finished orders; for every other status the row is
				// hidden.
				if (orderStatus == 5) {
					nameTextView.setText(R.string.arrived_time);
					Long unloadTime = Long.valueOf((String) order.get("unloadTime"));
					valueTextView.setText(DateUtil.getDateStr(unloadTime, ORDER_DATE_FORMAT));
				} else {
					item_13.setVisibility(View.GONE);
				}
				break;
			}
			case 14: {
				TextView nameTextView = (TextView) findViewById(R.id.name_14); // 目的地
				TextView valueTextView = (TextView) findViewById(R.id.value_14);
				nameTextView.setText(R.string.end_place);
				valueTextView.setLines(2);
				valueTextView.setText((String) order.get("unloadAddress"));
				break;
			}
			case 15: {
				TextView nameTextView = (TextView) findViewById(R.id.name_15); // 车辆信息
				TextView valueTextView = (TextView) findViewById(R.id.value_15);
				nameTextView.setText(R.string.car_type);
				valueTextView.setText((String) order.get("carModel"));
				break;
			}
			case 16: {
				LinearLayout item_16 = (LinearLayout) findViewById(R.id.item_16); // 车牌号码
				TextView nameTextView = (TextView) findViewById(R.id.name_16);
				TextView valueTextView = (TextView) findViewById(R.id.value_16);
				if (licenseNo != null) {
					nameTextView.setText(R.string.car_license);
					valueTextView.setText(licenseNo);
				} else {
					item_16.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 17: {
				LinearLayout item_17 = (LinearLayout) findViewById(R.id.item_17); // 司机评分
				TextView nameTextView = (TextView) findViewById(R.id.name_17);
				TextView valueTextView = (TextView) findViewById(R.id.value_17);
				if (driverAverageRate != null) {
					nameTextView.setText(R.string.main_driver_grade);
					// The average is parsed as a double and truncated, so "4.8" becomes 4 and
					// shows four stars.
					int driverGrade = (Double.valueOf(driverAverageRate))
							.intValue();
					valueTextView.setText(getGradeString(driverGrade));
				} else {
					item_17.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 18: {
				LinearLayout item_18 = (LinearLayout) findViewById(R.id.item_18); // 司机ID
				TextView nameTextView = (TextView) findViewById(R.id.name_18);
				TextView valueTextView = (TextView) findViewById(R.id.value_18);
				if (driverNo != null) {
					nameTextView.setText(R.string.driver_id);
					valueTextView.setText(driverNo);
				} else {
					item_18.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 19: {
				LinearLayout item_19 = (LinearLayout) findViewById(R.id.item_19); // 司机姓名
				TextView nameTextView = (TextView) findViewById(R.id.name_19);
				TextView valueTextView = (TextView) findViewById(R.id.value_19);
				if (driverName != null) {
					nameTextView.setText(R.string.driver_name);
					valueTextView.setText(driverName);
				} else {
					item_19.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			case 20: {
				LinearLayout item_20 = (LinearLayout) findViewById(R.id.item_20); // 我的点评
				if (orderStatus == 5) {
					// setupRateItem decides on its own whether the row shows, based on rate and
					// comment.
					setupRateItem(item_20);
				} else {
					item_20.setVisibility(View.GONE);
					continue;
				}
				break;
			}
			}
		}
	}

	/**
	 * Repeats the star string rateValue times; 0 or a negative value gives an empty string.
	 */
	protected String getGradeString(Integer rateValue) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < rateValue; j++) {
			sb.append(getString(R.string.main_driver_grade_star));
		}
		return sb.toString();
	}
	
	/**
	 * Builds the pay description from pay type (0 cash, 1 online), pay status, amount, balance
	 * used and balance refunded, choosing one template per valid combination. Anything else goes
	 * to showPayInfoError. Example: status 0, amount 100, balance 30, refund 0 gives
	 * main_order_pay_info_5 with the pay type, 70 and 30.
	 */
	protected String getPayTypeInfo(int payType, int amount, int status, int balance, int refund) {
		String payTypeStr;
		if (payType == 0) {
			payTypeStr = getString(R.string.main_cash);
		} else if (payType == 1) {
			payTypeStr = getString(R.string.main_online);
		} else {
			return showPayInfoError(payType, amount, status, balance, refund);
		}
		
		// In status 0 the balance must be 0, equal to the amount, or below it, and any refund may
		// not exceed the balance.
		if (status == 0) {
			if (balance == 0) { // 未使用余额
				return getString(R.string.main_order_pay_info_1, payTypeStr, amount);
			} else if (balance == amount) { // 完全使用余额
				if (refund == 0) {
					return getString(R.string.main_order_pay_info_2, balance);
				} else if (refund == balance) {
					return getString(R.string.main_order_pay_info_3, refund);
				} else if (refund < balance) {
					return getString(R.string.main_order_pay_info_4, balance, refund);
				} else {
					return showPayInfoError(payType, amount, status, balance, refund);
				}
			} else if (balance < amount) {
				if (refund == 0) {
					return getString(R.string.main_order_pay_info_5, payTypeStr, amount - balance, balance);
				} else if (refund == balance) {
					return getString(R.string.main_order_pay_info_6, payTypeStr, amount - balance, refund);
				} else if (refund < balance) {
					return getString(R.string.main_order_pay_info_7, payTypeStr, amount - balance, balance, refund);
				} else {
					return showPayInfoError(payType, amount, status, balance, refund);
				}
			} else {
				return showPayInfoError(payType, amount, status, balance, refund);
			}
		} else if (status == 1) {
			if (balance == 0) { // 未使用余额
				return getString(R.string.main_order_pay_info_8, payTypeStr, amount);
			} else if (balance == amount) { // 完全使用余额
				return getString(R.string.main_order_pay_info_2, balance);
			} else if (balance < amount) {
				return getString(R.string.main_order_pay_info_9, payTypeStr, amount - balance, balance);
			} else {
				return showPayInfoError(payType, amount, status, balance, refund);
			}
		} else if (status == 2) {
			if (refund == balance) {
				return getString(R.string.main_order_pay_info_3, refund);
			} else if (refund < balance) {
				return getString(R.string.main_order_pay_info_4, balance, refund);
			} else {
				return showPayInfoError(payType, amount, status, balance, refund);
			}
		} else {
			return showPayInfoError(payType, amount, status, balance, refund);
		}
	}
	
	/**
	 * Shows the raw values of a combination that has no template in an alert, and returns null as
	 * the row text.
	 */
	private String showPayInfoError(Integer payType, Integer amount, Integer status, Integer balance, Integer refund) {
		showAlertDialog("payType=" + payType + ", amount=" + amount + ", status=" 
				+ status + ", balance=" + balance + ", refund=" + refund);
		return null;
	}

	@Override
	public void finish() {
		// Every close of this screen but the one to payment, including after a review, opens
		// DistributorActivity first when return_rent_main is set.
		if (getIntent().getBooleanExtra("return_rent_main", false)) {
			startActivity(new Intent(this, DistributorActivity.class));
		}
		super.finish();
	}

	private void viewOrderDetail(String orderNo) {
		// The last two arguments make the dialog indeterminate and cancelable; cancelling it opens
		// a retry prompt.
		progressDialog
				= ProgressDialog.show(this, null, getString(R.string.loading), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The prompt cannot be dismissed by back. Confirm runs the whole load again, while
				// cancel leaves the screen without order data.
				new AlertDialog.Builder(MyOrderDetailActivity.this).setIcon(R.drawable.alert).setTitle(R.string.loading).setMessage(R.string.confirm_retry).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						viewOrderDetail(orderNo);
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
			}
		});
		new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderNo", orderNo);
				// This unqualified call resolves to EndpointClient's own viewOrderDetail taking
				// the parameter map, not to this activity's method, because Java looks up the
				// innermost class first.
				return viewOrderDetail(params);
			}

			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> reply) {
				// The loading dialog is dismissed before the reply is checked, so it closes on
				// failure too.
				progressDialog.dismiss();
				if (reply == null) {
					shortToast(getString(R.string.request_fail));
				} else {
					String retCode = (String) reply.get("statusCode");
					// "0000" is the only success code; any other shows the server message and
					// leaves the order unset.
					if (!"0000".equals(retCode)) {
						shortToast((String) reply.get("statusMessage"));
						return;
					}
					// Replaces the order map, then runs the same setup path as an order passed in
					// the intent.
					order = reply;
					setupOrderDetail();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing when the activity is destroyed are dismissed so they do not
		// outlive its window.
		super.onDestroy();
		if (progressDialog != null)
			progressDialog.dismiss();
		if (reviewDialog != null)
			reviewDialog.dismiss();
	}

	private void confirmPassenger() {
		// Nothing is sent unless validatePassenger agrees; the progress dialog here is a local
		// one, separate from the field.
		if (validatePassenger()) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting),  true, true);
			EndpointClient endpointClient = new EndpointClient(this) {
				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					Map<String, String> orderParams = new HashMap<String, String>();
					// Sends the edited passenger next to the last confirmed one; editPassenger
					// resolves on EndpointClient.
					orderParams.put("orderNo", (String) order.get("orderNo"));
					orderParams.put("passengerName", passengerName);
					orderParams.put("passengerMobileNo", passengerMobile);
					orderParams.put("oldPassengerName", oldPassengerName);
					orderParams.put("oldPassengerMobileNo", oldPassengerMobile);
					return editPassenger(orderParams);
				}
				@Override
				protected void onEndpointClientPostExecute(Map<String, Object> reply) {
					progressDialog.dismiss();
					if (reply == null) {
						shortToast(getString(R.string.request_fail));
					} else {
						String retCode = (String)reply.get("statusCode");
						if (!"0000".equals(retCode)) {
							shortToast((String)reply.get("statusMessage"));
						} else {
							// After success the confirmed values move forward, so a later edit is
							// sent against what the server now holds.
							oldPassengerName = passengerName;
							oldPassengerMobile = passengerMobile;
							showAlertDialog(R.string.main_modify_order_success);
						}
					}
				}
			};
			endpointClient.execute();
		}
	}

	/**
	 * Static, so any screen with a Context can label a status code. Example: 6 gives the
	 * unsubscribed string, and 0, 1 or any unlisted code gives the invalid string.
	 */
	public static String getStatusString(int orderStatus, Context context) {
		String statusStr;
		switch (orderStatus) {
		case 2:
			statusStr = context.getString(R.string.main_order_reserved);
			break;
		case 3:
			statusStr = context.getString(R.string.main_order_dispatched);
			break;
		case 4:
			statusStr = context.getString(R.string.main_order_serving);
			break;
		case 5:
			statusStr = context.getString(R.string.main_order_completed);
			break;
		case 6:
			statusStr = context.getString(R.string.main_order_unsubcribed);
			break;
		case 7:
			statusStr = context.getString(R.string.main_order_canceled);
			break;
		case 8:
			statusStr = context.getString(R.string.main_order_breakdown);
			break;
		case 0:
		case 1:
		default:
			statusStr = context.getString(R.string.main_order_invalid);
		}
		return statusStr;
	}

	/**
	 * Only booking (2) and dispatched (3) orders allow passenger edits.
	 */
	private boolean isPassengerEditable(int orderStatus) {
		return (orderStatus == 2 || orderStatus == 3);
	}

	/**
	 * The review row appears when there is a rating or a non-empty comment, and each of its two
	 * sub-rows shows on its own condition.
	 */
	private void setupRateItem(LinearLayout item_20) {
		String comment = (String) order.get("comment");
		if (rate > 0 || !TextUtils.isEmpty(comment)) {
			item_20.setVisibility(View.VISIBLE); // 我的点评
		}
		if (rate > 0) {
			LinearLayout item_20_1 = (LinearLayout) findViewById(R.id.item_20_1);
			item_20_1.setVisibility(View.VISIBLE);
			TextView rateNameTextView = (TextView) findViewById(R.id.rate_name);
			rateNameTextView.setText(R.string.main_my_rate);
			TextView rateValueTextView = (TextView) findViewById(R.id.rate_value);
			rateNameTextView.setText(R.string.main_my_rate);
			Integer driverRate = (Integer) order.get("driverRate");
			if (driverRate == null)
				driverRate = 0;
			Integer carRate = (Integer) order.get("carRate");
			if (carRate == null)
				carRate = 0;
			// The template depends on which of the driver and car ratings are above 0. Example:
			// rate 5, driverRate 4, carRate 0 gives main_rate_str_3 with five stars and four
			// stars.
			if (driverRate > 0) {
				if (carRate > 0) {
					rateValueTextView.setText(getString(
							R.string.main_rate_str_2, getGradeString(rate),
							getGradeString(driverRate), getGradeString(carRate)));
				} else {
					rateValueTextView.setText(getString(
							R.string.main_rate_str_3, getGradeString(rate),
							getGradeString(driverRate)));
				}
			} else {
				if (carRate > 0) {
					rateValueTextView.setText(getString(
							R.string.main_rate_str_4, getGradeString(rate),
							getGradeString(carRate)));
				} else {
					rateValueTextView.setText(
							getString(R.string.main_rate_str_1, getGradeString(rate)));
				}
			}
		}
		// The comment sub-row shows only when the comment is non-empty; TextUtils.isEmpty treats
		// null and "" alike.
		if (!TextUtils.isEmpty(comment)) {
			LinearLayout item_20_2 = (LinearLayout) findViewById(R.id.item_20_2);
			item_20_2.setVisibility(View.VISIBLE);
			TextView commentNameTextView = (TextView) findViewById(R.id.comment_name);
			commentNameTextView.setText(R.string.main_my_comment);
			TextView commentValueTextView = (TextView) findViewById(R.id.comment_value);
			commentValueTextView.setText(comment);
		}
	}
}
