/*
 * Keeps content as plain files named by the URI key in a subdirectory of the app's private files
 * directory, which is created on construction. contains() is a file-existence check, and every
 * reader opens the file through openStream, which gives null for a missing file. write() replaces
 * the whole file and tries to delete it if writing throws, so a failed write does not leave a
 * partial file to be read later.
 */
package image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.billing.BitmapDecoder;
import app.library.ContentUri;

public class FileImageSource implements ImageSource {

	private final File directory;

	public FileImageSource(Context context, String dirName)
			throws CacheException {
		this.directory = getFilesDirectory(context, dirName);
		// The result of mkdirs is ignored; if the directory is missing, writes throw and write()
		// falls back to deleting.
		directory.mkdirs();
	}

	private void delete(ContentUri uri) {
		fileFor(uri).delete();
	}

	private File fileFor(ContentUri uri) {
		return new File(directory, uri.getKey());
	}

	private FileInputStream openStream(ContentUri uri) throws IOException {

		File file = fileFor(uri);

		// A missing file gives null instead of an exception, so callers can skip it without a
		// catch.
		if (!file.exists())
			return null;
		else {
			FileInputStream fis = new FileInputStream(file);

			return fis;
		}
	}

	protected File getFilesDirectory(Context context, String dirName)
			throws CacheException {
		File base = context.getFilesDir();

		if (base == null)
			throw new CacheException(null);
		// Throws CacheException with no cause when getFilesDir gives null.
		return new File(base.getPath() + File.separator + dirName);
	}

	@Override
	public byte[] readBytes(ContentUri uri) {
		try (FileInputStream in = openStream(uri)) {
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
		}
	}

	@Override
	public boolean contains(ContentUri uri) {
		return fileFor(uri).exists();
	}

	@Override
	public void write(ContentUri uri, byte[] bytes) {
		try {
			// FileOutputStream truncates an existing file, so writing a key again replaces its old
			// contents.
			writeFile(bytes, fileFor(uri));
		} catch (IOException e) {
			// Removes whatever part of the file was written before the IOException.
			delete(uri);
		}
	}

	@Override
	public Bitmap decodeBitmap(ContentUri uri, int sampleFactor) {
		try {
			FileInputStream in = openStream(uri);
			if (in != null)
				return BitmapDecoder.decode(in, sampleFactor);
			else
				return null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public MediaPlayer openPlayer(ContentUri uri) {
		MediaPlayer mp = null;

		// The stream is closed once the player holds its own copy of the descriptor.
		try (FileInputStream in = openStream(uri)) {
			if (in != null) {
				FileDescriptor fd = in.getFD();
				mp = new MediaPlayer();
				mp.setDataSource(fd);
			}

			// mp stays null when the file is missing, so a missing file also returns null.
			return mp;
		} catch (IOException ignored) {
			if (mp != null)
				mp.release();
		}

		return null;
	}

	private void writeFile(byte[] bytes, File file) throws IOException {

		OutputStream out = null;

		try {
			out = openOutputStream(file);
			out.write(bytes);
		} finally {
			if (out != null)
				out.close();
		}
	}

	private BufferedOutputStream openOutputStream(File file)
			throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file), 8192);
	}
}
