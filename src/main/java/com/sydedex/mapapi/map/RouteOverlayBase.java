/*
 * Base for parts of a RouteOverlay. It keeps the owning overlay, supplies empty draw, attach and
 * detach hooks, and has an onTouchEvent that never consumes events. toPixels and toGeoPoint
 * convert between geographic and screen points through the MapView's current projection.
 */
package com.sydedex.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.sydedex.mapapi.core.GeoPoint;

class RouteOverlayBase {
	
	protected RouteOverlay routeOverlay;

	public RouteOverlayBase(RouteOverlay routeOverlay) {
		super();
		this.routeOverlay = routeOverlay;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
	}

	protected Point toPixels(MapView mapView, GeoPoint point) {

		Projection projection = mapView.getProjection();

		return projection.toPixels(point, null);
	}

	protected GeoPoint toGeoPoint(MapView mapView, Point screenPoint) {

		Projection projection = mapView.getProjection();
		return projection.fromPixels(screenPoint.x, screenPoint.y);
	}
	
	public void onAttached(MapView mapView) {
		
	}

	public void onDetached(MapView mapView) {
		
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
	
}
