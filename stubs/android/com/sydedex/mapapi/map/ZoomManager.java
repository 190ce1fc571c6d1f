// Stand-in for the map SDK's built-in zoom buttons: a ZoomControls in the map's bottom-right corner.
package com.sydedex.mapapi.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

class ZoomManager {
	private final MapView mapView;
	private ZoomControls controls;

	ZoomManager(MapView mapView) {
		this.mapView = mapView;
	}

	void setVisible(boolean visible) {
		if (visible && controls == null) {
			controls = new ZoomControls(mapView.getContext());
			controls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapView.getController().setZoom(mapView.zoom + 1);
				}
			});
			controls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapView.getController().setZoom(mapView.zoom - 1);
				}
			});
			mapView.addView(controls, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, null, 0, 0, 85));
			reset();
		} else if (!visible && controls != null) {
			mapView.removeView(controls);
			controls = null;
		}
	}

	/** Enables each button only while the zoom can still go that way. */
	void reset() {
		if (controls != null) {
			controls.setIsZoomInEnabled(mapView.zoom < MapController.MAX_ZOOM);
			controls.setIsZoomOutEnabled(mapView.zoom > MapController.MIN_ZOOM);
		}
	}
}
