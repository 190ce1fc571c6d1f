/*
 * Drives the instant-rental map screen through three states held in rentCarStatus: choosing a
 * start, choosing an end, and a planned route. Taps on the search field or the main button open
 * SearchAddressWithSydeDexActivity. onActivityResult stores the picked place and draws its marker,
 * then either moves on to the end-point state or plans the route on a worker thread. planRoute's
 * result fills the digit display and mileage, and showStatus redraws the hint, button label and
 * route panel after every state change. The first location fix and the my-location button centre
 * the map and load nearby cars, while service hours load once at start and are passed on to
 * SetRentTimeActivity.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.map.MapController;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.route.Route;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.MMapActivity;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.database.dao.AddressDao;
import com.obtano.customer.trans.domain.RentCarStatus;
import com.obtano.customer.trans.util.SydeDexUtil;
import com.obtano.customer.trans.view.MLocationOverlay;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 即时用车首页: my position and the cars around it, start and end picked through
 * SearchAddressWithSydeDexActivity, the planned route's mileage and time, then SetRentTimeActivity.
 */
public class RentCarWithSydeDexActivity extends MMapActivity {

	/**
	 * Request code matched in onActivityResult; results with any other code are ignored.
	 */
	private static final int SEARCH_ADDRESS_REQ = 1;
	/**
	 * Digit images indexed by value, so NUMS[7] is the picture of 7; setDigit must only receive 0
	 * to 9.
	 */
	private static final int[] NUMS = { R.drawable.num_0, R.drawable.num_1, R.drawable.num_2,
			R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7,
			R.drawable.num_8, R.drawable.num_9 };

	private MapView mapView;
	private MapController mapController;
	private MLocationOverlay myLocationOverlay;
	private MyPoiOverlayWithSydeDex carsOverlay;
	private MyPoiOverlayWithSydeDex startPoiOverlay;
	private MyPoiOverlayWithSydeDex endPoiOverlay;
	private TextView cityTextView;
	private TextView searchTextView;
	private Button setupRidePlaceButton;
	private View routeCountView;
	private ProgressDialog progressDialog;
	private AddressDao addressDao;

	/**
	 * Starts at the start-point step; onActivityResult and planRoute move it forward or back, and
	 * showStatus must run after each change to keep the UI in step.
	 */
	private RentCarStatus rentCarStatus = RentCarStatus.set_start_point_process;
	private String city;
	/**
	 * Kept from the search result so planRoute can build its from/to pair and setRentTime can pass
	 * the places on; the start is always set before the end can be.
	 */
	private SerializablePoiItem startPoiItem;
	private SerializablePoiItem endPoiItem;
	/**
	 * Whole kilometres of the last successful route; a failed replan leaves the previous value in
	 * place.
	 */
	private int mileage;
	/**
	 * Null until getServiceTime succeeds, so SetRentTimeActivity receives null if the user gets
	 * there first or the request failed.
	 */
	private String serviceTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setMapMode(MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rent_main_sydedex);
		addressDao = new AddressDao(this);
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// A fixed zoom and centre show something until the first location fix moves the map.
		mapController.setZoom(13);
		mapController.setCenter(new GeoPoint(31241690, 121494910));
		myLocationOverlay = new MLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
		// The first-fix callback is moved onto the UI thread because showMyLocation animates the
		// map and adds overlays and popups.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						showMyLocation();
					}
				});
			}
		});
		routeCountView = findViewById(R.id.rootLayout);
		city = getIntent().getStringExtra("city");
		// Without a city extra the first configured city is used, the same default MainTab gives
		// its tabs.
		if (city == null) {
			city = getResources().getStringArray(R.array.city_name)[0];
		}
		cityTextView = (TextView) findViewById(R.id.city);
		cityTextView.setText(city);
		cityTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choseCity();
			}
		});
		searchTextView = (TextView) findViewById(R.id.search_text);
		View.OnClickListener searchListener = new View.OnClickListener() {
			public void onClick(View v) {
				searchAddress();
			}
		};
		searchTextView.setOnClickListener(searchListener);
		findViewById(R.id.search).setOnClickListener(searchListener);
		setupRidePlaceButton = (Button) findViewById(R.id.setup_ride_place);
		setupRidePlaceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button searches for a place until a route exists, then moves on to
				// choosing the rental time.
				if (RentCarStatus.plan_route_process == rentCarStatus) {
					setRentTime();
				} else {
					searchAddress();
				}
			}
		});
		findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a fix there is nothing to centre on, so a toast explains instead.
				if (SydeDexUtil.isLocationExist(myLocationOverlay.getMyLocation())) {
					showMyLocation();
				} else {
					Toast.makeText(RentCarWithSydeDexActivity.this, R.string.no_my_location,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (menuPopupWindow.isShowing()) {
					menuPopupWindow.dismiss();
				} else {
					menuPopupWindow.showAsDropDown(v);
				}
			}
		});
		((ToggleButton) findViewById(R.id.traffic))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Traffic and the vector map are exclusive: checking the toggle turns
						// traffic on and the vector map off, and unchecking reverses both.
						mapView.setVectorMap(!isChecked);
						mapView.setTraffic(isChecked);
					}
				});
		// The initial state is painted here because showStatus otherwise only runs after a pick or
		// a planned route.
		showStatus();
		getServiceTime();
	}

	private void showMyLocation() {
		GeoPoint myPoint = myLocationOverlay.getMyLocation();
		// A missing or invalid fix leaves the map and the car overlay untouched.
		if (!SydeDexUtil.isLocationExist(myPoint)) {
			return;
		}
		mapController.animateTo(myPoint);
		myLocationOverlay.showPop();
		getAroundCars(myPoint);
	}

	private void getAroundCars(final GeoPoint point) {
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				// The endpoint takes decimal degrees, so the E6 integers are divided by one
				// million; 116500000 is sent as 116.5.
				params.put("longX", String.valueOf(point.getLongitudeE6() / 1e6));
				params.put("latY", String.valueOf(point.getLatitudeE6() / 1e6));
				return getAroundCars(params);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				// A failed request, a status code other than 0000, or a closing screen keeps the
				// cars already shown.
				if (result == null || !"0000".equals(result.get("statusCode")) || isFinishing()) {
					return;
				}
				// The previous cars are removed before the new list is drawn, so repeated
				// refreshes never stack overlays.
				if (carsOverlay != null) {
					carsOverlay.removeFromMap();
					carsOverlay = null;
				}
				List<PoiItem> cars = new ArrayList<PoiItem>();
				// Each car's decimal latY and longX are scaled back to E6 integers, truncated by
				// the int cast, and its licenseNo becomes the marker title.
				for (Map<String, Object> car : (List<Map<String, Object>>) result.get("result")) {
					cars.add(new PoiItem("car", new GeoPoint((int) ((Double) car.get("latY") * 1E6),
							(int) ((Double) car.get("longX") * 1E6)), (String) car.get("licenseNo"), ""));
				}
				// An empty reply leaves no car overlay, and carsOverlay stays null until a later
				// refresh finds cars.
				if (!cars.isEmpty()) {
					carsOverlay = new MyPoiOverlayWithSydeDex(RentCarWithSydeDexActivity.this,
							marker(R.drawable.car_marker), cars);
					carsOverlay.setPopupLayout(R.layout.overlay_popup_simple);
					carsOverlay.addToMap(mapView);
				}
			}
		}.execute();
	}

	/**
	 * Service hours for SetRentTimeActivity; left null when the request fails.
	 */
	private void getServiceTime() {
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return getEnabledRange();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				if (result != null && Boolean.TRUE.equals(result.get("success"))) {
					serviceTime = (String) ((Map<String, Object>) result.get("message")).get("time");
				}
			}
		}.execute();
	}

	private void choseCity() {
		final String[] cities = getResources().getStringArray(R.array.city_name);
		new AlertDialog.Builder(this).setTitle(R.string.chose_city)
				.setItems(cities, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Changing the city only alters the city passed to later searches; places
						// already chosen and the route stay as they are.
						city = cities[which];
						cityTextView.setText(city);
					}
				}).show();
	}

	/**
	 * Picks the start, or the end once the start is set; a planned route picks the end again.
	 */
	private void searchAddress() {
		Intent intent = new Intent(this, SearchAddressWithSydeDexActivity.class);
		intent.putExtra("rentCarStatus", RentCarStatus.set_start_point_process == rentCarStatus
				? RentCarStatus.set_start_point_process : RentCarStatus.set_end_point_process);
		intent.putExtra("city", city);
		startActivityForResult(intent, SEARCH_ADDRESS_REQ);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search leaves the state and the markers unchanged.
		if (requestCode != SEARCH_ADDRESS_REQ || resultCode != RESULT_OK) {
			return;
		}
		SerializablePoiItem poiItem = (SerializablePoiItem) data
				.getSerializableExtra(SerializablePoiItem.class.getSimpleName());
		// Every accepted place, start or end, is saved to the history addresses before it is used.
		addressDao.insertHistoryAddress(poiItem.getCity(), poiItem.getTitle(),
				poiItem.getLatitudeE6(), poiItem.getLongitudeE6());
		GeoPoint point = new GeoPoint(poiItem.getLatitudeE6(), poiItem.getLongitudeE6());
		// While choosing the start, the pick becomes the start; in the end-point or planned-route
		// state it replaces the end, which is how a planned route gets a new destination.
		if (RentCarStatus.set_start_point_process == rentCarStatus) {
			startPoiItem = poiItem;
			if (startPoiOverlay != null) {
				startPoiOverlay.removeFromMap();
			}
			startPoiOverlay = placeOverlay(point, R.string.start_place, poiItem.getTitle(),
					R.drawable.start_point);
			// The start is fixed now, so later searches ask for the end.
			rentCarStatus = RentCarStatus.set_end_point_process;
			showStatus();
		} else {
			endPoiItem = poiItem;
			if (endPoiOverlay != null) {
				endPoiOverlay.removeFromMap();
			}
			endPoiOverlay = placeOverlay(point, R.string.end_place, poiItem.getTitle(),
					R.drawable.end_point);
			// planRoute updates rentCarStatus and calls showStatus itself once the route comes
			// back.
			planRoute();
		}
	}

	private MyPoiOverlayWithSydeDex placeOverlay(GeoPoint point, int title, String address,
			int markerRes) {
		List<PoiItem> items = new ArrayList<PoiItem>();
		PoiItem item = new PoiItem("", point, getString(title), "");
		item.setTypeDes(address);
		items.add(item);
		MyPoiOverlayWithSydeDex overlay = new MyPoiOverlayWithSydeDex(this, marker(markerRes), items);
		overlay.setPopupLayout(R.layout.overlay_popup_simple);
		overlay.addToMap(mapView);
		// The popup of the single item opens at once, showing the start or end label and the place
		// title.
		overlay.showPopupWindow(0);
		mapController.animateTo(point);
		return overlay;
	}

	private Drawable marker(int res) {
		Drawable marker = getResources().getDrawable(res);
		// Markers are bounded to their own size here because a drawable without bounds has an
		// empty draw area.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		return marker;
	}

	private void planRoute() {
		// The progress dialog can't be cancelled, which keeps the user from starting another pick
		// while the route is computed.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.planning_route), true, false);
		final Route.FromAndTo fromAndTo = new Route.FromAndTo(
				new GeoPoint(startPoiItem.getLatitudeE6(), startPoiItem.getLongitudeE6()),
				new GeoPoint(endPoiItem.getLatitudeE6(), endPoiItem.getLongitudeE6()));
		new Thread(new Runnable() {
			public void run() {
				List<Route> routes = null;
				try {
					// calculateRoute runs on this worker thread; an exception only leaves routes
					// null, which is treated below like an empty answer.
					routes = Route.calculateRoute(RentCarWithSydeDexActivity.this, fromAndTo, 10);
				} catch (SydeDexException e) {
					e.printStackTrace();
				}
				// Only the first route returned is used for mileage and time.
				final Route route = routes == null || routes.isEmpty() ? null : routes.get(0);
				runOnUiThread(new Runnable() {
					public void run() {
						// If the screen is closing, onDestroy has already dismissed the dialog and
						// there is no UI left to update.
						if (isFinishing()) {
							return;
						}
						progressDialog.dismiss();
						if (route == null) {
							Toast.makeText(RentCarWithSydeDexActivity.this, R.string.network_error,
									Toast.LENGTH_SHORT).show();
							// A failed plan drops back to the end-point state, so the main button
							// searches for a destination again instead of opening the rental time.
							rentCarStatus = RentCarStatus.set_end_point_process;
						} else {
							// Step lengths are summed in metres before rounding: 12001 m gives 13
							// km, 12000 m gives 12 and 0 m gives 0.
							int metres = 0;
							for (int i = 0; i < route.getStepCount(); i++) {
								metres += route.getStep(i).getLength();
							}
							// whole kilometres, rounded up
							mileage = (metres + 999) / 1000;
							showRouteCount(mileage, SydeDexUtil.countConsumeTime(route));
							rentCarStatus = RentCarStatus.plan_route_process;
						}
						showStatus();
					}
				});
			}
		}).start();
	}

	/**
	 * km as three digits (capped at 999) and the time as hh:mm (hours capped at 99).
	 */
	private void showRouteCount(int km, int minutes) {
		// Both caps keep every digit within NUMS: 1234 km shows as 999.
		km = Math.min(km, 999);
		// Worked example: 135 minutes gives hours 2, shown as 0 and 2, and minutes 15, shown as 1
		// and 5.
		int hours = Math.min(minutes / 60, 99);
		setDigit(R.id.km_one, km / 100);
		setDigit(R.id.km_two, km / 10 % 10);
		setDigit(R.id.km_three, km % 10);
		setDigit(R.id.hours_one, hours / 10);
		setDigit(R.id.hours_two, hours % 10);
		setDigit(R.id.minutes_one, minutes % 60 / 10);
		// minutes % 10 already equals the last digit of minutes % 60, because 60 is a multiple of
		// 10.
		setDigit(R.id.minutes_two, minutes % 10);
	}

	private void setDigit(int id, int digit) {
		((ImageView) findViewById(id)).setImageResource(NUMS[digit]);
	}

	/**
	 * Maps each state to the search hint, the main button label and whether the route panel shows;
	 * the end-point and planned-route states share the end hint.
	 */
	private void showStatus() {
		if (RentCarStatus.set_start_point_process == rentCarStatus) {
			searchTextView.setHint(R.string.search_from_start);
			setupRidePlaceButton.setText(R.string.setup_start_place);
			routeCountView.setVisibility(View.GONE);
		} else if (RentCarStatus.set_end_point_process == rentCarStatus) {
			searchTextView.setHint(R.string.search_from_end);
			setupRidePlaceButton.setText(R.string.setup_end_place);
			routeCountView.setVisibility(View.GONE);
		} else {
			searchTextView.setHint(R.string.search_from_end);
			setupRidePlaceButton.setText(R.string.want_rent_car);
			routeCountView.setVisibility(View.VISIBLE);
		}
	}

	private void setRentTime() {
		Intent intent = new Intent(this, SetRentTimeActivity.class);
		// Both places are set here, because this is only reached in the planned-route state, which
		// planRoute sets only after both were picked.
		intent.putExtra("startPoiItem", startPoiItem);
		intent.putExtra("endPoiItem", endPoiItem);
		intent.putExtra("serviceTime", serviceTime);
		intent.putExtra("mileage", mileage);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Location updates stop and the database closes with the screen; the dialog is dismissed
		// in case a route is still being planned.
		myLocationOverlay.disableMyLocation();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		addressDao.close();
		super.onDestroy();
	}
}
