/*
 * Map overlay for points of interest whose popup bubble shows an item's title and type
 * description. getPopupView inflates a new bubble from the current popup layout, and
 * getLayoutParam anchors it at the item's point, raised by the marker height. Taps on the bubble
 * go to a listener that subclasses can replace.
 */
package com.obtano.customer.trans.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.map.PoiOverlay;
import com.obtano.customer.R;

import java.util.List;

public class MyPoiOverlayWithSydeDex extends PoiOverlay {

	private LayoutInflater mInflater;
	private List<PoiItem> poiItems;
	/**
	 * Height of the marker image in pixels, used to lift the popup above the marker.
	 */
	private int height;
	private Context context;

	/**
	 * The layout must contain map_bubble_title, map_bubble_text and a RelativeLayout map_bubble,
	 * because getPopupView looks all three up.
	 */
	private int popupLayout = R.layout.overlay_popup;
	
	public MyPoiOverlayWithSydeDex(Context context, Drawable drawable, List<PoiItem> poiItems) {
		super(drawable, poiItems);
		this.context = context;
		this.poiItems = poiItems;
		mInflater = LayoutInflater.from(context);
		height = drawable.getIntrinsicHeight();
	}

	@Override
	protected Drawable getPopupBackground() {
		return context.getResources().getDrawable(R.drawable.bubble_background);
	}

	@Override
	protected View getPopupView(PoiItem item) {
		View view = mInflater.inflate(popupLayout, null);
		
		TextView title = (TextView) view.findViewById(R.id.map_bubble_title);
		TextView addressTextView = (TextView) view.findViewById(R.id.map_bubble_text);
		title.setText(item.getTitle());
		String address = item.getTypeDes();
		addressTextView.setText(address);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.map_bubble);
		layout.setOnClickListener(getOnClickBubbleListener());
		
		return view;
	}

	/**
	 * Does nothing by default; override it to react to bubble taps.
	 */
	protected View.OnClickListener getOnClickBubbleListener() {
		return new View.OnClickListener() {
			public void onClick(android.view.View v) {
				//nothing to do
			}
		};
	}

	/**
	 * Shifts the popup up from the item's point by the marker height.
	 */
	@Override
	protected MapView.LayoutParams getLayoutParam(int index) {
		
		// 81: anchored at the bottom center
		return new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				poiItems.get(index).getPoint(), 
				0, -height, 81);
	}
	
	/**
	 * 重设popup layout
	 * @param popupLayout
	 */
	public void setPopupLayout(int popupLayout) {
		// Takes effect from the next popup, since each popup is inflated anew.
		this.popupLayout = popupLayout;
	}
}
