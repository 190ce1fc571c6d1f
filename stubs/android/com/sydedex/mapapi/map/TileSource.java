// Stand-in for the map SDK's raster tile source: where tiles are fetched from and where loaded tiles are kept.
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;

import com.sydedex.mapapi.core.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TileSource {
	final ServerUrl serverUrl = new ServerUrl();
	final MemoryCache memoryCache = new MemoryCache();
	DiskCache diskCache;
	boolean saveToDiskCache;
	private final MapView mapView;

	TileSource(MapView mapView, File cacheDir) {
		this.mapView = mapView;
		if (cacheDir != null) {
			diskCache = new DiskCache(cacheDir);
			saveToDiskCache = true;
		}
	}

	void onTileLoaded(GridStyle.TileKey tile) {
		mapView.postInvalidate();
	}

	static class ServerUrl {
		String getUrl(int x, int y, int zoom) {
			return ConfigManager.getInstance().getServerUrl() + "/tile?x=" + x + "&y=" + y + "&z=" + zoom;
		}
	}

	static class MemoryCache {
		private final List<String> names = new ArrayList<String>();
		private final List<byte[]> data = new ArrayList<byte[]>();

		/** Index of the stored tile (a tile loaded again replaces the old one). */
		synchronized int addTile(byte[] bytes, Bitmap bitmap, String name) {
			int i = names.indexOf(name);
			if (i >= 0) {
				data.set(i, bytes);
				return i;
			}
			names.add(name);
			data.add(bytes);
			return names.size() - 1;
		}
	}

	static class DiskCache {
		private final File dir;

		DiskCache(File dir) {
			this.dir = dir;
		}

		void saveTile(byte[] bytes, int x, int y, int zoom) {
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, x + "-" + y + "-" + zoom))) {
				out.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
