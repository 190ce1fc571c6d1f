package ac.mm.android.util.graphics;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Keeps bitmaps by id through soft references, which lets the garbage collector reclaim them under
 * memory pressure. getImage returns null both for an id that was never stored and for one whose
 * bitmap has been reclaimed, so callers must be ready to reload. Putting the same id again
 * replaces the older entry.
 */
public class ImageCache {
    private final HashMap<Long, SoftReference<Bitmap>> mCache;

    public ImageCache() {
        mCache = new HashMap<>();
    }

    public Bitmap getImage(long id) {
        SoftReference<Bitmap> ref = mCache.get(id);
        return ref == null ? null : ref.get();
    }

    public void putImage(long id, Bitmap bm) {
    	mCache.put(id, new SoftReference<>(bm));
    }
}
