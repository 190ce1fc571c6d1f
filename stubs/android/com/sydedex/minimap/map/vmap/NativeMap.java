// Stand-in for the vector engine's painter: fills a tile with the style's background and labels the stand-in places.
package com.sydedex.minimap.map.vmap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sydedex.mapapi.core.Places;
import com.sydedex.mapapi.map.TilePoint;

public class NativeMap {
	private byte[] buffer;
	private int width, height;
	private int centerX, centerY, level;

	public void initMap(byte[] buffer, int width, int height) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
	}

	/** Centre in level-20 pixels, zoom level, rotation (the stand-in does not rotate). */
	public void setMapParameter(int centerX, int centerY, int level, int angle) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.level = level;
	}

	/** Fills the buffer (RGB_565, little-endian) with the background colour. */
	public void paintMap(NativeMapEngine engine, int mode) {
		if (buffer == null)
			return;
		int c = engine.getBKColor(level);
		int p = ((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | (c >> 3) & 0x1F;
		for (int i = 0; i + 1 < Math.min(buffer.length, width * height * 2); i += 2) {
			buffer[i] = (byte) p;
			buffer[i + 1] = (byte) (p >> 8);
		}
	}

	/** Writes each place's title at its position. */
	public void paintLables(NativeMapEngine engine, Canvas canvas, int mode) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(engine.labelSize);
		int shift = 20 - level;
		for (Places.Place place : Places.ALL) {
			TilePoint t = VMapProjection.LatLongToPixels(place.point.getLatitudeE6() / 1E6, place.point.getLongitudeE6() / 1E6, 20);
			float x = width / 2 + ((t.x - centerX) >> shift), y = height / 2 + ((t.y - centerY) >> shift);
			if (x >= 0 && x < width && y >= 0 && y < height)
				canvas.drawText(place.title, x, y, paint);
		}
	}
}
