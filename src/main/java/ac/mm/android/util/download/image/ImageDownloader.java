/*
 * download records which URL each view last asked for, shows a cached bitmap at once, and
 * otherwise shows a placeholder and starts a DownloadTask. The task fetches and decodes the image
 * off the main thread. On completion it caches the bitmap and applies it only if the view still
 * waits for that same URL. The cache and the request map are shared and not synchronized, so both
 * are touched only from the main thread.
 */
package ac.mm.android.util.download.image;

import ac.mm.android.util.resource.impl.IOUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews in the background and keeps the recent ones in memory.
 * Must be called on the main thread.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	/**
	 * sizeOf isn't overridden, so LruCache counts entries: up to 40 bitmaps stay, whatever their
	 * pixel size.
	 */
	private static final int CACHE_SIZE = 40;

	/**
	 * DOWNLOADED_DRAWABLE: a blank placeholder fills the view while its image loads.
	 * NO_DOWNLOADED_DRAWABLE: the view stays empty until the image arrives.
	 */
	public enum Mode {
		DOWNLOADED_DRAWABLE, NO_DOWNLOADED_DRAWABLE
	}

	private Context context;

	private Mode mode = Mode.DOWNLOADED_DRAWABLE;

	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);

	// The URL each view waits for, so a reused list row shows only its latest request.
	private Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public ImageDownloader(Context context) {
		this.context = context;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Shows the image at url in the view. A null url or a failed download leaves the view without
	 * an image.
	 */
	public void download(String url, ImageView imageView) {
		// The URL is recorded before anything else so a task still running for an older URL finds
		// a mismatch; a null url is recorded too, which blocks every older task for this view.
		requests.put(imageView, url);
		Bitmap bitmap = (url == null) ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			return;
		}
		if (url != null && mode == Mode.DOWNLOADED_DRAWABLE) {
			imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			imageView.setImageDrawable(null);
		}
		if (url != null) {
			// The thread-pool executor lets several images load in parallel rather than one after
			// another.
			new DownloadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;

		private ImageView imageView;

		DownloadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			InputStream in = null;
			try {
				in = new URL(url).openStream();
				byte[] bytes = IOUtils.toBytes(in);
				// decodeByteArray gives null for bytes that aren't an image, and onPostExecute
				// treats that like a failed download.
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (IOException e) {
				Log.w(TAG, "download failed: " + url, e);
				return null;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// The bitmap is cached even when the view has moved on, so a later request for this
			// URL is a cache hit.
			cache.put(url, bitmap);
			if (url.equals(requests.get(imageView))) {
				// Removing the entry leaves no stale URL behind once the view shows its image.
				requests.remove(imageView);
				imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}
		}
	}

}
