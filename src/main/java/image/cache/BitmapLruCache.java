/*
 * In-memory LRU cache of bitmaps for Volley's ImageLoader, keyed by URL and bounded by total pixel
 * bytes rather than entry count.
 */
package image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {
	public BitmapLruCache(Context context) {
		super(defaultCacheSize(context));
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	// A twelfth of the maximum heap, at most 10 MB
	private static int defaultCacheSize(Context ctx) {
		// A 64 MB heap gives about 5.3 MB; a 256 MB heap gives about 21 MB, which is capped to
		// 10485760.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 12);
		return Math.min(maxMemory, 10 * 1024 * 1024);
	}
}
