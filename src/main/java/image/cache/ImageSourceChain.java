package image.cache;

import android.graphics.Bitmap;

import app.library.ContentUri;

/**
 * Reads a key from the first of several sources that contains it.
 */
public class ImageSourceChain {

	private final ContentUri key;
	private final ImageSource[] sources;

	public ImageSourceChain(ContentUri key, ImageSource... sources) {
		this.key = key;
		this.sources = sources;
	}

	/**
	 * Only the first source that contains the key is asked. If that source decodes to null, later
	 * sources are not tried.
	 */
	protected Bitmap decodeBitmap(int sampleFactor) {
		for (ImageSource source : sources) {
			if (source.contains(key))
				return source.decodeBitmap(key, sampleFactor);
		}
		return null;
	}

	public final Bitmap getBitmap(int sampleFactor) {
		return decodeBitmap(sampleFactor);
	}

	public byte[] readBytes() {
		for (ImageSource source : sources) {
			if (source.contains(key))
				return source.readBytes(key);
		}
		return null;
	}

	/**
	 * Decodes the bitmap, retrying with larger sample factors when memory
	 * runs out
	 * 
	 * @return a bitmap or a small 1 pixel bitmap
	 */
	public final Bitmap decodeSampled() {
		// Only OutOfMemoryError moves on to the next factor. A null decode is returned as is.
		try {
			return decodeBitmap(1);
		} catch (OutOfMemoryError oom1) {
			try {
				return decodeBitmap(2);
			} catch (OutOfMemoryError oom2) {
				try {
					return decodeBitmap(4);
				} catch (OutOfMemoryError oom4) {
					return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				}
			}
		}
	}
}
