/*
 * Produces the pixel buffer for the tile named by quadKey. It reuses the engine's cached bitmap
 * data when present; otherwise it paints the tile with a fresh NativeMap and stores the result in
 * the engine. loaded turns true only on success, and any exception is printed and yields false.
 */
package com.sydedex.mapapi.map;

import android.graphics.Point;

import com.sydedex.minimap.map.vmap.NativeMap;
import com.sydedex.minimap.map.vmap.NativeMapEngine;
import com.sydedex.minimap.map.vmap.VMapProjection;

import java.nio.ByteBuffer;

class MapTileLoader {
	public String quadKey;

	boolean loaded = false;

	public boolean render(NativeMapEngine nativeMapEngine) {
		try {

			ByteBuffer mem = ByteBuffer
					.allocate(131072);

			if (nativeMapEngine.hasBitMapData(quadKey)) {

				nativeMapEngine.fillBitmapBufferData(quadKey, mem.array());

			} else {
				NativeMap nativeMap = new NativeMap();
				nativeMap.initMap(mem.array(), 256,
						256);
				Point tile = VMapProjection.QuadKeyToTile(quadKey);

				// Level is the quadKey length. Since '-' binds tighter than '<<', the shift is by
				// 20 - level, so level 3 shifts by 17.
				int level = quadKey.length();
				// Center of the tile, scaled to level-20 coordinates
				nativeMap.setMapParameter(
						(tile.x * 256 + 128) << 20
								- level,
						(tile.y * 256 + 128) << 20
								- level, level, 0);
				nativeMap.paintMap(nativeMapEngine, 1);

				nativeMapEngine.putBitmapData(quadKey, mem.array(),
						256,
						256);
			}

			loaded = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}
}
