/*
 * Builds a shadow-like copy of a Drawable. reflect draws the source into a bitmap of its intrinsic
 * size through BitmapRenderer, which calls back draw, and returns that bitmap as a new drawable.
 * placeReflection then offsets the copy's bounds from the original's. The drawable field holds the
 * source only during reflect's render call.
 */
package com.sydedex.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

class ReflectionDrawable implements BitmapPainter {

	private BitmapRenderer bitmapRenderer = new BitmapRenderer(Bitmap.Config.ARGB_4444);
	private Drawable drawable = null;

	public Drawable reflect(Drawable drawable) {
		this.drawable = drawable;
		bitmapRenderer.createBitmap(this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
		bitmapRenderer.render(this);
		this.drawable = null;
		return new BitmapDrawable(bitmapRenderer.getBitmap());
	}
	
	@Override
	public void draw(Canvas canvas) {
		// SRC_IN with 0x7f000000 paints the drawable's own shape in translucent black. The filter
		// is cleared afterwards so the caller's drawable is left as it was.
		drawable.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
		canvas.skew(-0.9f, 0);
		canvas.scale(1, 0.5f);
		drawable.draw(canvas);
		drawable.clearColorFilter();
	}

	public static void placeReflection(Drawable drawable, Drawable orgDrawable) {
		float skewK = 0.9f;
		Rect orgBound = orgDrawable.getBounds();
		// offsetY moves the bounds down by half the height; offsetX moves them right by width *
		// 0.9 / 2. For example, 40 wide by 60 high gives 30 down and 18 right.
		int offsetY = (int) (orgBound.height() * 0.5f);
		int offsetX = (int) (orgBound.width() * skewK * 0.5f);
		Rect destBound = new Rect(orgBound.left + offsetX,
				orgBound.top + offsetY, orgBound.right + offsetX,
				orgBound.bottom + offsetY);

		drawable.setBounds(destBound);

	}
}
