/*
 * Collects a search from the user and opens ProductListActivity with an airport name, a pickup
 * time in milliseconds and a car grade map. On creation it starts a background load of car grades
 * and sets the chosen grade to a "不限" (no limit) entry; the grade button then shows a dialog
 * listing whatever that load returned. The date picker is limited to the range from now to seven
 * days ahead. The right header button checks that both radio groups have a choice; a see-off
 * request only shows an alert, while a pickup request launches the product list.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.util.graphics.DisplayUtil;
import ac.mm.android.view.ScrollPagingListView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.view.ScrollDatePicker;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductSearchActivity extends NavigationActivity {

	private static final String tag = "ProductSearchActivity";

	/**
	 * Its checked radio id is mapped to an entry of airports in rightButtonClicked.
	 */
	private RadioGroup airportRadioGroup;// 出发地点
	private String airportName;

	private RadioGroup serviceRadioGroup;// 服务类型

	private ScrollDatePicker pickupDatePicker; // 用车时间
	private long pickupTime;

	private TextView carGradeTextView;
	/**
	 * Starts as the no-limit entry and is replaced by the map that the user taps in the grade
	 * dialog; it is passed on as the selectedCarGrade extra.
	 */
	private Map<String, Object> selectedCarGrade; // 选择的车型档次

	private String[] airports = new String[] { "浦东", "虹桥国际机场1", "虹桥国际机场2" };
	/**
	 * Filled by getCarGrade, with a "不限" entry appended at the end; dialog positions index
	 * straight into it.
	 */
	private List<Map<String, Object>> carGradeList;

	private ScrollPagingListView carGradeListView;
	private ScrollPagingListView.Adapter<Map<String, Object>> carGradeListViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_product_search);
		initTabCoupon();
	}

	@Override
	public void onBackPressed() {
		// Pressing back on this screen calls exitApp instead of only closing this activity.
		exitApp();
	}

	void initTabCoupon() {
		initNavTopBar(R.id.header_title, R.id.header_icon, R.drawable.logo,
				R.id.header_right, R.drawable.bar_button);
		airportRadioGroup = (RadioGroup) findViewById(R.id.main_content_coupon_radio_group_airport);
		serviceRadioGroup = (RadioGroup) findViewById(R.id.main_content_coupon_radio_group);

		setupPickupDatePicker();
		// The grade list loads asynchronously, so the grade dialog may be opened before
		// carGradeList is set.
		getCarGrade();

		// This default is a separate map from the one appended to carGradeList;
		// ProductListActivity turns the "不限" name into "no grade filter".
		Map<String, Object> noLimitCarGrade = new HashMap<String, Object>();
		noLimitCarGrade.put("name", "不限");
		selectedCarGrade = noLimitCarGrade;
		carGradeTextView = (TextView) findViewById(R.id.car_grade_name);
		carGradeTextView.setText((String) selectedCarGrade.get("name"));

		Button carGradeButton = (Button) findViewById(R.id.select_car_grade);
		carGradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCarGradeDialog();
			}
		});
	}

	protected void getCarGrade() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getString(R.string.waitting), true, true);
		// getCarGrades(null) runs off the main thread, and the post-execute step dismisses the
		// cancelable progress dialog before handling the reply.
		EndpointClient endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return getCarGrades(null);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result != null) {
					Boolean success = (Boolean) result.get("success");
					// On failure the server's message is toasted; on success an empty or missing
					// list gets a failure toast, and a non-empty list gets the no-limit entry
					// appended.
					if (!success) {
						shortToast((String) result.get("message"));
					} else {
						carGradeList = (List<Map<String, Object>>) result
								.get("result");
						if (carGradeList == null || carGradeList.size() == 0) {
							shortToast(R.string.main_select_car_grade_failed);
						} else {
							Map<String, Object> noLimitCarGrade = new HashMap<String, Object>();
							noLimitCarGrade.put("name", "不限");
							carGradeList.add(noLimitCarGrade);
						}
					}
				}

			}

		};
		endpointClient.execute();
	}

	private void showCarGradeDialog() {
		// A new list view and adapter are built each time the dialog opens, so the dialog shows
		// the current contents of carGradeList.
		carGradeListView = new ScrollPagingListView(this, null);
		carGradeListView.setCacheColorHint(0);
		carGradeListView.setBackgroundColor(Color.WHITE);
		carGradeListViewAdapter = createCarGradeListViewAdapter(carGradeListView);
		carGradeListView.setAdapter(carGradeListViewAdapter);
		final AlertDialog carGradeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.main_select_car_grade)
				.setIcon(R.drawable.ic_menu_more).setView(carGradeListView)
				.show();

		carGradeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list is disabled before the dialog is dismissed, so a second tap cannot
				// select again while it closes.
				carGradeListView.setEnabled(false);
				carGradeDialog.dismiss();
				afterSelectCarGrade(position);
			}
		});
	}

	private void afterSelectCarGrade(int selectedItem) {
		// The position maps directly to carGradeList because the adapter serves that list
		// unchanged as its only page.
		selectedCarGrade = carGradeList.get(selectedItem);
		carGradeTextView.setText((String) selectedCarGrade.get("name"));
	}

	protected ScrollPagingListView.Adapter<Map<String, Object>> createCarGradeListViewAdapter(
			final ScrollPagingListView scrollPagingListView) {
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText("您还没有可用的车型档次列表");
		blankPageAlertView.setTextSize(16f);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		scrollPagingListView.setBlankPageAlertFooterView(blankPageAlertView);

		ScrollPagingListView.Adapter<Map<String, Object>> adapter = new ScrollPagingListView.Adapter<Map<String, Object>>() {

			@Override
			protected void onPageChanged(List<Map<String, Object>> pageItems) {
			}

			@Override
			protected List<Map<String, Object>> getNextPageItemDataList(
					int index, int pageNo) {
				List<Map<String, Object>> pageItems = null;
				// The whole grade list is served as page 1; a request for any later page marks the
				// list finished and returns null.
				if (pageNo == 1) {
					pageItems = carGradeList;
				} else {
					scrollPagingListView.notifyIsLastPage();
				}
				return pageItems;
			}

			@Override
			protected View getView(int position, Map<String, Object> carGrade,
					View convertView, ViewGroup parent) {

				TextView itemLayout = (TextView) getLayoutInflater().inflate(
						android.R.layout.simple_list_item_1, null);
				String name = (String) carGrade.get("name");

				String description = (String) carGrade.get("description");
				// A non-empty description is appended in parentheses. Example: name "A" with
				// description "B" shows "A(B)", and with no description shows just "A".
				if (!TextUtils.isEmpty(description)) {
					description = "(" + description + ")";
				} else {
					description = "";
				}
				itemLayout.setText(name + description);
				itemLayout.setTextSize(18f);
				return itemLayout;
			}

		};
		return adapter;
	}

	private void setupPickupDatePicker() {
		pickupDatePicker = (ScrollDatePicker) findViewById(R.id.pickup_time_picker);
		ViewGroup.LayoutParams params = pickupDatePicker.getLayoutParams();
		// Sizes are given in dip and converted to pixels for the current screen.
		params.height = new DisplayUtil(this).dip2px(180);
		pickupDatePicker.setLayoutParams(params);

		params = pickupDatePicker.getYear().getLayoutParams();
		params.width = new DisplayUtil(this).dip2px(120);
		pickupDatePicker.getYear().setLayoutParams(params);

		params = pickupDatePicker.getMonth().getLayoutParams();
		params.width = new DisplayUtil(this).dip2px(80);
		pickupDatePicker.getMonth().setLayoutParams(params);

		params = pickupDatePicker.getDay().getLayoutParams();
		params.width = new DisplayUtil(this).dip2px(80);
		pickupDatePicker.getDay().setLayoutParams(params);

		Calendar now = Calendar.getInstance();
		long minMillis = now.getTimeInMillis();
		pickupDatePicker.setMinMillis(now.getTimeInMillis());
		// 一个星期
		long maxMillis = minMillis + 1000 * 3600 * 24 * 7;
		pickupDatePicker.setMaxMillis(maxMillis);
		pickupDatePicker.setPresentTime(now.getTimeInMillis());
	}

	@Override
	protected void rightButtonClicked() {
		int checkedAirportId = airportRadioGroup.getCheckedRadioButtonId();
		// -1 is what RadioGroup returns when no button is checked.
		if (checkedAirportId == -1) {
			Toast.makeText(this, "请选择机场", Toast.LENGTH_LONG).show();
		} else {
			int checkedServiceId = serviceRadioGroup.getCheckedRadioButtonId();
			if (checkedServiceId == -1) {
				Toast.makeText(this, "请选择接机或者送机", Toast.LENGTH_LONG).show();
			} else {
				Button btn = (Button) findViewById(serviceRadioGroup
						.getCheckedRadioButtonId());
				String serviceType = btn.getText().toString();
				// The service type is told apart by comparing the checked button's label with the
				// main_seeoff string.
				if (getString(R.string.main_seeoff).equals(serviceType)) {
					showAlertDialog(R.string.main_goto_airport_seeoff);
				} else {
					// An unrecognised radio id leaves airportName as it was before.
					switch (airportRadioGroup.getCheckedRadioButtonId()) {
					case R.id.main_content_coupon_airport0:
						airportName = airports[0];
						break;
					case R.id.main_content_coupon_airport1:
						airportName = airports[1];
						break;
					case R.id.main_content_coupon_airport2:
						airportName = airports[2];
						break;
					default:
						break;
					}
					// The pickup time is read from the picker only at submit time, after the
					// airport is known.
					pickupTime = pickupDatePicker.getPickerCalendar()
							.getTimeInMillis();
					search();
				}
			}
		}
	}

	private void search() {
		Intent intent = new Intent(ProductSearchActivity.this,
				ProductListActivity.class);
		intent.putExtra("airportName", airportName);
		intent.putExtra("pickupTime", pickupTime);
		intent.putExtra("selectedCarGrade",
				(Serializable) selectedCarGrade);
		startActivity(intent);
	}

}
