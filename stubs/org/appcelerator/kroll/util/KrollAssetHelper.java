// Stand-in for the Titanium SDK's org.appcelerator.kroll.util.KrollAssetHelper: an asset is read through the
// installed crypt first; when the crypt hands back null, the plain asset is read.
package org.appcelerator.kroll.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class KrollAssetHelper {

	public interface AssetCrypt {
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;
	private static AssetManager assetManager;

	public static void setAssetCrypt(AssetCrypt crypt) {
		assetCrypt = crypt;
	}

	static void init(Context context) {
		assetManager = context.getAssets();
	}

	/**
	 * Returns null when the asset does not exist.
	 */
	static String readAsset(String path) {
		if (assetCrypt != null) {
			String asset = assetCrypt.readAsset(path);
			if (asset != null) {
				return asset;
			}
		}
		try {
			InputStream in = assetManager.open(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
