/*
 * Shows the order summary screen and submits the order. The summary values and the order fields
 * both come from the launching Intent's extras. initContent fills the summary views from those
 * extras, and the header's right button sends the order through an EndpointClient while a progress
 * dialog is shown. The reply's statusCode decides what happens next: go home, show a toast, or
 * open PaymentActivity via setupPaymentInfo.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;

public class SubmitOrderActivity extends NavigationActivity {
	private static final String Tag = "SubmitOrderActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_submit_order);
		
		// The header's left and right buttons lead to goHome and rightButtonClicked, which this
		// class overrides.
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);
		
		// 初始化界面内容
		initContent();
	}
	

	private void initContent() {
		Intent intent = getIntent();
		// 设置付款金额
		TextView priceTextView = (TextView) findViewById(R.id.actual_amount);
		// A missing "price" extra falls back to -1, so the label reads "-1元".
		priceTextView.setText(String.valueOf(intent.getIntExtra("price", -1)) + "元");
		// 设置车辆等级
		TextView carGradeTextView = (TextView) findViewById(R.id.car_grade);
		carGradeTextView.setText(String.valueOf(intent.getStringExtra("carTypeName")));
		// 接车时间
		TextView pickupTimeTextView = (TextView) findViewById(R.id.pickup_time);
		long pickupTimeValue = intent.getLongExtra("pickupTime", -1);
		// A time of -1 means the "pickupTime" extra was absent, and the label is then left with
		// its layout text.
		if(pickupTimeValue != -1){
			pickupTimeTextView.setText(DateUtil.getDateStr(pickupTimeValue, "yyyy-MM-dd HH:mm"));
		}
		//接车地点
		SerializablePoiItem startPoiItem = (SerializablePoiItem)intent.getSerializableExtra("startPoiItem");
		TextView pickupAddressTextView = (TextView) findViewById(R.id.pickup_address);
		pickupAddressTextView.setText(startPoiItem.getAddress());
		//送达地点
		SerializablePoiItem endPoiItem = (SerializablePoiItem)intent.getSerializableExtra("endPoiItem");
		TextView getoffAddressTextView = (TextView) findViewById(R.id.getoff_address);
		getoffAddressTextView.setText(endPoiItem.getAddress());
		//乘车人
		TextView passengerNameTextView = (TextView) findViewById(R.id.passenger_name);
		passengerNameTextView.setText(intent.getStringExtra("passengerName"));
		//乘车人电话
		TextView passengerMobileTextView = (TextView) findViewById(R.id.passenger_mobile);
		passengerMobileTextView.setText(intent.getStringExtra("passengerMobile"));
	}
	
	/**
	 * Runs only after the user confirms the success dialog; the reply's "price" and "balance" are
	 * passed on under the names "actualAmount" and "wholeBalance".
	 */
	private void setupPaymentInfo(Map<String, Object> result){
		//支付信息
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("orderNo", (String)result.get("orderNo"));
		intent.putExtra("actualAmount", (Integer)result.get("price"));
		intent.putExtra("wholeBalance", (Integer)result.get("balance"));
		intent.putExtra("payInfo", (String)result.get("payInfo"));
		startActivity(intent); 
		// Finishing here keeps the back button from returning to this already submitted screen.
		finish();
	}
	
	@Override
	protected void goHome(){
		// The "toHome" flag is added to the Intent this activity was started with and returned as
		// the result, so the caller decides how to go home.
		this.setResult(RESULT_OK, getIntent().putExtra("toHome", true));
		finish();
	}
	
	@Override
	protected void rightButtonClicked() {
		// The dialog is indeterminate and cancelable; it is dismissed first thing once the reply
		// arrives.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true,true);
		EndpointClient endpointClient = new EndpointClient(this){

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				// Builds the request from the same extras initContent displays; coordinates are
				// sent as longitude (X) and latitude (Y) strings.
				Map<String, String> info = new HashMap<String, String>();
				Intent intent = getIntent();
				SerializablePoiItem startPoiItem = (SerializablePoiItem)intent.getSerializableExtra("startPoiItem");
				info.put("pickupX", String.valueOf(startPoiItem.getLongX()));
				info.put("pickupY", String.valueOf(startPoiItem.getLatY()));
				info.put("pickupAddress", startPoiItem.getAddress());
				// The "rentX"/"rentY" pair is sent only when a "myPoiItem" extra is present.
				SerializablePoiItem myPoiItem = (SerializablePoiItem)intent.getSerializableExtra("myPoiItem");
				if(myPoiItem != null){
					info.put("rentX", String.valueOf(myPoiItem.getLongX()));
					info.put("rentY", String.valueOf(myPoiItem.getLatY()));
				}
				SerializablePoiItem endPoiItem = (SerializablePoiItem)intent.getSerializableExtra("endPoiItem");
				info.put("unloadX", String.valueOf(endPoiItem.getLongX()));
				info.put("unloadY", String.valueOf(endPoiItem.getLatY()));
				info.put("unloadAddress", endPoiItem.getAddress());
				// Absent numeric extras are not dropped; they are sent as the string "-1".
				info.put("pickupTime", String.valueOf(intent.getLongExtra("pickupTime", -1)));
				info.put("mileage", String.valueOf(intent.getIntExtra("mileage", -1)));
				info.put("dischargeMinute", String.valueOf(intent.getIntExtra("dischargeMinute", -1)));
				info.put("carGradeId", String.valueOf(intent.getLongExtra("carGradeId", -1)));
				info.put("passengerName", intent.getStringExtra("passengerName"));
				info.put("passengerMobile", intent.getStringExtra("passengerMobile"));
				long productId = intent.getLongExtra("productId", -1);
				// Both -1 (absent) and 0 mean no product, so "productId" is left out of the
				// request.
				if(productId != -1 && productId != 0 ){
					info.put("productId", String.valueOf(productId));
				}
				info.put("productType", String.valueOf(intent.getIntExtra("productType", -1)));
				// The coupon extra is a nested map, and only its "chosenCouponItem" entry's
				// "couponItemId" is sent. If that entry has no id, String.valueOf sends "null".
				Map<String, Object> coupon = (Map<String, Object>)intent.getSerializableExtra("coupon");
				if(coupon != null){
					Map<String, Object> chosenCouponItem = (Map<String, Object>)coupon.get("chosenCouponItem");
					if(chosenCouponItem != null){
						info.put("couponItemId", String.valueOf(chosenCouponItem.get("couponItemId")));
					}
				}
				info.put("flightNo", intent.getStringExtra("flightNo"));
				info.put("preferCode", intent.getStringExtra("preferCode"));
				
				return requestOrder(info);
			}
	
			@Override
			protected void onEndpointClientPostExecute(final Map<String, Object> result){
				progressDialog.dismiss();
				// A null result means no usable reply was obtained, so only the generic failure
				// toast is shown.
				if(result == null){
					longToast(R.string.request_fail);
				} else {
					String statusCode = (String)result.get("statusCode");
					Object statusMessage = result.get("statusMessage");
					// statusMessage is read as an Object and converted with toString, so
					// non-string messages are still shown.
					String statusMsg = statusMessage == null ? null : statusMessage.toString();
					// These three codes show a dialog that cannot be dismissed without pressing
					// confirm, and confirming leaves the flow through goHome.
					if("1002".equals(statusCode) 
							|| "1813".equals(statusCode)
							|| "1814".equals(statusCode)){
						if(statusMsg == null){
							statusMsg = getContext().getString(R.string.request_fail);
						}
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
						.setIcon(R.drawable.alert)
						.setTitle(R.string.main_alert_title)
						.setMessage(statusMsg)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								goHome();
							}
						})
						.setCancelable(false);
						alertDialog.show();
					}else if(!"0000".equals(statusCode)){
						if(statusMsg == null){
							statusMsg = getContext().getString(R.string.request_fail);
						}
						longToast(statusMsg);
					}else{
						// "0000" is success; payment starts only after the user confirms, passing
						// the whole reply map to setupPaymentInfo.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
						.setIcon(R.drawable.alert)
						.setTitle(R.string.main_alert_title)
						.setMessage(statusMsg)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setupPaymentInfo(result);
							}
						})
						.setCancelable(false);
						alertDialog.show();
					}
				}
			}
		};
		// The request is not sent until execute is called.
		endpointClient.execute();
		
	}

}
