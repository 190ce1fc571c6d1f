/*
 * Draws a box between two geographic corners on every map redraw, converting both to screen pixels
 * each time so the box follows panning and zooming.
 */
package com.obtano.customer.trans.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.Overlay;

/**
 * A service range on the map: the box between two corners, outlined in the given colour and
 * filled with a translucent shade of it.
 */
public class RectBoxOverlay extends Overlay {

	private GeoPoint leftBottom;
	private GeoPoint rightTop;
	/**
	 * The border is anti-aliased and stroked 3 px wide; the fill uses the same colour at alpha
	 * 0x30, about 19% opacity.
	 */
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint();

	public RectBoxOverlay(GeoPoint leftBottom, GeoPoint rightTop, int color) {
		this.leftBottom = leftBottom;
		this.rightTop = rightTop;
		borderPaint.setColor(color);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);
		fillPaint.setColor(Color.argb(0x30, Color.red(color), Color.green(color), Color.blue(color)));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass, so the box appears once per redraw.
		if (shadow) {
			return;
		}
		Point leftBottomPoint = mapView.getProjection().toPixels(leftBottom, null);
		Point rightTopPoint = mapView.getProjection().toPixels(rightTop, null);
		// Screen y grows downward, so the right-top corner gives the top edge and the left-bottom
		// corner the bottom one; the fill is drawn before the border so the outline stays on top.
		canvas.drawRect(leftBottomPoint.x, rightTopPoint.y, rightTopPoint.x, leftBottomPoint.y, fillPaint);
		canvas.drawRect(leftBottomPoint.x, rightTopPoint.y, rightTopPoint.x, leftBottomPoint.y, borderPaint);
	}
}
