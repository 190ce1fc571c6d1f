// Stand-in for the map SDK's BitmapPainter: something that draws itself onto a canvas.
package com.sydedex.mapapi.map;

import android.graphics.Canvas;

interface BitmapPainter {
	void draw(Canvas canvas);
}
