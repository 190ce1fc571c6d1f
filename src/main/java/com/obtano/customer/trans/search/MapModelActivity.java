/*
 * Lets the user pick either a pickup point or a drop-off point on a map and hands it back to the
 * calling screen as a result. On the first onResume the launching intent supplies the mode, any
 * preset points and optional service-area rectangles. Long presses, the my-location button and the
 * first location fix all go through setupRideCarPoiOverlay. That method rejects points outside the
 * matching rectangles, draws a single marker and copies its coordinates into startPoiItem or
 * endPoiItem. Reverse geocoding runs on a worker thread in getAddress, which fills the item's
 * title and city and posts to MHandler so the marker popup is refreshed on the main thread.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.listener.OnGestureListenerAdapter;
import ac.mm.android.map.SerializablePoiItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.geocoder.Geocoder;
import com.sydedex.mapapi.map.MapController;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.PoiOverlay;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.MapNavigationActivity;
import com.obtano.customer.trans.domain.RentCarStatus;
import com.obtano.customer.trans.util.SydeDexUtil;
import com.obtano.customer.trans.view.MLocationOverlay;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;
import com.obtano.customer.trans.view.RectBoxOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapModelActivity extends MapNavigationActivity {
	public static String Tag = "MapModelActivity";

	/**
	 * Created in onCreate, so it handles messages on the main thread; this lets worker threads
	 * such as the geocoding thread touch views through it.
	 */
	private class MHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the screen has begun to close are dropped, so no popup or
			// toast is shown on a finishing screen.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MY_FIX:
				// Centres the map on the current fix and shows the user's own popup, closing both
				// marker popups so only one bubble is visible.
				GeoPoint geoPoint = myLocationOverlay.getMyLocation();
				setPoint(geoPoint);
				myLocationOverlay.showPop();
				if (startPoiOverlay != null) {
					startPoiOverlay.closePopupWindow();
				}
				if (endPoiOverlay != null) {
					endPoiOverlay.closePopupWindow();
				}
				break;
			case ADDRESS:
				// Only the status half of the pair is read here. It picks which marker's popup to
				// reopen so the description set by getAddress is redrawn.
				Pair<RentCarStatus, String> addressPair = (Pair<RentCarStatus, String>) msg.obj;
				if (RentCarStatus.set_start_point_process == addressPair.first) {
					if (startPoiOverlay != null) {
						startPoiOverlay.showPopupWindow(0);
					}
				} else if (RentCarStatus.set_end_point_process == addressPair.first) {
					if (endPoiOverlay != null) {
						endPoiOverlay.showPopupWindow(0);
					}
				}
				break;
			case IO_EXCEPTION:
				Toast.makeText(getApplicationContext(),
						getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				// Besides the toast, the application's network helper is told about the failure.
				ExpandApplication application = (ExpandApplication) getApplication();
				application.getNetworkUtil().handleConnectException();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Message codes for MHandler; ADDRESS and IO_EXCEPTION are sent by getAddress.
	 */
	private static final int MY_FIX = 1001;
	private static final int ADDRESS = 1002;
	private static final int IO_EXCEPTION = 1003;

	private MapView mapView;
	private GeoPoint shangHaiPoint;
	private GeoPoint chengDuPoint;
	private MapController mapController;
	private Geocoder geoCoder;
	private Handler handler;
	private MLocationOverlay myLocationOverlay;
	private ProgressDialog progressDialog;
	private AlertDialog setGpsDialog;

	private GestureDetector gestureDetector;
	/**
	 * Each overlay holds at most one marker and is replaced, not added to, whenever a new point is
	 * chosen.
	 */
	private PoiOverlay startPoiOverlay;
	private PoiOverlay endPoiOverlay;
	/**
	 * Rectangles read from the "ranges" extra, each a map with type, leftBottomX/Y, rightTopX/Y
	 * (degrees, X is longitude) and description; null or empty means any point is accepted.
	 */
	private List<Map<String, Object>> rangeList;

	/**
	 * These are the values handed back to the caller: coordinates are written in
	 * setupRideCarPoiOverlay, title and city in getAddress.
	 */
	private SerializablePoiItem startPoiItem;
	private SerializablePoiItem endPoiItem;
	private Drawable startMarker;
	private Drawable endMarker;

	/**
	 * Null until the first onResume, which is what onResume uses to tell a first start from a
	 * return.
	 */
	private volatile RentCarStatus rentCarStatus;

	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setPoint below needs mapController, so the controller must be fetched before the first
		// centring.
		setMapMode(MAP_MODE_VECTOR);
		setContentView(R.layout.main_map_model);

		initNavTopBar(R.id.header_title, R.id.header_left,
				R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);
		handler = new MHandler();
		locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
		geoCoder = new Geocoder(this);
		shangHaiPoint = new GeoPoint(31241690, 121494910);
		chengDuPoint = new GeoPoint(30658300, 104066000);
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.setZoom(12);
		setPoint(shangHaiPoint);
		myLocationOverlay = new MLocationOverlay(this, mapView);
		// The location overlay must exist before runOnFirstFix, setupButton and the long-press
		// handler, all of which read it.
		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
		startMarker = getResources().getDrawable(R.drawable.start_point);
		// Bounds are set once here so the marker drawables can be reused by every new PoiOverlay.
		startMarker.setBounds(0, 0, startMarker.getIntrinsicWidth(),
				startMarker.getIntrinsicHeight());
		endMarker = getResources().getDrawable(R.drawable.end_point);
		endMarker.setBounds(0, 0, endMarker.getIntrinsicWidth(),
				endMarker.getIntrinsicHeight());
		handleLongPressEvent();
		runOnFirstFix();
		checkGPS();
		setupButton();
	}

	@Override
	protected void onResume() {

		// Extras are read on the first resume only, so a point picked since and the ranges drawn
		// stay when the screen comes back. Without the flag the screen picks the start point. A
		// point passed in is drawn at once with its known address.
		if (rentCarStatus == null) {
			Intent intent = this.getIntent();
			startPoiItem = (SerializablePoiItem) intent
					.getSerializableExtra("startPoiItem");
			endPoiItem = (SerializablePoiItem) intent
					.getSerializableExtra("endPoiItem");
			rangeList = (List<Map<String, Object>>) getIntent()
					.getSerializableExtra("ranges");
			// Defaults to true, so an intent without this flag opens in pickup mode.
			isSetupStartPoint = intent.getBooleanExtra(
					"isSetupStartPoint", true);
			if (isSetupStartPoint) {
				rentCarStatus = RentCarStatus.set_start_point_process;
				if (startPoiItem != null) {
					setupRideCarPoiOverlay(new GeoPoint(
							startPoiItem.getLatitudeE6(), startPoiItem
									.getLongitudeE6()), startPoiItem.getAddress(),
							RentCarStatus.set_start_point_process);
				} else {
					startPoiItem = new SerializablePoiItem();
				}
				setNavTitle(R.string.main_map_setup_start_title);
			} else {
				rentCarStatus = RentCarStatus.set_end_point_process;
				if (endPoiItem != null) {
					setupRideCarPoiOverlay(new GeoPoint(endPoiItem.getLatitudeE6(),
							endPoiItem.getLongitudeE6()), endPoiItem.getAddress(),
							RentCarStatus.set_end_point_process);
				} else {
					endPoiItem = new SerializablePoiItem();
				}
				setNavTitle(R.string.main_map_setup_end_title);
			}

			// type 0: start place range, type 1: end place range; no ranges means no restriction
			if (rangeList != null)
				for (Map<String, Object> range : rangeList) {
					if (((Integer) range.get("type")).intValue() == 0) {
						drawServiceRange(range, Color.BLUE);
					} else if (1 == ((Integer) range
							.get("type")).intValue()) {
						drawServiceRange(range, Color.RED);
					}
				}
		}
		// Called on every resume, including later ones, since onPause turns location off.
		enableMyLocation();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Location updates stop while the screen is away; onResume starts them again.
		disableMyLocation();
		super.onPause();
	}

	private void drawServiceRange(Map<String, Object> range, int color) {
		// Degrees are scaled to the E6 integers GeoPoint takes and truncated by the cast, e.g.
		// 30.6583 becomes 30658300.
		RectBoxOverlay rectBoxOverlay = new RectBoxOverlay(new GeoPoint(
				(int) (((Double) range.get("leftBottomY")).doubleValue() * 1e6),
				(int) (((Double) range.get("leftBottomX")).doubleValue() * 1e6)),
				new GeoPoint(
						(int) (((Double) range.get("rightTopY")).doubleValue() * 1e6),
						(int) (((Double) range.get("rightTopX")).doubleValue() * 1e6)),
				color);
		mapView.getOverlays().add(rectBoxOverlay);
	}

	private void runOnFirstFix() {
		// When the first fix arrives the marker for the current mode is placed at the user's
		// position, provided a location is known.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				if(myLocationOverlay.getMyLocation() != null){
					setMyAddress();
				}
			}
		});
	}

	private void checkGPS(){
		// Only the GPS provider is checked here, so the prompt appears even when network location
		// is on.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			new AlertDialog.Builder(this).setIcon(R.drawable.alert)
			.setTitle("您还没有开启GPS")
			.setMessage("请开启GPS定位，爱订车将为您提供更好的服务")
			.setPositiveButton("前往开启", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					gotoSettingPage();
				}})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	}

	private void handleLongPressEvent() {
		gestureDetector = new GestureDetector(new OnGestureListenerAdapter() {
			public void onLongPress(MotionEvent motionevent) {
				// The press position is turned into map coordinates with the current projection,
				// and the empty address makes setupRideCarPoiOverlay start a reverse lookup.
				GeoPoint geoPoint = mapView.getProjection().fromPixels(
						(int) motionevent.getX(), (int) motionevent.getY());
				setupRideCarPoiOverlay(geoPoint, "", rentCarStatus);
			}
		});
		mapView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionevent) {
				// Any running map animation is halted first so the projection used for a long
				// press matches what is on screen.
				mapController.stopAnimation(false);
				gestureDetector.onTouchEvent(motionevent);
				// Returning false leaves the event to the map, so panning and zooming keep working
				// alongside long-press detection.
				return false;
			}
		});
	}

	/**
	 * The status parameter hides the field of the same name; callers pass the mode the point
	 * belongs to. A status other than pickup or drop-off draws nothing.
	 */
	private void setupRideCarPoiOverlay(GeoPoint geoPoint, String address,
			RentCarStatus rentCarStatus) {
		// A rejected point returns before anything changes, so the previous marker and item
		// coordinates stay as they were.
		if (!isServiceArea(geoPoint.getLatitudeE6() / 1e6,
				geoPoint.getLongitudeE6() / 1e6, rentCarStatus)) {
			return;
		}
		myLocationOverlay.dismissPop();
		PoiItem poiItem = null;
		List<PoiItem> poiItemList = null;
		if (RentCarStatus.set_start_point_process == rentCarStatus) {
			if (startPoiOverlay != null) {
				// The old pickup marker is removed first, so only one pickup marker is ever on the
				// map.
				startPoiOverlay.removeFromMap();
			}
			poiItemList = new ArrayList<PoiItem>();
			poiItem = new PoiItem("start", geoPoint,
					getString(R.string.pick_me_up), "");
			// The given address becomes the bubble text; when it is empty the text is filled in
			// later by getAddress.
			poiItem.setTypeDes(address);
			poiItemList.add(poiItem);

			startPoiOverlay = new MyPoiOverlayWithSydeDex(this, startMarker,
					poiItemList) {
				protected View.OnClickListener getOnClickBubbleListener() {
					return new View.OnClickListener() {
						public void onClick(View v) {

						}

					};
				}
			};
			startPoiOverlay.addToMap(mapView);
			startPoiOverlay.showPopupWindow(0);
			// A preset point from the intent already carries an address and skips the lookup; a
			// long-press or location point always triggers one.
			if (address == null || "".equals(address)) {
				setAddress(geoPoint.getLatitudeE6() / 1e6, geoPoint
						.getLongitudeE6() / 1e6, poiItem,
						RentCarStatus.set_start_point_process);
			}
			// Only coordinates are copied here; title and city are cleared by setAddress and
			// filled once the lookup succeeds.
			startPoiItem.setLatitudeE6(startPoiOverlay.getItem(0).getPoint()
					.getLatitudeE6());
			startPoiItem.setLongitudeE6(startPoiOverlay.getItem(0).getPoint()
					.getLongitudeE6());
		} else if (RentCarStatus.set_end_point_process == rentCarStatus) {
			// Same steps as the pickup branch, using the drop-off marker, label and item.
			if (endPoiOverlay != null) {
				endPoiOverlay.removeFromMap();
			}
			poiItemList = new ArrayList<PoiItem>();
			poiItem = new PoiItem("end", geoPoint, getString(R.string.from_to),
					"");
			poiItem.setTypeDes(address);
			poiItemList.add(poiItem);
			endPoiOverlay = new MyPoiOverlayWithSydeDex(this,
					endMarker, poiItemList) {
				protected View.OnClickListener getOnClickBubbleListener() {
					return new View.OnClickListener() {
						public void onClick(View v) {

						}
					};
				}
			};

			endPoiOverlay.addToMap(mapView);
			endPoiOverlay.showPopupWindow(0);
			if (address == null || "".equals(address)) {
				setAddress(geoPoint.getLatitudeE6() / 1e6, geoPoint
						.getLongitudeE6() / 1e6, poiItem,
						RentCarStatus.set_end_point_process);
			}

			endPoiItem.setLatitudeE6(endPoiOverlay.getItem(0).getPoint()
					.getLatitudeE6());
			endPoiItem.setLongitudeE6(endPoiOverlay.getItem(0).getPoint()
					.getLongitudeE6());
		}
	}

	/**
	 * In drop-off mode this only shows a hint. In pickup mode it uses the existing marker, or else
	 * places one at the user's location, or tells the user to choose a point when neither exists.
	 */
	private void setStartPlace() {
		if (rentCarStatus == RentCarStatus.set_end_point_process) {
			Toast.makeText(this, R.string.chose_end_place, Toast.LENGTH_SHORT).show();
		}
		if (rentCarStatus == RentCarStatus.set_start_point_process) {
			String message = null;
			GeoPoint myPoint = myLocationOverlay.getMyLocation();
			if (startPoiOverlay != null) {
				message = getString(R.string.confirm_chose_start_place_message);
				mapController.setCenter(startPoiOverlay.getItem(0).getPoint());
			} else if (SydeDexUtil.isLocationExist(myPoint)) {
				message = getString(R.string.confirm_my_start_place_message);
				setupRideCarPoiOverlay(myPoint, "",
						RentCarStatus.set_start_point_process);
			} else {
				Toast.makeText(this, R.string.chose_start_place, Toast.LENGTH_SHORT).show();
				return;
			}

			showSetStartPlaceDialog(message);
		}
	}

	/**
	 * In drop-off mode with a marker, the map is centred on it and, if its address is still
	 * unknown, a cancelable progress dialog is shown and the lookup restarted.
	 */
	private void setEndPlace() {
		if (rentCarStatus == RentCarStatus.set_start_point_process) {
			Toast.makeText(this, R.string.chose_start_place, Toast.LENGTH_SHORT).show();
		}
		if (rentCarStatus == RentCarStatus.set_end_point_process) {
			if (endPoiOverlay != null) {
				mapController.setCenter(endPoiOverlay.getItem(0).getPoint());
				if(endPoiItem.getTitle() == null || "".equals(endPoiItem.getTitle().trim())){
					progressDialog = ProgressDialog.show(this, null, "正在获取下车地址，请稍后重试...", true, true);
					GeoPoint geoPoint = endPoiOverlay.getItem(0).getPoint();
					setAddress(geoPoint.getLatitudeE6() / 1e6, geoPoint
							.getLongitudeE6() / 1e6, endPoiOverlay.getItem(0),
							RentCarStatus.set_end_point_process);
				}
			} else {
				Toast.makeText(this, R.string.chose_end_place, Toast.LENGTH_SHORT).show();
				return;
			}

		}
	}

	/**
	 * If a pickup marker exists but its title is still empty, a cancelable progress dialog is
	 * shown and the address lookup is started again; getAddress dismisses the dialog.
	 */
	private void showSetStartPlaceDialog(String message) {
		if(startPoiOverlay != null){
			if(startPoiItem.getTitle() == null || "".equals(startPoiItem.getTitle().trim())){
				progressDialog = ProgressDialog.show(this, null, "正在获取乘车地址，请稍后重试...", true, true);
				GeoPoint geoPoint = startPoiOverlay.getItem(0).getPoint();
				setAddress(geoPoint.getLatitudeE6() / 1e6, geoPoint
						.getLongitudeE6() / 1e6, startPoiOverlay.getItem(0),
						RentCarStatus.set_start_point_process);
			}
		}
		
	}

	private void setAddress(final double latitude, final double longitude,
			final PoiItem poiItem, final RentCarStatus rentCarStatus) {
		// Title and city are cleared before the lookup starts, so the empty-title checks treat the
		// point as unresolved until a result comes back.
		if(RentCarStatus.set_start_point_process == rentCarStatus){
			startPoiItem.setTitle("");
			startPoiItem.setCity("");
		} else if(RentCarStatus.set_end_point_process == rentCarStatus){
			endPoiItem.setTitle("");
			endPoiItem.setCity("");
		}
		
		// The geocoder call blocks on the network, so it runs on a new thread rather than the main
		// thread.
		new Thread(new Runnable() {
			public void run() {
				getAddress(latitude, longitude, poiItem, rentCarStatus);
			}
		}).start();
	}

	public void getAddress(double latitude, double longitude, final PoiItem poiItem,final RentCarStatus rentCarStatus) {
		// Both coordinates must be non-positive to skip: (0, 0) returns at once, while (-33.9,
		// 151.2) is still looked up.
		if (latitude <= 0 && longitude <= 0) {
			return;
		}
		try {
			Pair<Address, String> addressPair = SydeDexUtil.getAddress(
					geoCoder, latitude, longitude);
			// With no result the bubble text becomes a prompt string, and the item's title and
			// city keep the empty values set by setAddress.
			if(addressPair == null){
				if(poiItem != null)
					poiItem.setTypeDes(getString(R.string.click_get_address));
				return;
			}
			String addressStr = addressPair.second;
			Address address = addressPair.first;

			if (poiItem != null)
				poiItem.setTypeDes(addressStr);
			String prefix = "";
			if (RentCarStatus.set_start_point_process == rentCarStatus) {
				startPoiItem.setTitle(addressStr);
				// The city comes from the locality, falling back to the admin area; if both are
				// null it stays empty.
				if(address.getLocality() != null)
					startPoiItem.setCity(address.getLocality());
				else if(address.getAdminArea() != null){
					startPoiItem.setCity(address.getAdminArea());
				}
				prefix = getStartPlacePrefix();
			} else if (RentCarStatus.set_end_point_process == rentCarStatus) {
				endPoiItem.setTitle(addressStr);
				if(address.getLocality() != null)
					endPoiItem.setCity(address.getLocality());
				else if(address.getAdminArea() != null){
					endPoiItem.setCity(address.getAdminArea());
				}
				prefix = getEndPlacePrefix();
			} else if(RentCarStatus.set_my_address_status == rentCarStatus){
				prefix = getString(R.string.my_place) + ": ";
			}
			// Posting to the handler moves the popup refresh onto the main thread.
			handler.sendMessage(Message.obtain(handler, ADDRESS,
					new Pair<RentCarStatus, String>(rentCarStatus, prefix
							+ addressPair)));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, not only I/O, is reported to the main thread as a network error.
			handler.sendMessage(Message.obtain(handler, IO_EXCEPTION));
		}  finally {
			// The progress dialog is dismissed after success, an empty result or an error, so it
			// never stays up after a finished lookup.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	private String getStartPlacePrefix() {
		return getString(R.string.start_place) + ": ";
	}

	private String getEndPlacePrefix() {
		return getString(R.string.end_place) + ": ";
	}

	/**
	 * Only ranges whose type matches the mode are tested (0 for pickup, 1 for drop-off), and the
	 * first one that contains the point accepts it. With a non-empty list holding only type 1
	 * ranges, a pickup point is always rejected.
	 */
	private boolean isServiceArea(double latitude, double longitude,
			RentCarStatus rentCarStatus) {
		if (rangeList == null || rangeList.size() == 0) {
			return true;
		}
		// Descriptions of every tested range are joined with spaces for the rejection message.
		String rangeDescription = " ";
		for (Map<String, Object> range : rangeList) {
			if (RentCarStatus.set_start_point_process == rentCarStatus) {
				if (((Integer) range.get("type")).intValue() == 0) {
					if (isInRange(latitude, longitude, range)) {
						return true;
					}
					rangeDescription += (range.get("description") + " ");
				}
			} else if (RentCarStatus.set_end_point_process == rentCarStatus) {
				if (1 == ((Integer) range
						.get("type")).intValue()) {
					if (isInRange(latitude, longitude, range)) {
						return true;
					}
					rangeDescription += (range.get("description") + " ");
				}
			}
		}
		// Rejection shows an alert naming the allowed areas. A status that is neither pickup nor
		// drop-off tests no range and returns false without an alert.
		if (RentCarStatus.set_start_point_process == rentCarStatus) {
			showAlertDialog(getString(R.string.no_service_area_start,
					rangeDescription));
		} else if (RentCarStatus.set_end_point_process == rentCarStatus) {
			showAlertDialog(getString(R.string.no_service_area_end,
					rangeDescription));
			// For drop-off, the allowed rectangles are drawn again in red, adding new overlays on
			// each rejection.
			for (Map<String, Object> range : rangeList) {
				if (1 == ((Integer) range
						.get("type")).intValue()) {
					RectBoxOverlay rectBoxOverlay = new RectBoxOverlay(
							new GeoPoint(
									(int) (((Double) range.get("leftBottomY"))
											.doubleValue() * 1e6),
									(int) (((Double) range.get("leftBottomX"))
											.doubleValue() * 1e6)),
							new GeoPoint((int) (((Double) range
									.get("rightTopY")).doubleValue() * 1e6),
									(int) (((Double) range.get("rightTopX"))
											.doubleValue() * 1e6)), Color.RED);
					mapView.getOverlays().add(rectBoxOverlay);
				}
			}
		}
		return false;
	}

	public static boolean isInRange(double latitude, double longitude,
			Map<String, Object> range) {

		// Bounds are strict, so a point on an edge is outside: with latitude bounds 30 to 31 and
		// longitude bounds 104 to 105, (30.5, 104.5) is inside and (31.0, 104.5) is not.
		if (latitude < ((Double) range.get("rightTopY")).doubleValue()
				&& latitude > ((Double) range.get("leftBottomY")).doubleValue()
				&& longitude > ((Double) range.get("leftBottomX")).doubleValue()
				&& longitude < ((Double) range.get("rightTopX")).doubleValue()) {
			return true;
		}
		return false;
	}

	private void setupButton() {
		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(isSetupStartPoint){
					// Only the item for the current mode is checked; a null address keeps the
					// screen open with a toast.
					if (startPoiItem.getAddress() == null) {
						Toast.makeText(
								MapModelActivity.this,
								getString(R.string.main_map_no_point, 
										getString(R.string.main_start_address)),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (endPoiItem.getAddress() == null) {
						Toast.makeText(
								MapModelActivity.this,
								getString(R.string.main_map_no_point, 
										getString(R.string.main_end_address)),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The result is set before finish so the caller receives it; the cancel button
				// finishes without setting one.
				setResult(Activity.RESULT_OK, getResultIntent());
				finish();
			}
			
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
			
		});
		
		ImageButton myLocationButton = (ImageButton) findViewById(R.id.my_location);
		myLocationButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				GeoPoint geoPoint = myLocationOverlay.getMyLocation();
				// With no fix yet, the user is sent to the provider check instead of getting a
				// marker.
				if(SydeDexUtil.isLocationExist(geoPoint)){
					setMyAddress();
				}else{
					handleUnableLocate();
				}
			}
			
		});
	}

	/**
	 * Set from the intent in the first onResume and sent back unchanged, so the caller knows which
	 * item the result holds.
	 */
	boolean isSetupStartPoint;
	/**
	 * Only the item for the current mode is put in the result, under the same extra name the
	 * screen reads it from.
	 */
	protected Intent getResultIntent() {
		Intent intent = new Intent();
		intent.putExtra("isSetupStartPoint", isSetupStartPoint);
		if(isSetupStartPoint){
			intent.putExtra("startPoiItem", startPoiItem);
		} else {
			intent.putExtra("endPoiItem", endPoiItem);
		}
		return intent;
	}

	/**
	 * After centring on the user and closing the marker popups, the marker for the current mode is
	 * moved to the user's position.
	 */
	private void setMyAddress() {
		GeoPoint geoPoint = myLocationOverlay.getMyLocation();
		if(SydeDexUtil.isLocationExist(geoPoint)){
			GeoPoint myLocation = myLocationOverlay.getMyLocation();
			setPoint(myLocation);
			myLocationOverlay.showPop();
			if (startPoiOverlay != null) {
				startPoiOverlay.closePopupWindow();
			}
			if (endPoiOverlay != null) {
				endPoiOverlay.closePopupWindow();
			}
		}
		setupRideCarPoiOverlay(geoPoint, "", rentCarStatus);
	}
	
	private void handleUnableLocate() {
		// The dialog appears only when both GPS and network providers are off; it is built once
		// and reshown, so repeated taps do not stack dialogs.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			if(setGpsDialog == null){
				setGpsDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert)
				.setTitle(R.string.no_my_location)
				.setMessage("请开启GPS网络定位")
				.setPositiveButton("前往开启", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						gotoSettingPage();
					}})
				.setNegativeButton(R.string.cancel, null)
				.show();
			} else {
				if(!setGpsDialog.isShowing()){
					setGpsDialog.show();
				}
			}
		}else{
			Toast.makeText(this, R.string.no_my_location, Toast.LENGTH_SHORT)
				.show();
		}
		// Location is re-enabled in case a provider has been turned on since.
		enableMyLocation();
	}
	
	private void gotoSettingPage(){
		try {
			// The system settings screen is opened by explicit component; if it cannot be started,
			// a long toast asks the user to open settings themselves.
			Intent intent = new Intent("/");
			ComponentName settingsComponent = new ComponentName("com.android.settings",
					"com.android.settings.Settings");
			intent.setComponent(settingsComponent);
			intent.setAction("android.intent.action.VIEW");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开设置页面！您可以自行前往设置页面开启GPS定位服务", Toast.LENGTH_LONG).show();
		}
	}

	private void enableMyLocation(){
		// Location tracking is switched off when no provider is available, and switched on only if
		// it is not already running.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			disableMyLocation();
		}else{
			if(!myLocationOverlay.isMyLocationEnabled()){
				try{
					myLocationOverlay.enableMyLocation();
				}catch(Exception e){
					e.fillInStackTrace();
				}
			}
		}
	}
	private void disableMyLocation(){
		// Guarded so disabling an already stopped overlay is a no-op.
		if(myLocationOverlay.isMyLocationEnabled()){
			myLocationOverlay.disableMyLocation();
		}
	}
	
	private void setPoint(GeoPoint point){
		mapController.setCenter(point);
	}
}
