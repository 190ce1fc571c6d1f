/*
 * Adds flight-based checks to the rent query screen. In pick-up mode a search is accepted only
 * after the typed flight number has been looked up; until then, validation starts queryFlightNo
 * instead. That method's background EndpointClient request sends the flight number and day. A
 * "0000" status goes to the subclass's parseFlightInfo; anything else, including a null result,
 * goes to setupFlightInfo. parseAirportInfo turns an airport map into a POI placed as the start
 * point in pick-up mode, or the end point otherwise.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.map.SerializablePoiItem;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.obtano.customer.R;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public abstract class FlightRentActivity extends QueryRentActivity {


	/**
	 * Pick-up: valid only when the typed number equals flightNo, the last one stored for lookup.
	 * Otherwise a lookup starts and false is returned, so search must be pressed again once it
	 * completes. See-off: the typed number is just stored.
	 */
	protected boolean validateFlightNo(boolean isPickUp, Calendar fDate) {
		boolean valid = super.validateFlightNo(isPickUp);
		if (valid) {
			if (isPickUp) {
				if (TextUtils.equals(flightNoEditText.getText().toString(),
						flightNo)) {
					valid = true;
				} else {
					queryFlightNo(fDate);
					valid = false;
				}
			} else {
				updateFlightNo();
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * In pick-up mode, a pickupTime of 0 or less (the -1 reset value, or 0 from a missing result)
	 * means no flight time yet, so a lookup starts and validation fails.
	 */
	protected boolean validatePickupTime(Calendar fDate) {
		boolean valid;
		if (isPickUp) {
			if (pickupTime <= 0) {
				queryFlightNo(fDate);
				valid = false;
			} else {
				valid = true;
			}
		} else {
			valid = super.validatePickupTime();
		}
		return valid;
	}

	@Override
	protected boolean validateStartPoint() {
		ValidateResult result = TextValidator.checkMapAddress(startAddressEditText.getText().toString(),
				startPoiItem);
		if (!result.validity) {
			if(isPickUp){
				longToast(getString(R.string.main_start_address_invalid,result.reason));
				startAddressEditText.setHint(R.string.main_start_address_pickup_hint);
			}else{
				super.validateStartPoint();			
			}	
		}
		return result.validity;
	}
	
	@Override
	protected boolean validateEndPoint() {
		ValidateResult result = TextValidator.checkMapAddress(endAddressEditText.getText().toString(),
				endPoiItem);
		if(!result.validity){
			if(isPickUp){
				super.validateEndPoint();
			}else{
				longToast(getString(R.string.main_end_address_invalid,result.reason));
				endAddressEditText.setHint(R.string.main_end_address_seeoff_hint);
			}
		}
		return result.validity;
	}

	protected void queryFlightNo(final Calendar fDate) {
		if (TextUtils.isEmpty(flightNoEditText.getText())) {
			longToast(R.string.main_flight_number_hint);
		} else {
			// Stores the text before checking so the request's map sends the typed number; the
			// cancelable progress dialog is closed when the request posts back.
			updateFlightNo();
			if(validateFlightNo(isPickUp)) {
				final ProgressDialog progressDialog = ProgressDialog.show(this, null,
						getString(R.string.waitting), true, true);
				EndpointClient request = new EndpointClient(this) {
					@Override
					protected Map<String, Object> doInBackground(Void... params) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("flightNo", FlightRentActivity.this.flightNo);
						map.put("flightDate", DateUtil.getDateStr(fDate.getTimeInMillis(), "yyyy-MM-dd"));
						return queryFlightNo(map);
					}
					@Override
					protected void onEndpointClientPostExecute(Map<String, Object> result) {
						progressDialog.dismiss();
						if(result != null && "0000".equals(result.get("statusCode"))) {
							parseFlightInfo(result);
						} else {
							setupFlightInfo();
						}
					}
				};
				request.execute();
			}
		}
	}
	
	protected abstract void setupFlightInfo();
	
	protected abstract void parseFlightInfo(Map<String, Object> result);
	
	protected void updateFlightNo() {
		flightNo = flightNoEditText.getText().toString();
	}
	
	protected void parseAirportInfo(Map<String, Object> arriveAirportInfo) {
		String title = String.valueOf(arriveAirportInfo.get("address"));
		int longX = (int)(Double.valueOf(arriveAirportInfo.get("longX").toString()) * 1E6);
		int latY = (int)(Double.valueOf(arriveAirportInfo.get("latY").toString()) * 1E6);
		SerializablePoiItem airportPoiItem = new SerializablePoiItem(title, longX, latY);
		if(isPickUp) {
			startPoiItem = airportPoiItem;
			startAddressEditText.setText(title);
		} else {
			endPoiItem = airportPoiItem;
			endAddressEditText.setText(title);
		}
	}

}
