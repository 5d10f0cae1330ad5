package app.billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder {

	private BitmapDecoder() {
	}

	/**
	 * Decodes the stream at 1/sampleFactor of its size and closes it. An OutOfMemoryError is left
	 * to the caller, which retries with a larger factor.
	 */
	public static Bitmap decode(InputStream in, int sampleFactor) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleFactor;
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
