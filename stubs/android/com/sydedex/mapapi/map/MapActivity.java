// Stand-in for the map SDK's map Activity base: holds the map mode that the screen's MapView starts in.
package com.sydedex.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
	public static final int MAP_MODE_VECTOR = 1;
	private int mapMode;

	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}

	int getMapMode() {
		return mapMode;
	}
}
