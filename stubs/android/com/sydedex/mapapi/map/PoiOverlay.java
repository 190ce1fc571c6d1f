// Stand-in for the map SDK's PoiOverlay: draws a marker at each item's point and shows one item's popup view (built anew on
// every showPopupWindow) as a child of the MapView.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydedex.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends Overlay {
	private final Drawable marker;
	private final List<PoiItem> items;
	private MapView mapView;
	private View popup;

	public PoiOverlay(Drawable marker, List<PoiItem> items) {
		this.marker = marker;
		this.items = items;
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
	}

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(this);
		mapView.invalidate();
	}

	public void removeFromMap() {
		closePopupWindow();
		mapView.getOverlays().remove(this);
		mapView.invalidate();
	}

	public PoiItem getItem(int index) {
		return items.get(index);
	}

	public void showPopupWindow(int index) {
		closePopupWindow();
		popup = getPopupView(getItem(index));
		Drawable background = getPopupBackground();
		if (background != null)
			popup.setBackgroundDrawable(background);
		mapView.addView(popup, getLayoutParam(index));
	}

	public void closePopupWindow() {
		if (popup != null)
			mapView.removeView(popup);
		popup = null;
	}

	protected Drawable getPopupBackground() {
		return new ColorDrawable(Color.WHITE);
	}

	protected View getPopupView(PoiItem item) {
		TextView view = new TextView(mapView.getContext());
		view.setTextColor(Color.BLACK);
		view.setText(item.getSnippet() == null || item.getSnippet().length() == 0 ? item.getTitle() : item.getTitle() + "\n" + item.getSnippet());
		return view;
	}

	/** Above the marker, bottom centre at the item's point. */
	protected MapView.LayoutParams getLayoutParam(int index) {
		return new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				getItem(index).getPoint(), 0, -marker.getIntrinsicHeight(), 81);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (PoiItem item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
