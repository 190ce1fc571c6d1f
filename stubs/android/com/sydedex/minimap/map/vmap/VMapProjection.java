// Stand-in for the vector engine's projection: Web Mercator pixels (256 per tile) and quad keys.
package com.sydedex.minimap.map.vmap;

import android.graphics.Point;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.TilePoint;

public class VMapProjection {
	public static TilePoint LatLongToPixels(double lat, double lon, int level) {
		double size = 256.0 * (1 << level);
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
		double x = (lon + 180) / 360 * size;
		double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
		return new TilePoint((int) Math.max(0, Math.min(size - 1, x)), (int) Math.max(0, Math.min(size - 1, y)));
	}

	public static GeoPoint PixelsToGeoPoint(int x, int y, int level) {
		double size = 256.0 * (1 << level);
		double lon = x / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / size)));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	public static TilePoint PixelsToTile(int x, int y) {
		return new TilePoint(x / 256, y / 256);
	}

	public static String TileToQuadKey(int x, int y, int level) {
		StringBuilder key = new StringBuilder();
		for (int i = level; i > 0; i--) {
			int mask = 1 << (i - 1);
			key.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
		}
		return key.toString();
	}

	public static Point QuadKeyToTile(String key) {
		TilePoint t = QuadKeyToTitle(key);
		return new Point(t.x, t.y);
	}

	public static TilePoint QuadKeyToTitle(String key) {
		TilePoint t = new TilePoint();
		for (int i = 0; i < key.length(); i++) {
			int d = key.charAt(i) - '0';
			t.x = t.x << 1 | (d & 1);
			t.y = t.y << 1 | (d >> 1);
		}
		return t;
	}
}
