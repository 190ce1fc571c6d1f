// Stand-in for the map SDK's RouteOverlay: an overlay made of route parts, each drawn and told when it joins or leaves the map.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends Overlay {
	final List<RouteOverlayBase> parts = new ArrayList<RouteOverlayBase>();
	private MapView mapView;

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(this);
		for (RouteOverlayBase part : parts)
			part.onAttached(mapView);
		mapView.invalidate();
	}

	public void removeFromMap() {
		for (RouteOverlayBase part : parts)
			part.onDetached(mapView);
		mapView.getOverlays().remove(this);
		mapView.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (RouteOverlayBase part : parts)
			part.draw(canvas, mapView, shadow);
	}
}
