// Stand-in for the map SDK's tile layer base: a layer attached to a MapLayerHost, loaded by its two loader threads.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;

import java.util.ArrayList;

abstract class OverlayLayer {
	protected MapLayerHost host;

	/** Hooks the layer to the map: init, then loader threads. */
	void attach(MapLayerHost host) {
		this.host = host;
		init();
		host.manager.loaderThreads = new MapLayerHost.LoaderThreads(this);
	}

	void detach() {
		host.manager.loaderThreads.stop();
		host.manager.loaderThreads = null;
		release();
	}

	void draw(Canvas canvas) {
		updateVisibleTiles(null, false);
		drawTiles(canvas);
	}

	protected abstract void init();

	protected abstract void release();

	protected abstract void loadPendingTiles();

	protected abstract void loadGridTiles();

	protected abstract void updateVisibleTiles(ArrayList<GridStyle.TileKey> keys, boolean force);

	protected abstract void drawTiles(Canvas canvas);
}
