// Stand-in for the map SDK's GeoPoint: a point in millionths of a degree, latitude first.
package com.sydedex.mapapi.core;

import android.content.Context;

public class GeoPoint {
	private final int lat;
	private final int lon;

	public GeoPoint(int latE6, int lonE6) {
		lat = latE6;
		lon = lonE6;
	}

	public GeoPoint(long latE6, long lonE6) {
		this((int) latE6, (int) lonE6);
	}

	/** Point from degrees (the SDK would shift GPS degrees to its map datum; the stand-in map uses them as they are). */
	public GeoPoint(double lat, double lon, Context context, String key) throws SydeDexException {
		this((int) (lat * 1E6), (int) (lon * 1E6));
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
			throw new SydeDexException("坐标超出范围");
	}

	public int getLatitudeE6() {
		return lat;
	}

	public int getLongitudeE6() {
		return lon;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).lat == lat && ((GeoPoint) o).lon == lon;
	}

	@Override
	public int hashCode() {
		return lat * 31 + lon;
	}

	@Override
	public String toString() {
		return lat + "," + lon;
	}
}
