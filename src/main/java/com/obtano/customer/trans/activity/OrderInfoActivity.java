/*
 * Shows the fare for an order, lets the user apply a coupon, and forwards everything to the submit
 * step. Price, original price, mileage, pickup time and trip details arrive as intent extras. The
 * coupon button queries the endpoint for usable coupons and opens ChooseCouponActivity with them.
 * The chosen coupon comes back under CHOOSE_COUPON_REQ and replaces the charged amount. The next
 * button then passes all incoming extras, the amount, passenger details and coupon to
 * SubmitOrderActivity.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.view.ScrollPagingListView;
import ac.mm.android.view.ScrollPagingListView.Adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.SelectPhoneActivity;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderInfoActivity extends SelectPhoneActivity {

	private static final String Tag = "OrderInfoActivity";
	
	// Request code
	public static final int CHOOSE_COUPON_REQ = 1;

	private int mileage;
	private long pickupTime;
	private Integer price;
	private Integer originalPrice;
	/**
	 * Amount actually charged: starts equal to price, becomes the coupon's "fee" once one is
	 * chosen, and is sent to the submit step as "price".
	 */
	private Integer actualAmount;
	/**
	 * Null until a coupon is chosen; forwarded as the "coupon" extra either way.
	 */
	private Map<String, Object> coupon;
	protected ScrollPagingListView couponListView;
	protected Adapter<Map<String, Object>> couponListViewAdapter;
	/**
	 * Any non-empty text here disables the coupon button and is shown as the tip.
	 */
	private String noCouponAlert;
	TextView priceTextView;
	TextView feeTextView;
	TextView savingView;
	TextView couponTipTextView;
	Button couponButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_order_info);
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);		
		initContent();
	}

	// clicked when phone back button hitted
	@Override
	public void onBackPressed() {
		// Flags the intent so the previous screen can tell the user came back from this step; the
		// whole received intent is returned with RESULT_OK.
		getIntent().putExtra("fromNext", true);
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}

	// clicked when navigation bar next button clicked
	@Override
	protected void rightButtonClicked() {
		// verify the passenger info
		if (!validatePassenger())
			return;
		Intent intent = new Intent(this, SubmitOrderActivity.class);
		// forward parameters
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("price", actualAmount);
		intent.putExtra("passengerName", passengerName);
		intent.putExtra("passengerMobile", passengerMobile);
		intent.putExtra("coupon", (Serializable) coupon);
		startActivityForResult(intent, SUBMIT_ORDER_REQ);
	}

	void initContent() {
		Intent intent = getIntent();
		// Missing extras default to -1 and are sent to the coupon query unchanged.
		mileage = getIntent().getIntExtra("mileage", -1);
		pickupTime = getIntent().getLongExtra("pickupTime", -1);
		priceTextView = (TextView) findViewById(R.id.order_price);
		price = intent.getIntExtra("price", -1);
		originalPrice = intent.getIntExtra("originalPrice", -1);
		// Before any coupon is applied, the charged amount equals the list price.
		actualAmount = price;
		feeTextView = (TextView) findViewById(R.id.order_fee);
		feeTextView.setText(actualAmount+"元");
		
		// With a product id, the plain price is shown and savingView stays null. Otherwise the
		// original price is shown with a saving of originalPrice minus actualAmount, e.g. 80 and
		// 60 give 20.
		if (intent.getLongExtra("productId", -1) > 0) {
			priceTextView.setText(String.valueOf(price));
		}
		else {
			priceTextView.setText(originalPrice+"元");
			savingView = (TextView) findViewById(R.id.order_saving);
			savingView.setText(getString(R.string.order_info_saving, (originalPrice-actualAmount)));
		}
		
		couponTipTextView = (TextView) findViewById(R.id.coupon_tip);
		noCouponAlert = intent.getStringExtra("noCouponAlert");
		couponTipTextView.setText(noCouponAlert);

		couponButton = (Button) findViewById(R.id.use_coupon);
		couponButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				couponButtonClicked();
			}

		});
		// TextUtils.isEmpty treats null as empty, so a missing alert leaves the button enabled.
		if (!TextUtils.isEmpty(noCouponAlert)) {
			couponButton.setEnabled(false);
			couponButton.setBackgroundColor(Color.GRAY);
		}

		setupSelectPhone();
	}
	
	@Override
	protected void setupSelectPhone() {
		// The base setup runs first; the passenger name and mobile from the intent then prefill
		// the edit fields and the fields they are read back from.
		super.setupSelectPhone();
		Intent intent = getIntent();
		passengerName = intent.getStringExtra("passengerName");
		passengerMobile = intent.getStringExtra("passengerMobile");
		passengerNameEditText.setText(passengerName);
		passengerMobileEditText.setText(passengerMobile);				
	}

	@Override
	protected void onActivityResult (int requestCode,
			int resultCode,
			Intent data) {
		
		if (requestCode == CHOOSE_COUPON_REQ) {
			if (resultCode == RESULT_OK) {
				// update coupon
				coupon = (Map<String, Object>)data.getSerializableExtra("selectedData");
				// The coupon's "fee" must be an Integer; it replaces the amount shown, the saving,
				// and the price sent on submit.
				actualAmount = (Integer) coupon.get("fee");
				feeTextView.setText(String.valueOf(actualAmount));
				// the saving view only exists when the order has no product
				if (savingView != null) {
					savingView.setText(getString(R.string.order_info_saving, (originalPrice-actualAmount)));
				}
				// The tip shows the coupon name and the item id from the nested "chosenCouponItem"
				// map.
				couponTipTextView.setText(coupon.get("name")+"，编号："+((Map<String,Object>)coupon.get("chosenCouponItem")).get("couponItemId"));
			}
		}
		// Other request codes, including SUBMIT_ORDER_REQ from the submit step, go to super.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void couponButtonClicked() {
		// Indeterminate and cancelable; it is dismissed in the post-execute callback whatever the
		// outcome.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getString(R.string.waitting), true, true);

		EndpointClient endpointClient = new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				// Every query value is a string, so absent numeric extras become "-1". The pickup
				// coordinates come from startPoiItem, with X as longitude and Y as latitude.
				Map<String, String> info = new HashMap<String, String>();
				info.put("price", String.valueOf(price));
				info.put("mileage", String.valueOf(mileage));
				info.put("pickupTime", String.valueOf(pickupTime));
				Intent intent = getIntent();
				info.put("carGrade", String.valueOf(intent.getLongExtra(
						"carGradeId", -1)));
				info.put("productType", String.valueOf(intent.getIntExtra(
						"productType", -1)));
				SerializablePoiItem startPoiItem = (SerializablePoiItem) intent
						.getSerializableExtra("startPoiItem");
				info.put("pickupX", String.valueOf(startPoiItem.getLongX()));
				info.put("pickupY", String.valueOf(startPoiItem.getLatY()));
				info.put("dischargeMinute", String.valueOf(intent.getIntExtra(
						"dischargeMinute", -1)));
				info.put("preferCode", intent.getStringExtra("preferCode"));

				return getEnableCoupons(info);
			}

			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> result) {
				progressDialog.dismiss();
				// A null result only closes the dialog, with no message.
				if (result == null)
					return;

				// Only "0000" counts as success; any other status shows the server's
				// statusMessage.
				if (!"0000".equals((String) result.get("statusCode"))) {
					Toast.makeText(getContext(),
							(String) result.get("statusMessage"),
							Toast.LENGTH_LONG).show();
				} else {
					List<Map<String, Object>> couponsList = (List<Map<String, Object>>) result
							.get("result");
					// A missing or empty list shows a no-coupon toast instead of opening the
					// chooser.
					if (couponsList == null || couponsList.isEmpty()) {
						Toast.makeText(getContext(), R.string.order_info_no_coupon,
								Toast.LENGTH_LONG).show();
					} else {
						showCoupons(couponsList);
					}
				}
			}
		};

		endpointClient.execute();
	}

	protected void showCoupons(List<Map<String, Object>>couponsList) {
		Intent intent = new Intent(this, ChooseCouponActivity.class);
		// "dataList" is the key ListNavigationActivity reads; the choice comes back as
		// "selectedData".
		intent.putExtra("dataList", (Serializable) couponsList);
		startActivityForResult(intent, CHOOSE_COUPON_REQ);
	}
	
	/**
	 * Builds an in-dialog coupon list; tapping a row only disables the list and closes the dialog,
	 * and no coupon is recorded.
	 */
	protected void showCoupons_old(List<Map<String, Object>>couponsList) {
		
		couponListView = new ScrollPagingListView(this, null);
		// A zero cache colour hint keeps the list background from flashing a solid colour while
		// scrolling.
		couponListView.setCacheColorHint(0);
		couponListView.setBackgroundColor(Color.WHITE);
		couponListViewAdapter = createCouponListViewAdapter(couponListView, couponsList);
		
		final AlertDialog searchResultDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.order_info_select_coupon)
				.setIcon(R.drawable.ic_menu_more)
				.setView(couponListView)
				.show();
		
		couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				couponListView.setEnabled(false);
				searchResultDialog.dismiss();

			}
		});
	}
	
	private ScrollPagingListView.Adapter<Map<String, Object>> createCouponListViewAdapter(final ScrollPagingListView scrollPagingListView, final List<Map<String, Object>>couponsList) {
		// set Blank page when come to the last page
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.order_info_no_coupon);
		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		scrollPagingListView.setBlankPageAlertFooterView(blankPageAlertView);
		
		Adapter<Map<String, Object>> adapter = new Adapter<Map<String, Object>>() {

			@Override
			protected List<Map<String, Object>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				// Page 1 returns the whole list. Any later page returns null and marks the last
				// page, so the blank-page footer appears.
				List<Map<String, Object>> coupons = null;
				if (pageNo == 1) {
					coupons = couponsList;
				}
				else {
					// notify the list view to shows alert for last page
					scrollPagingListView.notifyIsLastPage();
				}
				return coupons;
			}

			@Override
			protected void onPageChanged(List<Map<String, Object>> items) {
			}

			@Override
			protected View getView(int position, Map<String, Object> couponInfo, View convertView,
					ViewGroup viewgroup) {
				// A fresh row is inflated on every call, and convertView is not reused.
				LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.choose_coupon_item, null);
				TextView nameTextView = (TextView) itemLayout.findViewById(R.id.coupon_name);
				// "couponCount" and "fee" must be Integers. A name "A" with count 3 shows as
				// "A（3张）".
				int count = (Integer) couponInfo.get("couponCount");
				String name = String.valueOf(couponInfo.get("name"));
				nameTextView.setText(name+"（"+count+"张）");
				TextView descTextView = (TextView) itemLayout.findViewById(R.id.coupon_desc);				
				int fee = (Integer) couponInfo.get("fee");
				descTextView.setText(getString(R.string.order_info_use_coupon, fee));
				TextView beginTextView = (TextView) itemLayout.findViewById(R.id.coupon_desc);
				String beginDateStr = (String) couponInfo.get("beginDate");
				beginTextView.setText(getString(R.string.order_info_coupon_begin_time, beginDateStr));
				TextView endTextView = (TextView) itemLayout.findViewById(R.id.coupon_desc);
				String endDateStr = (String) couponInfo.get("endDate");
				endTextView.setText(getString(R.string.order_info_coupon_begin_time, endDateStr));
				return itemLayout;
			}						
		};
		scrollPagingListView.setAdapter(adapter);
		return adapter;
	}
	
}
