/*
 * Route overlay element holding one node's index and GeoPoint; it adds no behaviour beyond
 * RouteOverlayBase.
 */
package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.GeoPoint;

class RouteNodeOverlay extends RouteOverlayBase {

	protected int index;
	protected GeoPoint point;
	
	public RouteNodeOverlay(RouteOverlay routeOverlay, int index, GeoPoint point) {
		super(routeOverlay);
		this.index = index;
		this.point = point;
	}

}
