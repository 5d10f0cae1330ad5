package com.jalnorex.myts.family;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * This build ships no encrypted assets, so there is nothing to decode: every asset is read as a
 * plain asset.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt {

	/**
	 * Null tells the asset helper to read the plain asset.
	 */
	@Override
	public String readAsset(String path) {
		return null;
	}
}
