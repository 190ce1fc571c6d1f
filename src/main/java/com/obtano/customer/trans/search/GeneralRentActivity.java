/*
 * Lets the user pick a start and an end address, a pickup time and a preference code, and then
 * starts a rent search. Each address can come from a typed search, a history list or the map. A
 * shared isSetupStartPoint flag tells those shared lookups which end the result belongs to. Before
 * handing off to the parent search, search() validates both points and checks whether either one
 * lies in an airport range. If one does, the search continues only from the dialog's No button,
 * through continueSearch().
 */
package com.obtano.customer.trans.search;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obtano.customer.R;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.common.view.ClearanceEditText.ClearanceListener;

import java.util.Map;

public class GeneralRentActivity extends QueryRentActivity {

	private static final String TAG = "GeneralRentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the setup calls below, because each of them looks up views
		// with findViewById and would get null otherwise.
		setContentView(R.layout.main_general_rent);
		this.initNavTopBar(R.id.header_title, R.id.header_icon,
				R.drawable.logo, R.id.header_right, R.drawable.nav_right);
		
		this.setupStartView();
		this.setupEndView();

		this.setupFlightDateEditText();
		
		this.setupPrefercodeEditText();

		this.setupSearchButton();

		this.setAddressClearanceListener();
	}
	
	
	/**
	 * UI setup
	 */
	
	private void setupStartView(){
		
		this.startAddressEditText = (EditText) this
		.findViewById(R.id.start_address);
		
		this.startAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		this.startAddressEditText.setHint(R.string.main_start_address_seeoff_hint);
		this.startAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Returns true only for the search action, so other editor actions keep their default
		// handling.
		this.startAddressEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isOK = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					clearSoftKey(startAddressEditText);
					// The flag must be set before searchAddress runs, since the shared lookup
					// reads it to decide whether the result fills the start or the end.
					isSetupStartPoint = true;
					searchAddress(startAddressEditText.getText().toString());
					isOK = true;
				}
				return isOK;
			}
		});
		
		this.startAddrButton = (Button) this.findViewById(R.id.start_history);
		this.startAddrButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSetupStartPoint = true;
				listUsedAddress();
			}
		});
		
		this.startMapButton = (Button) this.findViewById(R.id.start_map);
		this.startMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSetupStartPoint = true;
				forward2MapModel();
			}
		});
		
	}
	
	private void setupEndView(){
		
		this.endAddressEditText = (EditText) this
				.findViewById(R.id.end_address);
		this.endAddressEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		this.endAddressEditText.setHint(R.string.main_end_address_pickup_hint);
		this.endAddressEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		this.endAddressEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isOK = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					clearSoftKey(endAddressEditText);
					// False marks the end address as the target of the shared lookup.
					isSetupStartPoint = false;
					searchAddress(endAddressEditText.getText().toString());
					isOK = true;
				}
				return isOK;
			}
		});

		this.endAddrButton = (Button) this.findViewById(R.id.end_history);
		this.endAddrButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSetupStartPoint = false;
				listUsedAddress();
			}
		});
		
		this.endMapButton = (Button) this.findViewById(R.id.end_map);
		this.endMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSetupStartPoint = false;
				forward2MapModel();
			}
		});
	}
	
	/**
	 * Coordinates arrive as degrees and are stored as integer millionths, truncated toward zero;
	 * for example, a longX of 121.805214 becomes 121805214. A missing longX or latY entry throws a
	 * NullPointerException on toString(). The isPickUp flag, not isSetupStartPoint, picks which
	 * end receives the airport.
	 */
	protected void parseAirportInfo(Map<String, Object> arriveAirportInfo) {
		String title = String.valueOf(arriveAirportInfo.get("address"));
		int longX = (int) (Double.valueOf(arriveAirportInfo.get("longX").toString()).doubleValue() * 1000000L);
		int latY = (int) (Double.valueOf(arriveAirportInfo.get("latY").toString()).doubleValue() * 1000000L);
		SerializablePoiItem airportPoiItem = new SerializablePoiItem(title,
				longX, latY);
		if (isPickUp) {
			this.startPoiItem = airportPoiItem;
			this.startAddressEditText.setText(title);
		} else {
			this.endPoiItem = airportPoiItem;
			this.endAddressEditText.setText(title);
		}
	}
	
	void setupFlightDateEditText() {
		this.flightDateEditText = (EditText) this
				.findViewById(R.id.pickup_time);
		this.flightDateEditText.setHint(R.string.main_pickup_time_hint);
		// With no key listener, no input type and no focus, the field cannot be typed into, so a
		// tap reaches the click listener and opens the time picker instead.
		this.flightDateEditText.setKeyListener(null);
		this.flightDateEditText.setInputType(InputType.TYPE_NULL);
		this.flightDateEditText.setFocusable(false);
		
		this.flightDateEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRidingTime();
			}
		});
		
		((ClearanceEditText)this.flightDateEditText).setClearanceListener(new ClearanceListener() {
			@Override
			public void afterClearance() {
				// Clearing the field resets pickupTime to -1, the value used when no time has been
				// chosen.
				GeneralRentActivity.this.pickupTime = -1L;				
			}
		});
		
		this.displayRidingTime();
	}

	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without the extra gives a pickup time of 0.
        if ((requestCode == SETUP_RIDING_TIME_REQ) && (resultCode == RESULT_OK)) {
            this.pickupTime = data.getLongExtra("pickupTime", 0L);
            this.displayRidingTime();
        }
        // Every result, including the riding-time one, is still passed to the parent.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void search() {
		// The order is fixed: both points must be valid and distinct before the airport checks
		// run. The && short-circuits, so when the start is near an airport only its dialog appears
		// and the end is not checked. When neither point is near one, the search goes straight on;
		// otherwise continueSearch waits for the dialog.
		if (validateStartPoint() && validateEndPoint() ) {
			if (isSamePoint()) {
				longToast(R.string.main_start_end_same_point);
			}else{
			    if (!checkAirPortRange(startPoiItem.getLongX(),
                        startPoiItem.getLatY(), true)&&
                        !checkAirPortRange(endPoiItem.getLongX(),
                                endPoiItem.getLatY(), false)) {
                    continueSearch();
                }		
			}	      
		}
	}	
	
	/**
	 * Scans ranges in order and stops at the first range of type 3, 4 or 5 that contains the
	 * point; isInRange takes latitude before longitude. On a match it shows a non-cancelable
	 * dialog and returns true, so the caller does not continue the search on its own.
	 */
	private boolean checkAirPortRange(Double longX,
			Double latY, boolean isStartPoint) {
		String description = "";
		boolean isAirportNearby = false;
		for (Map<String, Object> range : ranges) {
			// A range whose "type" entry is missing or not an Integer throws here.
			int rangeType = ((Integer) range.get("type")).intValue();
			if(rangeType == 3||rangeType == 4||rangeType == 5){
				if (MapModelActivity.isInRange(latY, longX, range)) {
					isAirportNearby = true;
					description = (String) range.get("description");
					break;
				}
			}
		}
		if (isAirportNearby) {
			 // The message names whether the start or the end address is affected and adds the
			 // matched range's description.
			 String content = getString(R.string.main_aiport_nearby,
	                    isStartPoint?getString(R.string.main_start_address):
	                    getString(R.string.main_end_address), description);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.main_alert_title)
					.setMessage(content)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									// Yes abandons the search and goes home.
									goHome();
									
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// No carries on as if no airport were nearby. After a
									// start-point dialog, the end point is never range-checked.
									continueSearch();
								}
							}).setCancelable(false);
			alertDialog.show();
		}

        return isAirportNearby;
	}

    /**
     * Ends early when the pickup time is invalid. The preference code is refreshed before it is
     * validated, so validation sees the current entry. Only then does the parent search run.
     */
    private void continueSearch() {
        if (!validatePickupTime()) {
            return;
        }
        updatePreferCode();
        if (validatePreferCode()) {
            super.search();
        }
    }
	
}
