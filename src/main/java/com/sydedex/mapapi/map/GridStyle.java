/*
 * Supplies a shared, lazily built tile background: a dashed gray Paint and a 256 × 256 bitmap
 * filled with gridColor and crossed by lines drawn with that paint. Both are created on first
 * request and reused afterwards. TileKey names a tile by x, y and zoom and also carries a mutable
 * point, state and index. Only the three coordinates count for equality and hashing, so keys that
 * differ only in state or index still match in maps.
 */
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

class GridStyle {
	private static Paint gridPaint = null;
	private static Bitmap gridBitmap = null;
	private static int gridColor = Color.rgb(0xde, 0xd7, 0xd6);

	public static int getGridColor() {
		return gridColor;
	}

	public static Paint getGridPaint() {
		if (gridPaint == null) {
			gridPaint = new Paint();
			gridPaint.setColor(Color.GRAY);
			gridPaint.setAlpha(90);

			// Dashes are 2 px drawn and 2.5 px gap, with the pattern starting 1 px in.
			DashPathEffect dashPathEffect = new DashPathEffect(new float[] {
					2f, 2.5f }, 1);
			gridPaint.setPathEffect(dashPathEffect);

		}
		return gridPaint;
	}

	public static Bitmap getGridBitmap() {

		if (gridBitmap == null) {
			BitmapPainter renderer = new BitmapPainter() {
				@Override
				public void draw(Canvas canvas) {
					Paint paint = GridStyle.getGridPaint();
					canvas.drawColor(GridStyle.getGridColor());

					// Lines fall at 0, 21, …, 231, twelve in each direction; the next step, 252,
					// passes the 235 bound.
					for (int i = 0; i < 235; i += 21) {
						canvas.drawLine(i, 0, i, 256, paint);
						canvas.drawLine(0, i, 256, i, paint);
					}
				}
			};
			BitmapRenderer bitmapRenderer = new BitmapRenderer(Bitmap.Config.ARGB_4444);
			bitmapRenderer.createBitmap(256, 256);

			bitmapRenderer.render(renderer);
			gridBitmap = bitmapRenderer.getBitmap();
		}

		return gridBitmap;
	}

	static class TileKey {
		public final int x;
		public final int y;
		public final int zoom;
		public PointF point;
		public int state = 0;
		public int index = -1;

		public TileKey(int x, int y, int zoom) {
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		/**
		 * Everything except index is copied, so a clone starts with index back at -1.
		 */
		public TileKey(TileKey _info) {
			this.x = _info.x;
			this.y = _info.y;
			this.zoom = _info.zoom;
			point = _info.point;
			state = _info.state;
		}

		@Override
		public TileKey clone() {
			return new TileKey(this);
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}

			if (!(object instanceof TileKey)) {
				return false;
			}

			TileKey entry = (TileKey) object;
			return (x == entry.x) && (y == entry.y) && (zoom == entry.zoom);

		}

		@Override
		public int hashCode() {
			// For x=1, y=2, zoom=3 this gives 7 + 22 + 39 = 68. It agrees with equals because it
			// uses the same three fields.
			return (x * 7) + (y * 11) + (zoom * 13);

		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(x);
			sb.append("-");
			sb.append(y);
			sb.append("-");
			sb.append(zoom);
			return sb.toString();
		}

	}
}
