// Stand-in for the map SDK's TilePoint: integer pixel or tile coordinates of the vector tile math.
package com.sydedex.mapapi.map;

public class TilePoint {
	public int x;
	public int y;

	public TilePoint() {
	}

	public TilePoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
