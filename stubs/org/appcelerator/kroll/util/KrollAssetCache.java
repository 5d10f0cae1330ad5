// Stand-in for the Titanium SDK's org.appcelerator.kroll.util.KrollAssetCache: init reads the asset
// "cache.json" (a JSON array of asset paths) and keeps each listed asset in memory. A missing list or asset is
// no error.
package org.appcelerator.kroll.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class KrollAssetCache {

	private static final String TAG = "KrollAssetCache";
	private static final Map<String, String> cache = new HashMap<String, String>();

	public static void init(Context context) {
		KrollAssetHelper.init(context);
		String list = KrollAssetHelper.readAsset("cache.json");
		if (list == null) {
			return;
		}
		try {
			JSONArray paths = new JSONArray(list);
			for (int i = 0; i < paths.length(); i++) {
				String asset = KrollAssetHelper.readAsset(paths.getString(i));
				if (asset != null) {
					cache.put(paths.getString(i), asset);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "cache.json is not a list of asset paths", e);
		}
	}

	public static String get(String path) {
		return cache.get(path);
	}
}
