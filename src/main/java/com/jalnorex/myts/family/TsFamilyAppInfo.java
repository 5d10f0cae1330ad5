/*
 * Reports the app's identity to the Titanium host from the installed package: the id is the
 * package name, the name is the application label, and the version is the versionName.
 */
package com.jalnorex.myts.family;

import android.content.pm.PackageManager;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

/**
 * The app's identity for the Titanium host, read from the installed package.
 */
public final class TsFamilyAppInfo implements ITiAppInfo {

	private final TiApplication app;

	public TsFamilyAppInfo(TiApplication app) {
		this.app = app;
	}

	@Override
	public String getId() {
		return app.getPackageName();
	}

	@Override
	public String getName() {
		return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
	}

	@Override
	public String getVersion() {
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// getVersion declares no checked exception, so a failed package lookup is rethrown
			// wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
