/*
 * Extends the map's my-location overlay with a single reusable bubble, inflated once with the
 * my-place title and its text line hidden, which showPop pins above the current fix.
 */
package com.obtano.customer.trans.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.MyLocationOverlay;
import com.obtano.customer.R;

/**
 * My-location overlay that can also show a "my place" bubble above the current fix.
 */
public class MLocationOverlay extends MyLocationOverlay {

	/**
	 * One view serves every showing, so it must be detached before it is added again.
	 */
	private View popView;

	public MLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		popView = LayoutInflater.from(context).inflate(R.layout.overlay_popup_simple, null);
		((TextView) popView.findViewById(R.id.map_bubble_title)).setText(R.string.my_place);
		popView.findViewById(R.id.map_bubble_text).setVisibility(View.GONE);
	}

	/**
	 * Shows the bubble at the current fix; does nothing without one.
	 */
	public void showPop() {
		GeoPoint myLocation = getMyLocation();
		if (myLocation == null) {
			return;
		}
		// Removing first keeps the view from being added while it already has a parent, which
		// Android rejects, and moves the bubble to the newest fix.
		dismissPop();
		// 81: anchored at the bottom center
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, myLocation, 0, 0, 81));
	}

	public void dismissPop() {
		// Removing a view that isn't attached has no effect, so this can be called at any time.
		mapView.removeView(popView);
	}
}
