// Stand-in for the map SDK's Overlay: something the MapView draws over the map, in list order.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);
}
