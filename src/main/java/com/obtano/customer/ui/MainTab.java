/*
 * Builds the tab host from three parallel arrays, so titles, icons and screens must keep the same
 * length and order. Each tab gets an inflated indicator with its icon and title and launches its
 * screen with the first configured city.
 */
package com.obtano.customer.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MoreMenuActivity;
import com.obtano.customer.trans.search.AirportRentActivity;
import com.obtano.customer.trans.search.GeneralRentActivity;
import com.obtano.customer.trans.search.ProductSearchActivity;

/**
 * 首页: four tabs, airport rent shown first. Each tab screen gets the city extra (the first entry
 * of R.array.city_name).
 */
public class MainTab extends TabActivity {

	final String[] titles = { "接机送机", "查询预定", "特价优惠", "更多" };
	final int[] icons = { R.drawable.air_tab, R.drawable.query_tab, R.drawable.spec_tab,
			R.drawable.more_menu_tab };
	final Class<?>[] screens = { AirportRentActivity.class, GeneralRentActivity.class,
			ProductSearchActivity.class, MoreMenuActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		TabHost tabHost = getTabHost();
		String city = getResources().getStringArray(R.array.city_name)[0];
		for (int i = 0; i < titles.length; i++) {
			// Inflating against the tab widget without attaching gives the indicator the widget's
			// layout params.
			View indicator = LayoutInflater.from(this).inflate(R.layout.tab, getTabWidget(), false);
			((ImageView) indicator.findViewById(android.R.id.icon)).setImageResource(icons[i]);
			((TextView) indicator.findViewById(android.R.id.title)).setText(titles[i]);
			// The screen class's simple name is the tab tag, so tags stay unique only while each
			// class appears once.
			tabHost.addTab(tabHost.newTabSpec(screens[i].getSimpleName()).setIndicator(indicator)
					.setContent(new Intent(this, screens[i]).putExtra("city", city)));
		}
		tabHost.setCurrentTab(0);
	}
}
