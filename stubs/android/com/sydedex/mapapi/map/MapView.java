// Stand-in for the map SDK's MapView: a plain map (solid background, or the grid in raster mode) with overlays drawn on it and
// child views placed at the GeoPoint of their LayoutParams; one finger pans, the built-in zoom buttons zoom.
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sydedex.mapapi.core.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(31230400, 121473700);
	int zoom = 12;
	private boolean vectorMap;
	private boolean traffic;
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapLayer mapLayer = new MapLayer(this);
	private final MapLayerHost container = new MapLayerHost(this);
	private final ZoomManager zoomMgr = new ZoomManager(this);
	private float lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		vectorMap = context instanceof MapActivity && ((MapActivity) context).getMapMode() == MapActivity.MAP_MODE_VECTOR;
		setBackgroundColor(GridStyle.getGridColor());
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomMgr.setVisible(on);
	}

	/** Vector mode draws a plain background, raster mode the placeholder grid. */
	public void setVectorMap(boolean vectorMap) {
		this.vectorMap = vectorMap;
		invalidate();
	}

	/** The stand-in has no traffic data, so the layer shows nothing. */
	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
		invalidate();
	}

	MapLayer getMapLayer() {
		return mapLayer;
	}

	MapLayerHost getContainer() {
		return container;
	}

	ZoomManager getZoomMgr() {
		return zoomMgr;
	}

	void setAnimationMode(int mode) {
		container.animState.setBusy(mode != 0);
		invalidate();
	}

	/** Centre or zoom changed: children move with the map. */
	void onMoved() {
		zoomMgr.reset();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		container.viewTransform.centerPoint.set(w / 2, h / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		if (mapLayer.getScale() != 1)
			canvas.concat(mapLayer.matrix);
		if (!vectorMap)
			for (int x = 0; x < getWidth(); x += 256)
				for (int y = 0; y < getHeight(); y += 256)
					canvas.drawBitmap(GridStyle.getGridBitmap(), x, y, null);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Point c = projection.toPixels(center, null);
			controller.setCenter(projection.fromPixels(c.x - (int) (event.getX() - lastX), c.y - (int) (event.getY() - lastY)));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** A child's anchor is its point (or, without one, the side of the map its alignment names), moved by x/y; the alignment says which part of the child sits there. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			Point p = lp.point != null ? projection.toPixels(lp.point, null)
					: new Point(hg == Gravity.RIGHT ? getWidth() : hg == Gravity.CENTER_HORIZONTAL ? getWidth() / 2 : 0,
							vg == Gravity.BOTTOM ? getHeight() : vg == Gravity.CENTER_VERTICAL ? getHeight() / 2 : 0);
			int left = p.x + lp.x - (hg == Gravity.RIGHT ? w : hg == Gravity.CENTER_HORIZONTAL ? w / 2 : 0);
			int top = p.y + lp.y - (vg == Gravity.BOTTOM ? h : vg == Gravity.CENTER_VERTICAL ? h / 2 : 0);
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return generateLayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		/** alignment: Gravity bits, e.g. 81 = bottom | centre-horizontal. */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
