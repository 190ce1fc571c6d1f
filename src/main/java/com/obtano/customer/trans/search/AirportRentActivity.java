/*
 * Builds the airport taxi query screen. It has two modes: pick-up, a ride from the airport timed
 * by a flight, and see-off, a ride to the airport timed by a chosen pickup time. The radio group's
 * listener sets isPickUp, clears every entered value and calls displayVariableViews. That method
 * decides which address field is typed and searched, and which is filled with an airport. In
 * pick-up mode, the flight number and flight date drive a lookup: its landing airport becomes the
 * start point and its landing time becomes pickupTime. In see-off mode, the end point is picked
 * from airportList. search checks these values in order before handing off to the superclass
 * search.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obtano.customer.R;
import com.obtano.customer.common.Constants.ProductType;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.common.view.ClearanceEditText.ClearanceListener;
import com.obtano.customer.common.view.ScrollDatePicker;
import com.obtano.customer.ui.adapter.Airport;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

/**
 * 机场打车的查询页面
 * 
 */
public class AirportRentActivity extends FlightRentActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "AirportRentActivity";

	/**
	 * Chooses pick-up (radio_pickup) or see-off; any change wipes all entered fields.
	 */
	private RadioGroup airplaneRadioGroup;
	private TextView dateTextView;

	/**
	 * Flight day chosen in pick-up mode, or set from the flight-info result; null means no date,
	 * which blocks flight lookup and search in pick-up mode.
	 */
	private Calendar flightDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_airport_rent);
		initTabAirplane();
	}

	/**
	 * The start, end, flight and prefer-code views must be set up before setupAirplaneRadioGroup.
	 * Its initial check runs the reset listener and displayVariableViews, which use those fields
	 * and buttons.
	 */
	void initTabAirplane() {
		initNavTopBar(R.id.header_title, R.id.header_icon, R.drawable.logo,
				R.id.header_right, R.drawable.nav_right);
		airplaneRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		dateTextView = (TextView) findViewById(R.id.date_label);
		setupStartView();
		setupEndView();
		setupFlightView();
		setupPrefercodeEditText();
		searchButton = (Button) findViewById(R.id.query_button);
		setupAirplaneRadioGroup();
		setupAirplaneFlightDateEditText();
		setupAirplaneCheckButton();
		setAddressClearanceListener();
	}

	private void setupFlightView() {
		flightDateEditText = (EditText) findViewById(R.id.flight_date);
		flightNoEditText = (EditText) findViewById(R.id.flight_no);
		flightNoEditText.setHint(R.string.main_flight_number_hint);
		displayFlightNo();
		flightNoEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					displayFlightNo();
				}
			}
		});
		flightNoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	private void setupEndView() {
		endAddressEditText = (EditText) findViewById(R.id.end_address);
		// In see-off mode the end point must be an airport, so focusing or tapping opens the
		// airport list instead of taking typed text; in pick-up mode these two listeners do
		// nothing.
		endAddressEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && !isPickUp) {
							// 选飞机场弹出框
							selectAirport();
						}
					}
				});
		endAddressEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isPickUp) {
					// 选飞机场弹出框
					selectAirport();
				}
			}
		});
		endAddressEditText
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only pick-up mode searches a typed destination; isSetupStartPoint is
						// cleared before searchAddress so the end point is the one being set.
						if (isPickUp && actionId == EditorInfo.IME_ACTION_SEARCH) {
							clearSoftKey(endAddressEditText); // 清掉软键盘
							isSetupStartPoint = false;
							searchAddress(endAddressEditText.getText()
									.toString());
							handled = true;
						}
						return handled;
					}
				});

		// 设置终点的[历史]按钮的监听器
		endAddrButton = (Button) findViewById(R.id.end_history);
		// The history and map buttons set isSetupStartPoint first, so whatever they return is
		// applied to the end point.
		endAddrButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调到列表页面
				isSetupStartPoint = false;
				listUsedAddress();
			}
		});

		// 设置终点的[地图]按钮的监听器
		endMapButton = (Button) findViewById(R.id.end_map);
		endMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调到地图页面
				isSetupStartPoint = false;
				forward2MapModel();
			}
		});
	}

	private void setupStartView() {
		startAddressEditText = (EditText) findViewById(R.id.start_address);
		startAddressEditText
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Mirror of the end field: only see-off mode searches a typed start
						// address, with isSetupStartPoint true.
						if (!isPickUp && actionId == EditorInfo.IME_ACTION_SEARCH) {
							clearSoftKey(startAddressEditText); // 清掉软键盘
							isSetupStartPoint = true;
							searchAddress(startAddressEditText.getText()
									.toString());
							handled = true;
						}
						return handled;
					}
				});
		startAddressEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus
								&& isPickUp
								&& TextUtils.isEmpty(startAddressEditText
										.getText())) {
							longToast(R.string.main_start_address_null);
						}
					}
				});

		startAddressEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus
								&& isPickUp
								&& TextUtils.isEmpty(startAddressEditText
										.getText())) {
							longToast(R.string.main_start_address_null);
						}
					}
				});

		// In pick-up mode the start field cannot be typed in, because it is filled from the flight
		// lookup; an empty field gets a reminder toast when focused or tapped.
		startAddressEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPickUp
						&& TextUtils.isEmpty(startAddressEditText.getText())) {
					longToast(R.string.main_start_address_null);
				}
			}
		});
		// 起点历史按钮的监听器
		startAddrButton = (Button) findViewById(R.id.start_history);
		startAddrButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调到列表页
				isSetupStartPoint = true;
				listUsedAddress();
			}
		});

		startMapButton = (Button) findViewById(R.id.start_map);
		startMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调到地图页面
				isSetupStartPoint = true;
				forward2MapModel();
			}
		});

	}

	void setupAirplaneRadioGroup() {
		airplaneRadioGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radio_pickup) {
							isPickUp = true;
						} else {
							isPickUp = false;
						}
						// Each mode gives these fields a different meaning, so every start, end,
						// time, flight and prefer-code value is reset; pickupTime -1 marks no
						// time.
						startPoiItem = null;
						startAddressEditText.setText("");
						endPoiItem = null;
						endAddressEditText.setText("");
						pickupTime = -1;
						flightDate = null;
						flightDateEditText.setText("");
						flightNo = null;
						flightNoEditText.setText("");
						preferCode = null;
						preferCodeEditText.setText("");
						displayVariableViews();
					}
				});
		// Selecting pick-up here runs the listener above when that button was not already checked,
		// so pick-up is the starting mode.
		airplaneRadioGroup.check(R.id.radio_pickup);
	}

	/**
	 * Lists the airportList addresses in a single-choice dialog with nothing preselected (-1).
	 * Choosing one in see-off mode fills the end field and builds endPoiItem with longitude and
	 * latitude scaled by one million and truncated, e.g. 116.58 becomes 116580000. The positive
	 * button is labelled cancel and only closes the dialog.
	 */
	private void selectAirport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				airplaneRadioGroup.getContext());
		builder.setTitle(R.string.main_select_airport);
		String[] airportNameArr = new String[airportList.size()];
		for (int i = 0; i < airportNameArr.length; i++) {
			airportNameArr[i] = airportList.get(i).getAddress();
		}
		builder.setSingleChoiceItems(airportNameArr, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!isPickUp) {
							dialog.dismiss();
							Airport airport = airportList.get(which);
							endAddressEditText.setText(airport.getAddress());
							endPoiItem = new SerializablePoiItem(
									airport.getAddress(),
									(int) (airport.getLongX() * 1E6),
									(int) (airport.getLatY() * 1E6));
						}
					}

				});
		builder.setPositiveButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Applies the current mode to the form: the product type, which address field is typed (text
	 * with a search key), which is read-only (TYPE_NULL, filled with an airport), which history
	 * and map buttons show, the date label, and what the flight-number keyboard action does.
	 */
	protected void displayVariableViews() {
		// 如果航班号编辑框有焦点,则隐藏软键盘
		if (flightNoEditText.isFocused()) {
			clearSoftKey(flightNoEditText);
		}

		// Pick-up: the start is the airport from the flight lookup and the end is typed; the date
		// field holds a flight day.
		if (isPickUp) {
			productType = ProductType.AirportStart.getValue();
			startAddressEditText.setInputType(InputType.TYPE_NULL);
			startAddressEditText
					.setHint(R.string.main_start_address_pickup_hint);
			startAddrButton.setVisibility(View.GONE);
			startMapButton.setVisibility(View.GONE);
			endAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			endAddressEditText
					.setHint(R.string.main_end_address_pickup_hint);
			endAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			endAddrButton.setVisibility(View.VISIBLE);
			endMapButton.setVisibility(View.VISIBLE);

			dateTextView.setText(R.string.main_flight_date);
			flightDateEditText.setFocusable(false);
			flightDateEditText.setHint(R.string.main_flight_date_hint);
			displayFlightDate();
			
			// A new editor listener replaces the previous mode's one on each call; here the search
			// action looks the flight up.
			flightNoEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			flightNoEditText
					.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								clearSoftKey(flightNoEditText); // 清掉软键盘
								queryFlightNo();
								displayFlightNo();
								handled = true;
							}
							return handled;
						}
					});

		} else {
			// See-off: the start is typed and the end is an airport; the date field holds the
			// pickup time and the done action only stores the typed flight number.
			productType = ProductType.AirportEnd.getValue();
			startAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			startAddressEditText
					.setHint(R.string.main_start_address_seeoff_hint);
			startAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			startAddrButton.setVisibility(View.VISIBLE);
			startMapButton.setVisibility(View.VISIBLE);
			endAddressEditText.setInputType(InputType.TYPE_NULL);
			endAddressEditText
					.setHint(R.string.main_end_address_seeoff_hint);
			endAddrButton.setVisibility(View.GONE);
			endMapButton.setVisibility(View.GONE);

			dateTextView.setText(R.string.main_pickup_time);
			flightDateEditText
					.setHint(R.string.main_pickup_time_hint);
			displayRidingTime();

			flightNoEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			flightNoEditText
					.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								clearSoftKey(flightDateEditText); // 清掉软键盘
								updateFlightNo();
								displayFlightNo();
								handled = true;
							}
							return handled;
						}
					});
		}
	}

	/**
	 * Flight lookup needs a day to send with the flight number, so without flightDate it only
	 * shows a toast.
	 */
	private void queryFlightNo() {
		if (flightDate == null) {
			longToast(R.string.main_select_flight_date_first);
		} else {
			queryFlightNo(flightDate);
		}
	}

	/**
	 * Opens SetupFlightInfoActivity for manual confirmation, passing the service time, advance
	 * interval, current pickupTime and airports. It is reached when a lookup fails or its landing
	 * airport has no match in airports.
	 */
	@Override
	protected void setupFlightInfo() {
		Intent intent = new Intent(this, SetupFlightInfoActivity.class);
		intent.putExtra("serviceTime", serviceTime);
		intent.putExtra("advanceInterval", advanceInterval);
		intent.putExtra("pickupTime", pickupTime);
		Bundle airportsBundle = new Bundle();
		airportsBundle.putSerializable("airports",(Serializable) airports);
		intent.putExtras(airportsBundle);
		// SETUP_FLIGHT_INFO_REQ is handled by the second branch of onActivityResult.
		startActivityForResult(intent, SETUP_FLIGHT_INFO_REQ);
	}
	
	/**
	 * Sets pickupTime to flightDate's day joined with the given HH:mm text, e.g. the flight day
	 * plus "14:30" gives that day at 14:30 in milliseconds. Needs a non-null flightDate.
	 */
	protected boolean pickupTimeWithHourMinute(String hmStr) {
		String ymdStr = DateUtil.getDateStr(flightDate.getTimeInMillis(), "yyyy-MM-dd");
		pickupTime = DateUtil.parseForCalendar(ymdStr + " " + hmStr, "yyyy-MM-dd HH:mm").getTimeInMillis();
		return true;
	}

	/**
	 * Makes the date field tap-only, with no key listener and TYPE_NULL, so focus or a click opens
	 * a picker instead of a keyboard: the flight-day picker in pick-up, the riding-time picker in
	 * see-off.
	 */
	void setupAirplaneFlightDateEditText() {
		flightDateEditText.setKeyListener(null);
		flightDateEditText.setInputType(InputType.TYPE_NULL);
		flightDateEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (isPickUp) {
								selectFlightDate();
							} else {
								selectDateTime();
							}
						}
					}
				});
		flightDateEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPickUp) {
					selectFlightDate();
				} else {
					selectDateTime();
				}
			}
		});

		((ClearanceEditText) flightDateEditText)
				.setClearanceListener(new ClearanceListener() {
					// The field's clear action erases the value the current mode keeps in it:
					// flightDate in pick-up, or pickupTime (set to -1) in see-off.
					@Override
					public void afterClearance() {
						if (isPickUp) {
							flightDate = null;
						} else {
							pickupTime = -1;
						}
					}
				});
	}

	void setupAirplaneCheckButton() {
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void selectDateTime() {
		if (isPickUp) {
			selectFlightDate();
		} else {
			selectRidingTime();
		}
	}


	/**
	 * Shows a bottom-aligned, non-cancelable dialog with a date picker limited to now through
	 * seven days ahead (604,800,000 ms, which still fits int arithmetic). It starts at the current
	 * flightDate or now. The right header button stores the picked value; the left one discards
	 * it.
	 */
	private void selectFlightDate() {
		final Dialog flightDialog = new Dialog(this);
		flightDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		flightDialog.setContentView(R.layout.setup_flight_date);
		flightDialog.setCancelable(false);
		flightDialog.getWindow().setGravity(Gravity.BOTTOM);

		final ScrollDatePicker flightDatePicker = (ScrollDatePicker) flightDialog
				.findViewById(R.id.flight_date_picker);
		Calendar now = Calendar.getInstance();
		long minMillis = now.getTimeInMillis();
		flightDatePicker.setMinMillis(now.getTimeInMillis());
		long maxMillis = minMillis + (1000 * 60 * 60 * 24 * 7); // 七天内
		flightDatePicker.setMaxMillis(maxMillis);
		if (flightDate != null) {
			flightDatePicker.setPresentTime(flightDate.getTimeInMillis());
		} else {
			flightDatePicker.setPresentTime(now.getTimeInMillis());
		}

		View button = flightDialog.findViewById(R.id.header_left);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				flightDialog.dismiss();
			}
		});
		button = flightDialog.findViewById(R.id.header_right);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				displayFlightDate(flightDatePicker);
				flightDialog.dismiss();
			}
		});
		flightDialog.show();
	}

	private void displayFlightDate(ScrollDatePicker scrollDatePicker) {
		// Clones the picker's calendar so flightDate is a separate object; passing true recomputes
		// pickupTime from the picked time of day.
		flightDate = (Calendar) scrollDatePicker.getPickerCalendar().clone();
		displayFlightDate(-1, true);
	}

	private void displayFlightDate() {
		displayFlightDate(-1, false);
	}

	/**
	 * With needValidate, pickupTime is rebuilt from flightDate's own hour and minute, and a
	 * selectedAirport other than -1 applies that entry of airports as the airport point. The field
	 * then shows flightDate as year-month-day text, or is emptied when flightDate is null.
	 */
	private void displayFlightDate(int selectedAirport, boolean needValidate) {
		if (flightDate != null) {
			if(needValidate) {
				String landingTimeStr = DateUtil.getDateStr(flightDate.getTimeInMillis(), "HH:mm");
				boolean pickupTimeSuccess = pickupTimeWithHourMinute(landingTimeStr);
				if(!pickupTimeSuccess) {
					return;
				}
				if(selectedAirport != -1){
					parseAirportInfo(airports.get(selectedAirport));
				}
			}
			flightDateEditText.setText(DateUtil.getDateStr(flightDate.getTimeInMillis(),
					"yyyy年MM月dd日"));
		} else {
			flightDateEditText.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Riding-time result: store the returned pickupTime (0 if absent) and show it.
		if (requestCode == SETUP_RIDING_TIME_REQ && resultCode == RESULT_OK) {
			pickupTime = data.getLongExtra("pickupTime", 0l);
			displayRidingTime();
		} else if (requestCode == SETUP_FLIGHT_INFO_REQ && resultCode == RESULT_OK) {
			pickupTime = data.getLongExtra("pickupTime", 0l);
			flightDate = Calendar.getInstance();
			flightDate.setTimeInMillis(pickupTime);
			int selectedAirport = data.getIntExtra("selectedAirport", -1);
			displayFlightDate(selectedAirport, true);
		}
		// The superclass still receives every result after the two cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in this order and stop at the first failure. Pick-up needs a flight date.
	 * validateFlightNo may start a lookup and fail until it completes. Then the pickup time and
	 * the start and end points are checked, and an identical start and end is rejected. The prefer
	 * code is read from its field, validated, and then the superclass search runs.
	 */
	@Override
	public void search() {
		if (isPickUp && flightDate == null) {
			longToast(R.string.main_select_flight_date_first);
		} else if (validateFlightNo(isPickUp, flightDate)
				&& validatePickupTime(flightDate) && validateStartPoint()
				&& validateEndPoint()) {
			if (isSamePoint()) {
				longToast(R.string.main_start_end_same_point);
			} else {
				updatePreferCode();
				if (validatePreferCode()) {
					super.search();
				}
			}
		}
	}

	/**
	 * Handles a successful lookup by finding the airports entry whose address equals
	 * landingAirport. Without a match, the manual flight-info screen opens. With a match,
	 * pickupTime becomes the flight day at landingTime and that airport is applied as the start or
	 * end point.
	 */
	@Override
	protected void parseFlightInfo(Map<String, Object> result) {
		String airportName = String.valueOf(result.get("landingAirport"));
		if(airportName != null) {
			Map<String, Object> arriveAirportInfo = null;
			for(Map<String, Object> airport : airports) {
				if(airportName.equals(airport.get("address"))) {
					arriveAirportInfo = airport;
					break;
				}
			}
			if(arriveAirportInfo == null) { //说明航班的落地机场服务的城市不对,弹出确认窗口
				setupFlightInfo();
				return;
			}
			String landingTimeStr = String.valueOf(result.get("landingTime"));
			boolean pickupTimeSuccess = pickupTimeWithHourMinute(landingTimeStr);
			if(pickupTimeSuccess) {
				parseAirportInfo(arriveAirportInfo);
			}
		} else {	//弹出确认窗口
			setupFlightInfo();
		}
	}
}
