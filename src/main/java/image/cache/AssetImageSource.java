/*
 * Serves read-only content packaged in the app's preload_library/assets folder. The constructor
 * lists that folder once and keeps the first 40 characters of each file name, and contains()
 * checks the URI key against that set. The readers then open "<key>.mp3" from the same folder, so
 * contains() can be true while a read still returns null. write() is not supported.
 */
package image.cache;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import app.billing.BitmapDecoder;
import app.library.ContentUri;

public class AssetImageSource implements ImageSource {

	private AssetManager assets;
	private HashSet<String> assetNames;

	public AssetImageSource(AssetManager assets) {
		this.assets = assets;

		assetNames = new HashSet<String>();

		try {
			// If listing fails, the IOException is swallowed and the set stays empty, so
			// contains() is false for every key.
			String[] names = this.assets.list("preload_library/assets");
			for (String name : names) {
				// the key is the first 40 characters of the file name
				assetNames.add(name.substring(0, 40));
			}
		} catch (IOException e) {
		}
	}

	private static String assetPath(String name) {
		return "preload_library/assets/" + name + ".mp3";
	}

	private static String assetPathFor(ContentUri uri) {
		return assetPath(uri.getKey());
	}

	@Override
	public byte[] readBytes(ContentUri uri) {
		// Copies the asset in 8 KB chunks; a missing asset or a read error gives null, and the
		// stream is closed either way.
		try (InputStream in = assets.open(assetPathFor(uri))) {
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
		return assetNames.contains(uri.getKey());
	}

	@Override
	public void write(ContentUri uri, byte[] bytes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bitmap decodeBitmap(ContentUri uri, int sampleFactor) {
		try {
			return BitmapDecoder.decode(assets.open(assetPathFor(uri)),
					sampleFactor);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public MediaPlayer openPlayer(ContentUri uri) {
		MediaPlayer mp = null;
		MediaPlayer player = null;
		// player is kept apart from mp, so a player created before setDataSource fails is released
		// and null is returned.
		try (AssetFileDescriptor descriptor = assets.openFd(assetPathFor(uri))) {
			player = new MediaPlayer();
			player.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			mp = player;
		} catch (IOException e) {
			if (player != null)
				player.release();
		}

		return mp;
	}
}
