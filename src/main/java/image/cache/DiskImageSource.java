/*
 * Stores content in a DiskLruCache under the app's cache directory, with one entry per URI key and
 * a single value stream at index 0. Each reader gets a Snapshot, uses stream 0, and closes the
 * snapshot in finally. I/O errors turn into null or false rather than exceptions. write() goes
 * through an Editor, while clear() deletes the directory from disk and does not touch any open
 * cache object.
 */
package image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.billing.BitmapDecoder;
import app.library.ContentUri;

public class DiskImageSource implements ImageSource {

	protected final DiskLruCache cache;

	// 50 MB by default
	public DiskImageSource(Context context, String dirName)
			throws CacheException {
		this(context, dirName, 52428800);
	}

	public DiskImageSource(Context context, String dirName,
			long sizeLimitInBytes) throws CacheException {
		File dir = getCacheDirectory(context, dirName);

		try {
			// App version 1 and one value per entry; least recently used entries are evicted once
			// sizeLimitInBytes is passed.
			cache = DiskLruCache.open(dir, 1, 1, sizeLimitInBytes);
		} catch (IOException e) {
			throw new CacheException(e);
		}
	}

	public static void clear(Context context, String dirName) {
		try {
			// Any failure is ignored, including a CacheException when there is no cache directory,
			// so clearing is best-effort.
			deleteRecursively(getCacheDirectory(context, dirName));
		} catch (Exception ignored) {
		}
	}

	protected static File getCacheDirectory(Context context, String dirName)
			throws CacheException {
		File base = context.getCacheDir();

		// With no cache directory there is no I/O cause to wrap, so the exception carries null.
		if (base == null)
			throw new CacheException(null);
		return new File(base.getPath() + File.separator + dirName);
	}

	@Override
	public boolean contains(ContentUri uri) {
		DiskLruCache.Snapshot snapshot = null;

		try {
			snapshot = cache.get(uri.getKey());
			// The snapshot is opened only to test for the entry, and finally closes it again.
			return snapshot != null && snapshot.getInputStream(0) != null;
		} catch (IOException e) {
			return false;
		} finally {
			if (snapshot != null)
				snapshot.close();
		}
	}

	private static void deleteRecursively(File dir) {
		if (dir == null)
			return;

		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children)
					deleteRecursively(child);
			}
		}

		// Children go first because File.delete fails on a non-empty directory; failed deletes are
		// not reported.
		dir.delete();
	}

	@Override
	public byte[] readBytes(ContentUri uri) {

		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = cache.get(uri.getKey());

			if (snapshot == null)
				return null;

			final InputStream in = snapshot.getInputStream(0);
			if (in == null)
				return null;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int bufferLength;

			while ((bufferLength = in.read(data, 0, data.length)) != -1) {
				out.write(data, 0, bufferLength);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (snapshot != null)
				snapshot.close();
		}
	}

	@Override
	public void write(ContentUri uri, byte[] bytes) {
		DiskLruCache.Editor editor = null;

		try {
			// edit gives null while another edit of this key is in progress, and the write is then
			// silently dropped.
			editor = cache.edit(uri.getKey());
			if (editor == null)
				return;
			writeStream(bytes, editor);
			cache.flush();
			editor.commit();
		} catch (IOException e) {
			// Aborting discards the half-written entry; the failure is not reported to the caller.
			if (editor != null) {
				try {
					editor.abort();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public Bitmap decodeBitmap(ContentUri uri, int sampleFactor) {

		DiskLruCache.Snapshot snapshot = null;

		try {
			snapshot = cache.get(uri.getKey());
			if (snapshot == null)
				return null;

			final InputStream in = snapshot.getInputStream(0);
			if (in != null)
				return BitmapDecoder.decode(in, sampleFactor);
			else
				return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (snapshot != null)
				snapshot.close();
		}
	}

	@Override
	public MediaPlayer openPlayer(ContentUri uri) {

		MediaPlayer mp = null;
		DiskLruCache.Snapshot snapshot = null;

		try {
			snapshot = cache.get(uri.getKey());
			if (snapshot == null)
				return null;

			final InputStream in = snapshot.getInputStream(0);
			if (in == null)
				return null;

			// The player keeps using the data after finally closes the snapshot at the end of this
			// method.
			if (in instanceof FileInputStream) {
				FileDescriptor fd = ((FileInputStream) in).getFD();
				mp = new MediaPlayer();
				mp.setDataSource(fd);
			} else {
				/*
				 * MediaPlayer needs a file descriptor, so it can only play
				 * from a FileInputStream, not from any other stream.
				 */
				throw new RuntimeException(
						"DiskLruCache.getInputStream() returned an object that "
								+ "wasn't a FileInputStream. Perhaps the "
								+ "internals changed? MediaPlayer won't"
								+ "play from a generic InputStream, "
								+ "a FileInputStream is needed.");
			}
			return mp;
		} catch (IOException e) {
			if (mp != null)
				mp.release();
			return null;
		} finally {
			if (snapshot != null)
				snapshot.close();
		}
	}

	/**
	 * Writes the bytes to the first value of the entry.
	 * 
	 * @param bytes
	 * @param editor
	 */
	private void writeStream(byte[] bytes, DiskLruCache.Editor editor)
			throws IOException {

		OutputStream out = null;

		try {
			// Only value 0 is written, matching the one value per entry given to open; closing the
			// buffered stream flushes it before commit.
			out = new BufferedOutputStream(editor.newOutputStream(0),
					8 * 1024);
			out.write(bytes);
		} finally {
			if (out != null)
				out.close();
		}
	}
}
