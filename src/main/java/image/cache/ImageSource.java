package image.cache;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import app.library.ContentUri;

/**
 * One place a resource keyed by a ContentUri can be read from. The read methods report a missing
 * or unreadable resource as null, not as an exception, so a caller can try the next source.
 */
public interface ImageSource {

	/**
	 * Decodes the resource into a bitmap sub-sampled by sampleFactor, so large
	 * bitmaps can fit into memory.
	 * 
	 * @param uri Identifier of the bitmap
	 * @param sampleFactor Sample factor of the bitmap
	 * 
	 * @return A bitmap of the resource or null if it could not be decoded
	 */
	public Bitmap decodeBitmap(ContentUri uri, int sampleFactor);

	/**
	 * @param uri Identifier for the bytes to open
	 * 
	 * @return Opens a MediaPlayer from the audio resource or null if it doesn't
	 *         exist
	 */
	public MediaPlayer openPlayer(ContentUri uri);

	/**
	 * @param uri Identifier of the resource to read
	 * 
	 * @return Byte array of the resource or null if it could not be read
	 */
	public byte[] readBytes(ContentUri uri);

	/**
	 * @param uri Identifier of the resource to check for
	 * 
	 * @return True if it is in the cache
	 */
	public boolean contains(ContentUri uri);

	/**
	 * Add the resource to the cache
	 * 
	 * @param uri Identifier of the resource to write
	 * @param bytes Byte array that contains the contents of the resource
	 */
	public void write(ContentUri uri, byte[] bytes);
}
