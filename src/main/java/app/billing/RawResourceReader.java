/*
 * Reads a raw Android resource into a byte array sized from available(). It decodes the bytes with
 * the platform default charset and turns an IOException into a RuntimeException.
 */
package app.billing;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class RawResourceReader {
	public static String readRawString(int resource, Context context) {
		try (InputStream is = context.getResources().openRawResource(resource)) {
			byte[] data = new byte[is.available()];
			//noinspection ResultOfMethodCallIgnored
			is.read(data);
			return new String(data);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load string from resource " + resource);
		}
	}

}
