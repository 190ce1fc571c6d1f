// Stand-in for the map SDK's MapController: sets the map's zoom and centre; animateTo pans there over 300 ms.
package com.sydedex.mapapi.map;

import android.animation.ValueAnimator;

import com.sydedex.mapapi.core.GeoPoint;

public class MapController {
	static final int MIN_ZOOM = 3, MAX_ZOOM = 19;
	private final MapView mapView;
	private ValueAnimator animator;
	private GeoPoint target;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mapView.onMoved();
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.onMoved();
	}

	public void animateTo(GeoPoint point) {
		stopAnimation(false);
		final GeoPoint from = mapView.center;
		target = point;
		animator = ValueAnimator.ofFloat(0, 1).setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				float f = (Float) a.getAnimatedValue();
				setCenter(new GeoPoint(from.getLatitudeE6() + (int) ((target.getLatitudeE6() - from.getLatitudeE6()) * f),
						from.getLongitudeE6() + (int) ((target.getLongitudeE6() - from.getLongitudeE6()) * f)));
			}
		});
		animator.start();
	}

	/** Stops a running animateTo where it is, or at its target when jumpToFinish. */
	public void stopAnimation(boolean jumpToFinish) {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			if (jumpToFinish)
				setCenter(target);
		}
		animator = null;
	}
}
