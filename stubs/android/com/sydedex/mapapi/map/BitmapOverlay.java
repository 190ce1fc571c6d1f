// Stand-in for the map SDK's bitmap overlay: a bitmap drawn at the screen position a subclass gives.
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

abstract class BitmapOverlay {
	protected MapLayerHost host;
	protected Bitmap bitmap;

	BitmapOverlay(MapLayerHost host, Bitmap bitmap) {
		this.host = host;
		this.bitmap = bitmap;
	}

	protected abstract Point getPosition();

	public abstract void recycle();

	void draw(Canvas canvas) {
		if (bitmap != null) {
			Point p = getPosition();
			canvas.drawBitmap(bitmap, p.x, p.y, null);
		}
	}
}
