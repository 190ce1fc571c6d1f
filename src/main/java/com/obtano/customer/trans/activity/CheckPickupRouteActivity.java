/*
 * Route screen for the pickup leg of an order. It marks the pickup location, opens its popup,
 * centres the map on it and plans the route from the car to that point. Like the delivery screen,
 * it supplies the layout, the route end and the arrival display to the base class. It sets the
 * pickup marker before the base viewMapDetail may plan a route. The header's right button is kept
 * and tagged with the current order each time details are shown.
 */
package com.obtano.customer.trans.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.PoiItem;
import com.obtano.customer.R;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckPickupRouteActivity extends CheckRouteActivity {
	
	public static String Tag = "CheckPickupRouteActivity";

	//开始点
	private GeoPoint startGeoPoint;

	//开始地址（起点）覆盖标识
	private MyPoiOverlayWithSydeDex startPoiOverlay;

	//开始地址（起点）按钮
	private ImageButton startAddressButton;

	//取消按钮
	private Button unsubscribeButton;
	
	@Override
	protected int getContentResource() {
		return R.layout.main_check_pickup_route;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right,
				R.drawable.bar_button);
		
		// The right header button is looked up after initNavTopBar has set it up, and this class
		// only attaches the order to it as a tag.
		unsubscribeButton = (Button) findViewById(R.id.header_right);
		
		setupStartAddressButton();
	}

	@Override
	protected void viewMapDetail() {
		//显示地点在地图上
		setupStartPoint(order);
		
		//根据订单显示用车地点
		addressTextView.setText(getString(R.string.main_pickup_address_colon, (String) order.get("pickupAddress")));
		// The tag lets any code that holds only the button get the current order back with
		// getTag().
		unsubscribeButton.setTag(order);
		
		super.viewMapDetail();
	}

	private void setupStartPoint(Map<String, Object> result) {
		if (startPoiOverlay != null) {
			// Removing the previous overlay keeps repeated onStart calls from stacking pickup
			// markers.
			startPoiOverlay.removeFromMap();
		}

		Drawable marker = getResources().getDrawable(R.drawable.ic_pickup_marker);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// pickupY is the first argument and pickupX the second, each scaled by 1E6 and truncated,
		// so 121.4737 becomes 121473700.
		startGeoPoint = new GeoPoint((int) (((Double) result.get("pickupY")).doubleValue() * 1E6), (int) (((Double) result.get("pickupX")).doubleValue() * 1E6));

		List<PoiItem> poiItemList = new ArrayList<PoiItem>();
		PoiItem startItem = new PoiItem("start", startGeoPoint, getString(R.string.start_place), "");
		startItem.setTypeDes((String) result.get("pickupAddress"));

		poiItemList.add(startItem);
		startPoiOverlay = new MyPoiOverlayWithSydeDex(this, marker, poiItemList);
		startPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		startPoiOverlay.addToMap(mapView);
		// Unlike the delivery screen, this one opens the popup and pans to the pickup point every
		// time the point is set up.
		startPoiOverlay.showPopupWindow(0);

		mapController.animateTo(startGeoPoint);
	}
	
	/**
	 * Unlike the delivery screen, this method leaves the button's visibility as the layout sets
	 * it.
	 */
	private void setupStartAddressButton() {
		startAddressButton = (ImageButton) findViewById(R.id.man_point);
		startAddressButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapController.animateTo(startPoiOverlay.getItem(0).getPoint());
				startPoiOverlay.showPopupWindow(0);
			}
		});
	}

	@Override
	protected GeoPoint getRouteStart() {
		return carPoint;
	}

	@Override
	protected GeoPoint getRouteEnd() {
		return startGeoPoint;
	}

	@Override
	protected void afterPlanRoute(int minute) {
		//显示到达时间在textView上
		arriveTime = minute * 2;
		int arrivalTimePlaces = arriveTime.toString().length();
		String arrivalTimeString = getString(R.string.estimate_arrive_time, arriveTime);
		SpannableString styledArrivalTime = new SpannableString(arrivalTimeString);
		// The highlighted range skips the last two characters and covers as many characters as the
		// doubled minute count has digits.
		styledArrivalTime.setSpan(new ForegroundColorSpan(Color.YELLOW), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		styledArrivalTime.setSpan(new StyleSpan(Typeface.BOLD), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		arriveTimeTextView.setText(styledArrivalTime);
	}
}
