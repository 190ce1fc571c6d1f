// Stand-in for the map SDK's BitmapRenderer: renders a BitmapPainter into a new bitmap of the given config.
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class BitmapRenderer {
	private final Bitmap.Config config;
	private Bitmap bitmap;

	BitmapRenderer(Bitmap.Config config) {
		this.config = config;
	}

	void createBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, config);
	}

	void render(BitmapPainter painter) {
		painter.draw(new Canvas(bitmap));
	}

	Bitmap getBitmap() {
		return bitmap;
	}
}
