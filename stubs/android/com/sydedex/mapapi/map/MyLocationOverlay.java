// Stand-in for the map SDK's my-location overlay: follows the enabled location providers and draws a dot at the last fix.
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.sydedex.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	protected final MapView mapView;
	private boolean enabled;
	private GeoPoint myLocation;
	private final List<Runnable> firstFix = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	/** Listens to every enabled provider, starting from its last known fix; false without providers or permission. */
	public boolean enableMyLocation() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && myLocation == null)
					onLocationChanged(last);
				enabled = true;
			}
		} catch (SecurityException e) {
			enabled = false;
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs now if there is a fix, else on the first one. */
	public void runOnFirstFix(Runnable runnable) {
		if (myLocation != null)
			runnable.run();
		else
			firstFix.add(runnable);
	}

	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.postInvalidate();
		List<Runnable> runs = new ArrayList<Runnable>(firstFix);
		firstFix.clear();
		for (Runnable r : runs)
			r.run();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (myLocation != null) {
			Point p = mapView.getProjection().toPixels(myLocation, null);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}
