/*
 * Tracks a booked car on a map for the passenger's current order. Each time the screen starts it
 * clears its markers and state and asks the server for the order, then draws the drop-off marker,
 * and either the pickup marker or the carry-mode screen depending on the order status. Car
 * positions come first from that reply and later from broadcasts sent under PassengerTcpService's
 * class name. Each position redraws the car marker and starts a route search in the background,
 * whose arrival estimate is posted back to the main thread through a Handler. The estimate counts
 * toward the pickup point until carry mode switches the target to the drop-off point.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.communication.PhoneUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.map.MapController;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.route.Route;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.MMapActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.util.SydeDexUtil;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckRouteWithSydeDexActivity extends MMapActivity {

	/**
	 * Log tag, also used by the broadcast receiver below.
	 */
	public static String Tag = "CheckRouteActivity";

	private ProgressDialog progressDialog;
	private TextView arriveTimeTextView;
	private TextView addressTextView;
	private MapView mapView;
	private ImageButton startAddressButton;
	private MyPoiOverlayWithSydeDex carPoiOverlay;
	private Drawable carMarker;
	private MapController mapController;
	private PhoneUtil phoneUtil;
	private String driverPhone;
	private Button unsubscribeButton;
	private MyPoiOverlayWithSydeDex startPoiOverlay;
	private MyPoiOverlayWithSydeDex endPoiOverlay;
	private GeoPoint startGeoPoint;
	private GeoPoint endGeoPoint;
	/**
	 * Destination of every route search: set to the pickup point by setupStartPoint and to the
	 * drop-off point by changeCarryMode; while null, searchRoute does nothing.
	 */
	private GeoPoint targetGeoPoint;
	private String carName;
	private String carNumber;
	private String unloadAddress;
	/**
	 * Set once carry mode starts; while false the displayed estimate is doubled.
	 */
	private boolean loadCustomer;
	private ImageButton endAddressButton;
	private Handler handler;
	/**
	 * Smallest arrival estimate seen so far for the current target, or -1 for none yet. It is
	 * written from the main thread through the Handler and reset whenever the target changes, so
	 * the first estimate for a new target always wins.
	 */
	private volatile Integer arriveTime=-1;
	private boolean arrived;
	private TcpReceiver tcpReceiver;
	private String orderNo;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map mode is set before super.onCreate, so the base map activity can see it when it
		// sets up.
		setMapMode(MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.check_route_sydedex);
		handler = new Handler();		
		arriveTimeTextView = (TextView) findViewById(R.id.arrive_time);
		addressTextView = (TextView) findViewById(R.id.address);
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// The controller is kept in a field because the button handlers, the touch listener and
		// the overlay code all move the map through it.
		mapController.setZoom(13);
		setTraffic();		
		setupCallButton();
		setupCarButton();
		touchStopAnimation();
		setupStartAddressButton();
		unsubscribeButton = (Button) findViewById(R.id.unsubscribe);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		if (startPoiOverlay != null) {
			startPoiOverlay.removeFromMap();
		}
		if (endPoiOverlay != null) {
			endPoiOverlay.removeFromMap();
		}
		if (carPoiOverlay != null) {
			carPoiOverlay.removeFromMap();
		}
		startGeoPoint = null;
		endGeoPoint = null;
		targetGeoPoint = null;	
		arriveTimeTextView.setText("");
		addressTextView.setText("");
		driverPhone = "";
		carName = "";
		carNumber = "";
		orderNo = "";
		unloadAddress = "";
		arriveTime=-1;
		// Runs on every start, not only the first, so returning to the screen rebuilds everything
		// from a fresh server reply.
		viewOrderDetail();
	}
	
	/**
	 * Needs both a car point and a target. calculateRoute runs on its own thread, and the result
	 * is handed to the main thread through handler because it touches the views.
	 */
	private void searchRoute(final GeoPoint carPoint) {
		if (carPoint == null || targetGeoPoint == null) {
			return;
		}		
		final Route.FromAndTo fromAndTo = new Route.FromAndTo(carPoint, targetGeoPoint);
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					final List<Route> routeResult = Route.calculateRoute(CheckRouteWithSydeDexActivity.this, fromAndTo,10);
					handler.post(new Runnable() { public void run() {
					if (routeResult == null || routeResult.isEmpty()) {
						return;
					}
					int arriveTime = SydeDexUtil.countConsumeTime(routeResult.get(0));
					// An estimate is kept only if it is lower than the stored one or none is
					// stored yet. For example, with 12 stored, a new 15 is ignored and a new 10
					// replaces it.
					if (arriveTime < CheckRouteWithSydeDexActivity.this.arriveTime || -1 == CheckRouteWithSydeDexActivity.this.arriveTime) {
						CheckRouteWithSydeDexActivity.this.arriveTime = arriveTime;
						int arrivalTimePlaces = CheckRouteWithSydeDexActivity.this.arriveTime.toString().length();
						if (arrived) {
							arriveTimeTextView.setText(R.string.car_arrive);
						} else {
							// no passenger on board yet: the estimate is doubled
							if (!loadCustomer) {
								// Only the local copy is doubled, so the stored value stays
								// undoubled for later comparisons: a stored 10 is displayed as 20.
								arriveTime *= 2;
							}
							arrivalTimePlaces = String.valueOf(arriveTime).length();
							String arrivalTimeString = getString(R.string.estimate_arrive_time, arriveTime);
							SpannableString styledArrivalTime = new SpannableString(arrivalTimeString);
							// The highlight assumes the formatted string ends with exactly two
							// characters after the number. For a 12-character string showing 20,
							// the span runs from 8 to 10 and covers just the digits.
							styledArrivalTime.setSpan(new ForegroundColorSpan(Color.YELLOW), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							styledArrivalTime.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							arriveTimeTextView.setText(styledArrivalTime);
						}
					}
					}});
				} catch (SydeDexException e) {
					// A failed search changes neither the screen nor the stored estimate; the next
					// car position simply tries again.
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void setupCallButton() {
		phoneUtil = new PhoneUtil(this);
		Button callServiceButton = (Button) findViewById(R.id.call_service);
		callServiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(CheckRouteWithSydeDexActivity.this)
						.setIcon(R.drawable.call_contact)
						.setTitle(R.string.customer_service)
						.setMessage(getString(R.string.call_service_message))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								phoneUtil.call(getString(R.string.service_phone));
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
		Button callDriverButton = (Button) findViewById(R.id.call_driver);
		callDriverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(CheckRouteWithSydeDexActivity.this)
						.setIcon(R.drawable.call_contact)
						.setTitle(R.string.driver)
						.setMessage(String.format(getString(R.string.call_driver_message), driverPhone))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The driver's number is read when the button is pressed, so it is
								// the value from the latest order reply, and empty right after
								// onStart.
								phoneUtil.call(driverPhone);
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}

	private void viewOrderDetail() {
		// The dialog can be cancelled. Cancelling does not stop the request; it offers a retry
		// that starts another load.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				new AlertDialog.Builder(CheckRouteWithSydeDexActivity.this)
				.setIcon(R.drawable.alert)
				.setTitle(R.string.loading)
				.setMessage(R.string.confirm_retry) // 确定重试?
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						viewOrderDetail();
					}
				}).setNegativeButton(R.string.cancel, null).setCancelable(false).show();
			}
		});
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				// The one-argument viewOrderDetail here is the client's request method, not this
				// activity's no-argument loader.
				return viewOrderDetail(null);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				// A null result, or any status code other than the one checked, goes to the retry
				// dialog.
				if (result != null && "0000".equals((String) result.get("statusCode"))) {//ok
					orderNo = (String) result.get("orderNo");
					if (orderNo == null) {
						// A successful reply with no order number leaves this screen for
						// DistributorActivity and finishes it.
						startActivity(new Intent(CheckRouteWithSydeDexActivity.this, DistributorActivity.class));
						finish();
					} else {						
						// The whole reply is kept as the unsubscribe button's tag so that button's
						// handling can read the order from it.
						unsubscribeButton.setTag(result);
						driverPhone = (String) result.get("driverMobileNo");
						carName =  (String) result.get("carModel");
						carNumber =  (String) result.get("licenseNo");
						unloadAddress = (String)result.get("unloadAddress");
						Integer orderStatus = (Integer) result.get("orderStatus");						
						// The drop-off marker is always drawn before the status branch, because
						// the drop-off button added in carry mode reads endPoiOverlay.
						setupEndPoint(result);
						// Status 3 shows the pickup point, makes it the route target and enables
						// unsubscribing. Status 4 switches to carry mode. For any other status
						// neither branch runs and no target is set.
						if (3 == orderStatus) {
							if (endAddressButton != null) {
								endAddressButton.setVisibility(View.GONE);
							}
							startAddressButton.setVisibility(View.VISIBLE);
							unsubscribeButton.setEnabled(true);
							setupStartPoint(result);
						} else if (4 == orderStatus) {
							changeCarryMode();
						}
						if (result.get("carX") != null && result.get("carY") != null) {
							// The reply's first car position is only drawn once the target has
							// been chosen above, so its route search has somewhere to go.
							setCarPoint((Double)result.get("carX"), (Double)result.get("carY"));
						}
						// The null check keeps the receiver from being registered again each time
						// onStart reloads the order; onDestroy unregisters it.
						if (tcpReceiver == null) {
							registerReceiver(tcpReceiver = new TcpReceiver(), new IntentFilter(PassengerTcpService.class.getName()));
						}
						CheckRouteWithSydeDexActivity.this.progressDialog.dismiss();
					}
				} else {
					// Retrying and cancelling both dismiss the old progress dialog before
					// reloading, because each load opens a new one. Exiting goes through
					// exit(true), whose "no" answer also reloads.
					new AlertDialog.Builder(CheckRouteWithSydeDexActivity.this)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.server_busy)
					.setMessage(R.string.confirm_retry)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							CheckRouteWithSydeDexActivity.this.progressDialog.dismiss();
							CheckRouteWithSydeDexActivity.this.viewOrderDetail();
						}
					}).setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							CheckRouteWithSydeDexActivity.this.exit(true);
						}
					}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CheckRouteWithSydeDexActivity.this.progressDialog.dismiss();
							CheckRouteWithSydeDexActivity.this.viewOrderDetail();
						}
					}).show();

				}
			}
		}.execute();
	}

	private void changeCarryMode() {
		// The flags are reset here so doubling stops, and the arrival text will show estimates
		// again after an earlier arrival.
		loadCustomer = true;
		arrived = false;
		arriveTime=-1;
		// Clearing arriveTime together with the target change lets the first estimate for the
		// drop-off route be shown, even if it is longer than the last pickup estimate.
		targetGeoPoint = endGeoPoint;		
		if (startPoiOverlay != null) {
			startPoiOverlay.removeFromMap();
		}
		if (carPoiOverlay != null) {
			// If the car is already known, the map centers on it. Otherwise the map stays put
			// until a position arrives.
			mapController.animateTo(carPoiOverlay.getItem(0).getPoint());
			carPoiOverlay.showPopupWindow(0);
		}		
		startAddressButton.setVisibility(View.GONE);
		unsubscribeButton.setEnabled(false);
		unsubscribeButton.setText("欢迎乘坐");
		setupEndAddressButton();
		arriveTimeTextView.setText("");
		addressTextView.setText("正在前往 " + unloadAddress);
	}

	private void setupEndPoint(Map<String, ?> result) {
		Drawable endMarker = getResources().getDrawable(R.drawable.end_point);
		endMarker.setBounds(0, 0, endMarker.getIntrinsicWidth(), endMarker.getIntrinsicHeight());
		// Coordinates are scaled by 1E6 and truncated to int, with the Y value passed first. For
		// example, a value of 39.9 becomes 39900000.
		endGeoPoint = new GeoPoint((int) ((Double) result.get("unloadY") * 1E6), (int) ((Double) result.get("unloadX") * 1E6));
		List<PoiItem> endPoiItemList = new ArrayList<PoiItem>();
		PoiItem endItem = new PoiItem("end", endGeoPoint, getString(R.string.from_to), "");
		endItem.setTypeDes((String)result.get("unloadAddress"));		
		endPoiItemList.add(endItem);
		endPoiOverlay = new MyPoiOverlayWithSydeDex(this, endMarker,endPoiItemList);
		endPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		endPoiOverlay.addToMap(mapView);
	}

	private void setupEndAddressButton() {
		// The click handler assumes endPoiOverlay exists, which holds because viewOrderDetail
		// draws it before any call that reaches this method.
		endAddressButton = (ImageButton) findViewById(R.id.get_off_car_location);
		endAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapController.animateTo(endPoiOverlay.getItem(0).getPoint());
				endPoiOverlay.showPopupWindow(0);
			}
		});
		endAddressButton.setVisibility(View.VISIBLE);
	}

	private void setupStartAddressButton() {
		startAddressButton = (ImageButton) findViewById(R.id.my_location);
		startAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapController.animateTo(startPoiOverlay.getItem(0).getPoint());
				startPoiOverlay.showPopupWindow(0);
			}
		});
	}

	private void touchStopAnimation() {
		this.mapView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Any touch stops a running animateTo. Returning false lets the map still handle
				// the gesture.
				mapController.stopAnimation(false);
				return false;
			}
		});
	}

	private void setupCarButton() {
		carMarker = getResources().getDrawable(R.drawable.car_marker);
		// The bounds are set once here, and every car overlay made by setCarPoint reuses this same
		// drawable.
		carMarker.setBounds(0, 0, carMarker.getIntrinsicWidth(), carMarker.getIntrinsicHeight());
		ImageButton carButton = (ImageButton) findViewById(R.id.car_location);
		carButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (carPoiOverlay != null) {
					mapController.animateTo(carPoiOverlay.getItem(0).getPoint());
					carPoiOverlay.showPopupWindow(0);
				} else {
					Toast.makeText(CheckRouteWithSydeDexActivity.this, "暂时没有获取到车辆位置", Toast.LENGTH_SHORT).show();
				}		
			}
		});
	}

	@Override
	protected void onDestroy() {		
		// The receiver is registered only after a successful order reply, so the null check covers
		// screens closed before that.
		if (tcpReceiver != null) {
			unregisterReceiver(tcpReceiver);
		}		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		carMarker = null;
		carPoiOverlay = null;
		startPoiOverlay = null;
		endPoiOverlay = null;
		mapController = null;
		mapView = null;
		super.onDestroy();
	}

	private void setupStartPoint(Map<String, ?> result) {
		// The pickup point becomes the new target, so the old estimate is cleared and the next
		// estimate is accepted whatever its size.
		arriveTime = -1;
		// Removing the old marker first keeps repeated loads from stacking pickup markers.
		if (startPoiOverlay != null) {
			startPoiOverlay.removeFromMap();
		}
		String pickupAddress = (String)result.get("pickupAddress");
		addressTextView.setText(pickupAddress);
		startGeoPoint = new GeoPoint((int) ((Double) result.get("pickupY") * 1E6), (int) ((Double) result.get("pickupX") * 1E6));
		targetGeoPoint = startGeoPoint;
		Drawable startMarker = getResources().getDrawable(R.drawable.ic_pickup_marker);
		startMarker.setBounds(0, 0, startMarker.getIntrinsicWidth(), startMarker.getIntrinsicHeight());
		List<PoiItem> poiItemList = new ArrayList<PoiItem>();
		PoiItem startItem = new PoiItem("start", startGeoPoint, getString(R.string.start_place), "");
		startItem.setTypeDes(pickupAddress);
		poiItemList.add(startItem);
		startPoiOverlay = new MyPoiOverlayWithSydeDex(this, startMarker, poiItemList);
		startPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		startPoiOverlay.addToMap(mapView);
		startPoiOverlay.showPopupWindow(0);
		mapController.animateTo(startGeoPoint);
	}

	private void setCarPoint(double x, double y) {
		GeoPoint carPoint;
		try {
			// Unlike the int constructor used for the pickup and drop-off points, this one takes
			// raw doubles plus a context and key. If it throws, the whole update is dropped, so
			// neither the route nor the marker changes.
			carPoint = new GeoPoint(y, x, this, getString(R.string.sydedex_key));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The route search starts before the marker is redrawn; it copies the point and runs on
		// its own thread, so the redraw does not wait for it.
		searchRoute(carPoint);
		// The mapView check covers broadcasts that arrive after onDestroy has cleared the map
		// reference.
		if (carPoiOverlay != null && mapView != null) {
			carPoiOverlay.removeFromMap();
		}
		List<PoiItem> poiItemList = new ArrayList<PoiItem>();
		PoiItem carItem = new PoiItem("car", carPoint, carName, "");
		carItem.setTypeDes(carNumber);
		poiItemList.add(carItem);
		// A new single-item overlay is built for each position rather than moving the old one, so
		// each update reads the current carName and carNumber.
		carPoiOverlay = new MyPoiOverlayWithSydeDex(this, carMarker,poiItemList);
		carPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		carPoiOverlay.addToMap(mapView);
		carPoiOverlay.showPopupWindow(0);
	}

	private void setTraffic() {
		ToggleButton button = new ToggleButton(this);
		button.setText(getString(R.string.traffic));
		button.setTextOff(getString(R.string.traffic));
		button.setTextOn(getString(R.string.traffic));
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Traffic needs the non-vector map, so the two settings are always switched
				// together in opposite directions.
				if (isChecked) {
					mapView.setVectorMap(false);
					mapView.setTraffic(true);
				} else {
					mapView.setTraffic(false);
					mapView.setVectorMap(true);
				}
			}
		});
		mapView.addView(button);
	}

	private class TcpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(Tag, "BroadcastReceiver Action:" + intent.getAction());
			if(intent.getAction().equals(PassengerTcpService.class.getName())) {				
				// The car is moved before the mode flags are handled, so carry mode can center the
				// map on the new position.
				setupCarPoiItem(intent.getDoubleExtra("carX", 0), intent.getDoubleExtra("carY", 0));
				if (intent.getBooleanExtra("loadCustomer", false)) {
					// changeCarryMode clears arrived, so when both flags come in one broadcast the
					// arrived check below still runs afterwards and wins.
					changeCarryMode();
				}
				if (intent.getBooleanExtra("arrived", false)) {
					arrived = true;
					arriveTimeTextView.setText(R.string.car_arrive);
				}
			}
		}
		
		private void setupCarPoiItem(double x, double y) {
			// A missing extra reads as 0, so a coordinate of exactly 0 on either axis is treated
			// as no position and ignored.
			if (x != 0 && y != 0) {				
				setCarPoint(x, y);
			}
		}		
	}

	@Override
	public void exit(Boolean isDisconnect) {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_menu_more)
		.setTitle(R.string.exit_app)
		.setMessage(R.string.confirm_exit)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (menuPopupWindow.isShowing()) {
					menuPopupWindow.dismiss();
				}
				// The logout request is sent without waiting for it. The app exits right after,
				// and nothing handles the reply.
				new EndpointClient(CheckRouteWithSydeDexActivity.this) {
					@Override
					protected Map<String, Object> doInBackground(Void... params) {
						return logout();
					}

					@Override
					protected void onEndpointClientPostExecute(Map<String, Object> result) {
					}
				}.execute();
				progressDialog.dismiss();
				((ExpandApplication) getApplication()).exitApp();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Declining reloads the order only when the caller passes true, as the
				// server-error dialog does; a null value counts as false.
				if (isDisconnect != null && true == isDisconnect) {
					viewOrderDetail();
				}
			}
		}).setCancelable(false).show();
	}


}
