// Stand-in for the map SDK's map layer: the scale (and its matrix) the map is drawn with while a zoom animates.
package com.sydedex.mapapi.map;

import android.graphics.Matrix;

class MapLayer {
	private final MapView mapView;
	private float scale = 1;
	final Matrix matrix = new Matrix();

	MapLayer(MapView mapView) {
		this.mapView = mapView;
	}

	void setScale(float scale, Matrix matrix) {
		this.scale = scale;
		this.matrix.set(matrix);
		mapView.invalidate();
	}

	float getScale() {
		return scale;
	}
}
