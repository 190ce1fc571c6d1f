/*
 * Helpers bound to a context, for density conversion and for turning encoded image bytes into a
 * drawable.
 */
package ac.mm.android.util.graphics;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DisplayUtil {

	private Context context;

	public DisplayUtil(Context context) {
		this.context = context;
	}

	/**
	 * dp to pixels of this screen, rounded.
	 */
	public int dip2px(float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds half up: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Encoded image bytes (PNG, JPEG...) as a drawable.
	 */
	public Drawable bytes2Drawable(byte[] bytes) {
		return new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
	}

}
