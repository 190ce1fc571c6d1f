/*
 * Shows one airport transfer product passed in the intent and turns it into a priced order. The
 * product map sets the mode: if it has a pickup address, the trip starts at that fixed address and
 * the user enters the destination; otherwise the user enters the start and picks the end from the
 * airport list. onCreate reads the product before it sets up any views, because each later step
 * branches on isPickUp. search validates the flight number, time and points before the inherited
 * search runs. forwardNextActivity logs the user in if needed, and onActivityResult then continues
 * with requestOrderProduct, which prices the trip in the background and opens the order page.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.Constants;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.trans.activity.OrderInfoActivity;
import com.obtano.customer.ui.adapter.Airport;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProductDetailActivity extends FlightRentActivity {
	private static final String TAG = "AirportRentActivity";
	/** 机场产品详情 */
	private Map<String, Object> product;
	/**
	 * Pickup address from the product. When it is non-null the screen is in pickup mode and this
	 * is the fixed start point.
	 */
	private String startAddress;
	/**
	 * Start of the product's service window, or -1 when the extra is absent. It is the lower bound
	 * for any pickup time and the day used for flight lookups.
	 */
	private long beginTime;
	/** 下车时间 */
	private long endTime;
	/**
	 * Fixed drop-off address, filled only in see-off mode.
	 */
	private String endAddress;
	/** 航班日期 */
	private Calendar flightDate;
	/** 未计算的报价 */
	private int notCalculatePrice;
	/** 车型名称 */
	private String carTypeName;
	/**
	 * Comes from an Integer in the product map and is widened to long. It is sent to pricing and
	 * to the order page.
	 */
	private long carGradeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_product_detail);

		// initContent must run first, because the setup and display calls below read product,
		// isPickUp and the poi items it fills.
		initContent();
		setupAddrEditText();
		setupFlightDateEditText();

		// displayVariableViews uses the views that setupAddrEditText looks up, so it must come
		// after it.
		displayVariableViews();
		displayDetails();
		setAddressClearanceListener();

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 读取传入的产品参数
	 */
	@SuppressWarnings("unchecked")
	private void initContent() {
		Intent intent = getIntent();
		product = (Map<String, Object>) intent.getSerializableExtra("product");
		beginTime = intent.getLongExtra("beginTime", -1);
		// The product map must hold endTime as a Long. If the key is missing, unboxing throws a
		// NullPointerException.
		endTime = (Long) product.get("endTime");
		startAddress = (String) product.get("pickupAddress");
		// The mode depends only on whether the product has a pickup address.
		if (startAddress != null) {
			isPickUp = true;
		} else {
			isPickUp = false;
		}

		if (isPickUp) {
			// Only the fixed side of the trip is prefilled from the product coordinates. The other
			// point stays unset until the user chooses it.
			startPoiItem = new SerializablePoiItem(startAddress, (Double) product.get("pickupLongX"), (Double) product.get("pickupLatY"));
		} else {
			endAddress = (String) product.get("dischargeAddress");
			endPoiItem = new SerializablePoiItem(endAddress, (Double) product.get("dischargeLongX"), (Double) product.get("dischargeLatY"));
		}

		// Numeric product fields arrive as Integer, so each cast fails if the server sends another
		// number type.
		productId = (Integer) product.get("id");
		carGradeId = (Integer) product.get("gradeId");
		notCalculatePrice = (Integer) product.get("price");
		passengerName = (String) product.get("customerName");
		passengerMobile = (String) product.get("customerMobile");

	}

	@Override
	protected void rightButtonClicked() {
		search();
	}

	private void displayDetails() {
		// 产品名称
		TextView productNameTextView = (TextView) findViewById(R.id.product_name);
		productNameTextView.setText((String) product.get("productName"));
		// 车型
		TextView carGradeView = (TextView) findViewById(R.id.car_grade);
		carTypeName = (String) product.get("carGrade");
		// The grade name is shown with a suffix and is also kept in carTypeName for the order
		// page.
		carGradeView.setText(carTypeName + "车");
		// 价格
		TextView priceView = (TextView) findViewById(R.id.product_price);
		// Shows the product's base price, not a quote. The real price comes from
		// requestOrderProduct.
		priceView.setText(notCalculatePrice + "元起");
		// 显示地址

		if (isPickUp) {
			startAddressEditText.setText(startAddress);
		} else {
			endAddress = (String) product.get("dischargeAddress");
			endAddressEditText.setText(endAddress);
		}

	}

	/**
	 * 机场和地址文本框
	 */
	void setupAddrEditText() {
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);

		startAddressEditText = (EditText) findViewById(R.id.start_address);
		startAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Searching from the start field works only in see-off mode. In pickup mode the
				// start is fixed, so returning false leaves the key to default handling.
				if (!isPickUp && actionId == EditorInfo.IME_ACTION_SEARCH) {
					clearSoftKey(startAddressEditText);
					// Marks the start point as the target of the address lookup that follows. The
					// end-side handlers below set it to false.
					isSetupStartPoint = true;
					searchAddress(startAddressEditText.getText().toString());
					return true;
				}
				return false;
			}
		});

		startAddrButton = (Button) findViewById(R.id.start_history);
		startAddrButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSetupStartPoint = true;
				listUsedAddress();
			}
		});

		startMapButton = (Button) findViewById(R.id.start_map);
		startMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSetupStartPoint = true;
				forward2MapModel();
			}
		});

		endAddressEditText = (EditText) findViewById(R.id.end_address);
		endAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// In see-off mode the end point can only be an airport, so focusing or clicking
				// the field opens the chooser instead of the keyboard.
				if (hasFocus && !isPickUp) {
					selectAirport();
				}
			}
		});
		endAddressEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPickUp) {
					selectAirport();
				}
			}
		});
		endAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Mirror of the start field: the end address can be searched only in pickup mode,
				// where it is the free side of the trip.
				if (isPickUp && actionId == EditorInfo.IME_ACTION_SEARCH) {
					clearSoftKey(endAddressEditText);
					isSetupStartPoint = false;
					searchAddress(endAddressEditText.getText().toString());
					return true;
				}
				return false;
			}
		});
		endAddrButton = (Button) findViewById(R.id.end_history);
		endAddrButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSetupStartPoint = false;
				listUsedAddress();
			}
		});

		endMapButton = (Button) findViewById(R.id.end_map);
		endMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSetupStartPoint = false;
				forward2MapModel();
			}
		});

		flightDateEditText = (EditText) findViewById(R.id.pickup_time);
		flightNoEditText = (EditText) findViewById(R.id.flight_no);
		flightNoEditText.setHint(R.string.main_flight_number_hint);
		// Runs once at setup and again each time the field loses focus, so the flight number
		// display is refreshed after editing.
		displayFlightNo();
		flightNoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					displayFlightNo();
				}
			}
		});
		flightNoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	private void selectAirport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_select_airport);
		// One entry per airportList item, in the same order, so the index "which" maps straight
		// back to the chosen Airport.
		String[] airportNameArr = new String[airportList.size()];
		for (int i = 0; i < airportNameArr.length; i++) {
			airportNameArr[i] = airportList.get(i).getAddress();
		}
		builder.setSingleChoiceItems(airportNameArr, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Applies only in see-off mode, where the end point is an airport.
				if (!isPickUp) {
					dialog.dismiss();
					Airport airport = airportList.get(which);
					endAddressEditText.setText(airport.getAddress());
					// Degrees are scaled by 1E6 and truncated to int, so a longitude of 31.5
					// becomes 31500000.
					endPoiItem = new SerializablePoiItem(airport.getAddress(), (int) (airport.getLongX() * 1E6), (int) (airport.getLatY() * 1E6));
				}
			}
		});
		// This button only closes the dialog. A choice takes effect through the item listener.
		builder.setPositiveButton(R.string.cancel, null);
		builder.show();
	}

	protected void displayVariableViews() {

		// Hides the keyboard if the flight number field had focus before the fields are
		// reconfigured.
		if (flightNoEditText.isFocused()) {
			clearSoftKey(flightNoEditText);
		}
		// The fixed address becomes read-only, with clearing disabled and its history and map
		// buttons hidden. The other address becomes editable with a search action.
		if (isPickUp) {
			productType = Constants.ProductType.AirportStart.getValue();
			startAddressEditText.setInputType(InputType.TYPE_NULL);
			startAddressEditText.setHint(R.string.main_start_address_pickup_hint);
			startAddressEditText.setFocusable(false);
			((ClearanceEditText) startAddressEditText).setCanClearance(false);
			startAddrButton.setVisibility(View.GONE);
			startMapButton.setVisibility(View.GONE);

			endAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			endAddressEditText.setHint(R.string.main_end_address_pickup_hint);
			endAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			endAddressEditText.setFocusable(true);
			((ClearanceEditText) endAddressEditText).setCanClearance(true);
			endAddrButton.setVisibility(View.VISIBLE);
			endMapButton.setVisibility(View.VISIBLE);

			// In pickup mode the time is not picked by hand. It comes from the flight number
			// through queryFlightNo.
			flightDateEditText.setFocusable(false);
			flightDateEditText.setHint(R.string.main_decided_by_flight_no_hint);
			flightNoEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			flightNoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean ret = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						clearSoftKey(flightNoEditText);
						// The search action on the flight number looks up the flight, using the
						// day of beginTime as the flight date.
						queryFlightNo();
						displayFlightNo();
						ret = true;
					}
					return ret;
				}
			});
		} else {
			productType = Constants.ProductType.AirportEnd.getValue();
			startAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			startAddressEditText.setHint(R.string.main_start_address_seeoff_hint);
			startAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			startAddressEditText.setFocusable(true);
			((ClearanceEditText) startAddressEditText).setCanClearance(true);
			startAddrButton.setVisibility(View.VISIBLE);
			startMapButton.setVisibility(View.VISIBLE);

			endAddressEditText.setInputType(InputType.TYPE_NULL);
			endAddressEditText.setHint(R.string.main_end_address_seeoff_hint);
			endAddressEditText.setFocusable(false);
			((ClearanceEditText) endAddressEditText).setCanClearance(false);
			endAddrButton.setVisibility(View.GONE);
			endMapButton.setVisibility(View.GONE);

			flightDateEditText.setHint(R.string.main_pickup_time_hint);
			// In see-off mode the flight number needs no lookup, so the done action only hides the
			// keyboard and refreshes the display.
			flightNoEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			flightNoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean ret = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						clearSoftKey(flightDateEditText);
						displayFlightNo();
						ret = true;
					}
					return ret;
				}
			});
		}
	}

	private void queryFlightNo() {
		// The flight date is always the day of beginTime, not a date the user chooses.
		flightDate = Calendar.getInstance();
		flightDate.setTimeInMillis(beginTime);
		if (flightDate == null) {
			longToast(R.string.main_select_flight_date_first);
		} else {
			queryFlightNo(flightDate);
		}
	}
	
	protected void setupFlightInfo() {
		// Passes the service window, the current pickup time and the airports. The chosen airport
		// index and time come back in onActivityResult under SETUP_FLIGHT_INFO_REQ.
		Intent intent = new Intent(this, ProductFlightInfoActivity.class);
		intent.putExtra("beginTime", beginTime);
		intent.putExtra("endTime", endTime);
		intent.putExtra("pickupTime", pickupTime);
		intent.putExtra("airports",(Serializable)airports);
		
		// SETUP_FLIGHT_INFO_REQ is handled in onActivityResult.
		startActivityForResult(intent, SETUP_FLIGHT_INFO_REQ);
	}

	protected boolean pickupTimeWithHourMinute(String hmStr) {
		// Places an HH:mm time on the day of beginTime and shifts it by one day if that brings it
		// into [beginTime, endTime]. Example: window day D 22:00 to D+1 06:00 and hmStr 01:30 give
		// D 01:30, which is before beginTime; adding 24h gives D+1 01:30, which is valid.
		long newPickupTime = DateUtil.parseForCalendar(DateUtil.getDateStr(beginTime, "yyyy-MM-dd") + " " + hmStr, "yyyy-MM-dd HH:mm").getTimeInMillis();

		boolean needChangePickupTime = false;
		// 如果该时刻不在此刻则尝试将这个时刻加24小时
		if (isValidPickupTime(newPickupTime)) {
			needChangePickupTime = true;
		} else if (newPickupTime < beginTime) {// 如果在此时刻之前，则该时刻可能是第二天的时刻
			newPickupTime += DateUtils.DAY_IN_MILLIS;
			if (isValidPickupTime(newPickupTime)) {
				needChangePickupTime = true;
			}
		} else if (newPickupTime > endTime) {// 如果在下车时刻之后，则该时刻可能是前一天的时刻
			// Mirror case: a time after endTime is tried on the previous day.
			newPickupTime -= DateUtils.DAY_IN_MILLIS;
			if (isValidPickupTime(newPickupTime)) {
				needChangePickupTime = true;
			}
		}
		// When no candidate fits, pickupTime keeps its old value and the user is shown the allowed
		// window.
		if (needChangePickupTime) {
			pickupTime = newPickupTime;

			String newPickupTimeStr = DateUtil.getDateStr(newPickupTime, "yyyy-MM-dd") + " " + hmStr;
			flightDateEditText.setText(newPickupTimeStr);
		} else {
			String beginTimeStr = DateUtil.getDateStr(beginTime, "yyyy-MM-dd HH:mm");
			String endTimeStr = DateUtil.getDateStr(endTime, "yyyy-MM-dd HH:mm");
			longToast(getString(R.string.main_invalid_arrive_time, beginTimeStr, endTimeStr));
		}

		// Returns true whether or not the time was accepted.
		return true;
	}

	private boolean isValidPickupTime(long newTime) {
		// Both ends of the window are inclusive.
		return newTime >= beginTime && newTime <= endTime;
	}

	void setupFlightDateEditText() {
		// Removing the key listener and input type means the field never takes typed text. It only
		// opens pickers.
		flightDateEditText.setKeyListener(null);
		flightDateEditText.setInputType(InputType.TYPE_NULL);
		flightDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// As with the airport field, only see-off mode lets the user pick the time by
				// hand.
				if (hasFocus && !isPickUp) {
					selectDateTime();
				}
			}
		});
		flightDateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPickUp) {
					selectDateTime();
				}
			}
		});
		((ClearanceEditText) flightDateEditText).setClearanceListener(new ClearanceEditText.ClearanceListener() {
			@Override
			public void afterClearance() {
				// Clearing the field resets pickupTime to -1.
				pickupTime = -1;
			}
		});
		// Shows any existing pickupTime when the screen first opens.
		displayRidingTime();
	}

	private void selectDateTime() {
		if (!isPickUp) {
			selectRidingTime();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETUP_RIDING_TIME_REQ && resultCode == RESULT_OK) {
			// Result from the riding time picker: store the chosen time and refresh the field.
			pickupTime = data.getLongExtra("pickupTime", 0L);
			displayRidingTime();
		} else if (requestCode == SETUP_FLIGHT_INFO_REQ && resultCode == RESULT_OK) {
			int selectedAirport = data.getIntExtra("selectedAirport", -1);
			if (isPickUp) {
				// selectedAirport indexes airports. The arrival airport name must appear inside
				// the fixed pickup address, or the result is dropped.
				String airportName = (String) airports.get(selectedAirport).get("address");
				if(TextUtils.isEmpty(airportName)){//不能获取到机场名字
					shortToast(R.string.main_no_arrive_airport);
					return;
				}
				if(startAddress.indexOf(airportName)==-1){
					longToast(getString(R.string.main_invalid_arrive_airport, airportName, startAddress));
					return;
				}
				// substring(11) skips the date and the space in yyyy-MM-dd HH:mm and keeps only
				// HH:mm. pickupTimeWithHourMinute then picks the day that fits the window.
				pickupTimeWithHourMinute(DateUtil.getDateStr(data.getLongExtra("pickupTime", 0L), "yyyy-MM-dd HH:mm").substring(11));
			}else{
				pickupTime = data.getLongExtra("pickupTime", 0L);
				flightDateEditText.setText(DateUtil.getDateStr(pickupTime, "yyyy-MM-dd HH:mm"));
			}
			
			// flightDate follows pickupTime. In pickup mode that is the fitted time, or the
			// previous value if fitting failed.
			flightDate = Calendar.getInstance();
			flightDate.setTimeInMillis(pickupTime);
		} else if (requestCode == LAUNCH_LOGIN_REQ && resultCode == RESULT_OK) {
			// After a successful login, the passenger comes from the login result and ordering
			// continues without another tap.
			passengerName = data.getStringExtra("realName");
			passengerMobile = data.getStringExtra("userName");
			requestOrderProduct();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void search() {
		// 1:验证航班号合法性
		if (validateFlightNo(isPickUp, buildFlightDate()) && validatePickupTime(buildFlightDate())) {

			// 2:确认起点
			if (isPickUp) {
				// 3:确认终点是否填写
				if (!validateEndPoint()) {
					return;
				}
				// In pickup mode the start is fixed, so only the end point needs checking before
				// the same-point test.
				if (isSamePoint()) {
					// 3.2:判断起点与终点是否相同
					longToast(R.string.main_start_end_same_point);
					return;
				}

			} else {
				// 3:确认起点是否填写
				if (!validateStartPoint()) {
					return;
				}
				// 3.2:判断起点与终点是否相同
				if (isSamePoint()) {
					longToast(R.string.main_start_end_same_point);
					return;
				}
			}
			// Reached only when every check passed, since each failed branch returns early.
			super.search();
		}

	}

	private Calendar buildFlightDate() {
		// The flight date is taken from beginTime, not from pickupTime.
		Calendar fDate = Calendar.getInstance();
		fDate.setTimeInMillis(beginTime);
		return fDate;
	}

	protected void forwardNextActivity() {
		// If the user is not logged in, login is launched and onActivityResult continues ordering
		// when it succeeds.
		if (getApp().isLogon()) {
			requestOrderProduct();
		} else {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, LAUNCH_LOGIN_REQ);
		}
	}

	/**
	 * 计算报价并进入订单信息页
	 */
	private void requestOrderProduct() {
		// Indeterminate progress dialog that the user can cancel. It is dismissed in the
		// post-execute callback.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		EndpointClient endpointClient = new EndpointClient(this) {
			
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				// Points store coordinates as E6 integers, and dividing by 1e6 sends degrees:
				// 31500000 becomes 31.5.
				params.put("pickupLongX", String.valueOf(startPoiItem.getLongitudeE6() / 1e6));
				params.put("pickupLatY", String.valueOf(startPoiItem.getLatitudeE6() / 1e6));
				params.put("dischargeLongX", String.valueOf(endPoiItem.getLongitudeE6() / 1e6));
				params.put("dischargeLatY", String.valueOf(endPoiItem.getLatitudeE6() / 1e6));
				params.put("pickupTime", String.valueOf(pickupTime));

				params.put("mileage", String.valueOf(mileage));
				params.put("dischargeMinute", String.valueOf(dischargeMinute));
				if (isPickUp) {
					// productType is derived again from the mode so the request matches the
					// current screen.
					productType = Constants.ProductType.AirportStart.getValue();
				} else {
					productType = Constants.ProductType.AirportEnd.getValue();
				}
				params.put("productType", String.valueOf(productType));
				params.put("productId", String.valueOf(productId));
				params.put("carGradeId", String.valueOf(carGradeId));
				params.put("flightNo", flightNo);
				return calcPrice(params);
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result != null) {
					// Status code 0000 means success. Any other code shows the server's message,
					// and the screen stays open.
					if (!"0000".equals(result.get("statusCode"))) {
						shortToast((String) result.get("statusMessage"));
					} else {
						// The quoted price must arrive as an Integer, and it replaces the base
						// price for the order page.
						price = (Integer) result.get("price");
						String noCouponAlert = (String) result.get("noCouponAlert");

						Intent intent = new Intent(getContext(), OrderInfoActivity.class);

						intent.putExtra("startPoiItem", startPoiItem);
						intent.putExtra("endPoiItem", endPoiItem);
						intent.putExtra("pickupTime", pickupTime);
						intent.putExtra("myPoiItem", myPoiItem);
						intent.putExtra("mileage", mileage);
						intent.putExtra("dischargeMinute", dischargeMinute);
						intent.putExtra("price", price);
						intent.putExtra("productType", productType);

						intent.putExtra("flightNo", flightNo);
						intent.putExtra("preferCode", preferCode);
						intent.putExtra("carTypeName", carTypeName);
						intent.putExtra("carGradeId", carGradeId);
						intent.putExtra("passengerName", passengerName);
						intent.putExtra("passengerMobile", passengerMobile);
						intent.putExtra("productId", productId);
						intent.putExtra("productType", productType);
						intent.putExtra("noCouponAlert", noCouponAlert);
						intent.putExtra("flightNo", flightNo);

						startActivity(intent);
					}
				}

			}
		};
		endpointClient.execute(new Void[0]);

	}
	
	@Override
	protected void parseFlightInfo(Map<String, Object> result){
		// Only pickup mode uses the lookup result, because there the landing time sets the pickup
		// time.
		if(isPickUp){//接机需要解析返回的航班信息
			
			String airportName= (String) result.get("landingAirport");
			if(TextUtils.isEmpty(airportName)){
				// With no landing airport name, the user chooses the flight details on the flight
				// info screen instead.
				setupFlightInfo();//未获取到机场名字，转到航班信息页选择
				return;
			}else{
				if(startAddress.indexOf(airportName)==-1){
					// A mismatched airport only shows a warning. Unlike the flight info result
					// path, the landing time is still applied.
					longToast(getString(R.string.main_invalid_arrive_airport, airportName, startAddress));
				}
				// landingTime is passed on as text and treated as HH:mm by
				// pickupTimeWithHourMinute.
				String landingTimeStr= String.valueOf(result.get("landingTime"));
				pickupTimeWithHourMinute(landingTimeStr);
				
			}
			
		}
	}
}
