// Stand-in for the map SDK's ProjectionUtil: whether a 256-pixel tile, rotated about the screen centre, touches the screen.
package com.sydedex.mapapi.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;

class ProjectionUtil {
	static boolean isTileOnScreen(int x, int y, int width, int height, int angle, Point center) {
		RectF tile = new RectF(x, y, x + 256, y + 256);
		Matrix m = new Matrix();
		m.setRotate(angle, center.x, center.y);
		m.mapRect(tile);
		return tile.right > 0 && tile.left < width && tile.bottom > 0 && tile.top < height;
	}
}
