/*
 * Checked exception wrapping an I/O cause, or null, when a cache can't be set up.
 */
package image.cache;

import java.io.IOException;

public class CacheException extends Exception {

	public CacheException(IOException cause) {
		super(cause);
	}
}
