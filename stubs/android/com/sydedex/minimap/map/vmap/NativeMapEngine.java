// Stand-in for the vector engine's native store: rendered tile pixels (RGB_565) and loaded grid keys, kept in memory.
package com.sydedex.minimap.map.vmap;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NativeMapEngine {
	private final Map<String, byte[]> bitmaps = new ConcurrentHashMap<String, byte[]>();
	private final Set<String> grids = new HashSet<String>();
	private int backgroundColor;
	float labelSize;

	public NativeMapEngine(Context context) {
	}

	public void initIconData(Context context) {
		labelSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/** The stand-in style: one land colour for every zoom. */
	public void initStyleData(Context context) {
		backgroundColor = 0xF2EFE9;
	}

	public int getBKColor(int zoom) {
		return backgroundColor;
	}

	public boolean hasBitMapData(String key) {
		return bitmaps.containsKey(key);
	}

	public void fillBitmapBufferData(String key, byte[] buffer) {
		byte[] data = bitmaps.get(key);
		System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
	}

	public void putBitmapData(String key, byte[] data, int width, int height) {
		bitmaps.put(key, data.clone());
	}

	public synchronized boolean hasGridData(String key) {
		return grids.contains(key);
	}

	public synchronized void putGridData(String key) {
		grids.add(key);
	}

	public synchronized void destory() {
		bitmaps.clear();
		grids.clear();
	}
}
