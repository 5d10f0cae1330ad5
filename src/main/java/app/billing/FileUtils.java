package app.billing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Whole-file text and byte helpers. Text is UTF-8. Only readStream throws IOException; the others
 * rethrow it unchecked.
 */
public final class FileUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private FileUtils() {
	}

	/** Reads the stream to its end and closes it. */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), UTF_8);
		} finally {
			in.close();
		}
	}

	public static String readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeString(File file, String text) {
		writeBytes(file, text.getBytes(UTF_8));
	}

	/** Replaces the file's contents. */
	public static void writeBytes(File file, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
