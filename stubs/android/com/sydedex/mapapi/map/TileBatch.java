// Stand-in for the map SDK's grid batch: the quad keys one grid load covers; the stand-in engine has no vector data to fetch,
// so loading marks them present.
package com.sydedex.mapapi.map;

import java.util.ArrayList;
import java.util.List;

class TileBatch {
	private final VMapTileLayer layer;
	private final List<String> keys = new ArrayList<String>();
	int zoomLevel;

	TileBatch(VMapTileLayer layer) {
		this.layer = layer;
	}

	void addQuadKey(String key) {
		keys.add(key);
	}

	/** False when the layer has been released. */
	boolean load() {
		if (layer.mapEngine == null)
			return false;
		for (String key : keys)
			layer.mapEngine.putGridData(key);
		return true;
	}
}
