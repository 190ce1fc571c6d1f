// Stand-in for the map SDK's layer host: the MapView's state as its tile layers read it (size, zoom, centre, animation,
// screen centre, loader threads).
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Point;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.minimap.map.vmap.VMapProjection;

class MapLayerHost {
	final MapState mapState;
	final LayerManager manager;
	final AnimState animState = new AnimState();
	final ViewTransform viewTransform = new ViewTransform();
	private final MapView mapView;

	MapLayerHost(MapView mapView) {
		this.mapView = mapView;
		mapState = new MapState();
		manager = new LayerManager();
	}

	class MapState implements DualFlagListener {
		/** The stand-in map is never rotated. */
		int rotateAngle = 0;

		int getWidth() {
			return mapView.getWidth();
		}

		int getHeight() {
			return mapView.getHeight();
		}

		int getZoomLevel() {
			return mapView.zoom;
		}

		GeoPoint getCenter() {
			return mapView.center;
		}

		MapView getMapView() {
			return mapView;
		}

		public void onStateChanged(boolean moved, boolean zoomed) {
			mapView.onMoved();
		}
	}

	static class AnimState {
		boolean zooming;
		private boolean busy;

		void setBusy(boolean busy) {
			this.busy = busy;
		}

		boolean isBusy() {
			return busy;
		}
	}

	/** centerPoint: the screen centre; centerCoord: a point in level-20 pixels. */
	class ViewTransform {
		final Point centerPoint = new Point();
		TilePoint centerCoord;

		TilePoint fromGeoPoint(GeoPoint p) {
			return VMapProjection.LatLongToPixels(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, 20);
		}

		/** Moves the map so that centerCoord shows at screen point p. */
		void moveTo(Point p) {
			int shift = 20 - mapView.zoom;
			mapView.center = VMapProjection.PixelsToGeoPoint(centerCoord.x + ((centerPoint.x - p.x) << shift),
					centerCoord.y + ((centerPoint.y - p.y) << shift), 20);
		}
	}

	class LayerManager {
		LoaderThreads loaderThreads;

		Context getContext() {
			return mapView.getContext();
		}
	}

	/** A layer's two loaders, each one worker thread that runs one load step per wakeUp. */
	static class LoaderThreads {
		final Loader tileLoader;
		final Loader gridLoader;

		LoaderThreads(final OverlayLayer layer) {
			tileLoader = new Loader(new WorkerPool.Callback() {
				public void onTick() {
					layer.loadPendingTiles();
				}
			});
			gridLoader = new Loader(new WorkerPool.Callback() {
				public void onTick() {
					layer.loadGridTiles();
				}
			});
		}

		void stop() {
			tileLoader.pool.stop();
			gridLoader.pool.stop();
		}
	}

	static class Loader {
		final WorkerPool pool;

		Loader(WorkerPool.Callback callback) {
			pool = new WorkerPool(1, callback);
			pool.startThreads();
		}

		void wakeUp() {
			pool.signal();
		}
	}
}
