/*
 * Route screen for the delivery leg of an order. It marks the order's unload location on the map
 * and plans the route from the car's current position to that point. The base class drives the
 * flow, and this class supplies the layout, the route end and how the estimated arrival is shown.
 * Its viewMapDetail places the end marker and address before calling the base version, which may
 * plan the route, so the end point exists when planning starts.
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
import android.widget.ImageButton;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.PoiItem;
import com.obtano.customer.R;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckCarryRouteActivity extends CheckRouteActivity {
	public static String Tag = "CheckCarryRouteActivity";

	private ImageButton endAddressButton;
	
	private GeoPoint endGeoPoint;
	
	private MyPoiOverlayWithSydeDex endPoiOverlay;
	
	@Override
	protected int getContentResource() {
		return R.layout.main_check_carry_route;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right,
				R.drawable.nav_right);
		
		// The button's listener reads endPoiOverlay, which is built later in viewMapDetail, called
		// from the base onStart.
		setupEndAddressButton();
	}
	
	@Override
	protected void viewMapDetail() {
		//显示送货地点在地图上
		setupEndPoint(order);
		
		//根据订单显示送货地点
		addressTextView.setText(getString(R.string.main_discharge_address_colon, (String) order.get("unloadAddress")));
		
		// The base call comes last because it may call planRoute, whose getRouteEnd returns the
		// endGeoPoint set just above.
		super.viewMapDetail();
	}
	
	private void setupEndPoint(Map<String, Object> result) {
		// viewMapDetail runs on every onStart, so the previous overlay is removed first to stop
		// end markers from stacking.
		if (endPoiOverlay != null) {
			endPoiOverlay.removeFromMap();
		}

		Drawable marker = getResources().getDrawable(R.drawable.end_point);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// unloadY goes in the first argument and unloadX in the second. Each is scaled by 1E6 and
		// truncated to int, the E6 form the base class divides back out when planning, e.g.
		// 31.2304 becomes 31230400.
		endGeoPoint = new GeoPoint((int) (((Double) result.get("unloadY")).doubleValue() * 1E6),
				(int) (((Double) result.get("unloadX")).doubleValue() * 1E6));

		List<PoiItem> endPoiItemList = new ArrayList<PoiItem>();
		PoiItem endItem = new PoiItem("end", endGeoPoint, getString(R.string.from_to), "");
		endItem.setTypeDes((String) result.get("unloadAddress"));

		endPoiItemList.add(endItem);
		endPoiOverlay = new MyPoiOverlayWithSydeDex(this, marker, endPoiItemList);
		endPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		endPoiOverlay.addToMap(mapView);
	}
	
	protected void setupEndAddressButton() {
		endAddressButton = (ImageButton) findViewById(R.id.end_point);
		endAddressButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapController.animateTo(endPoiOverlay.getItem(0).getPoint());
				endPoiOverlay.showPopupWindow(0);
			}
		});
		endAddressButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected GeoPoint getRouteStart() {
		return carPoint;
	}

	@Override
	protected GeoPoint getRouteEnd() {
		return endGeoPoint;
	}

	@Override
	protected void afterPlanRoute(int minute) {
		//显示到达时间在textView上
		arriveTime = minute;
		// Storing the minutes in arriveTime is what the base planRoute compares later results
		// against.
		int arrivalTimePlaces = arriveTime.toString().length();
		String arrivalTimeString = getString(R.string.main_estimate_arrive_target_time, arriveTime);
		SpannableString styledArrivalTime = new SpannableString(arrivalTimeString);
		// The span is found by counting back from the end: it skips the last two characters and
		// covers as many characters as the minute count has digits. For example, a 12-character
		// string with 15 minutes colours indices 8 up to 10.
		styledArrivalTime.setSpan(new ForegroundColorSpan(Color.YELLOW), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		styledArrivalTime.setSpan(new StyleSpan(Typeface.BOLD), arrivalTimeString.length() - 2 - arrivalTimePlaces, arrivalTimeString.length() - 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		arriveTimeTextView.setText(styledArrivalTime);
	}
}
