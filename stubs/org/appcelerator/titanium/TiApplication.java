// Stand-in for the Titanium SDK's org.appcelerator.titanium.TiApplication: only the members the app uses.
// Each lifecycle hook records that it ran, so getHooksRun() shows what app start went through.
package org.appcelerator.titanium;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TiApplication extends Application {

	private static final String TAG = "TiApplication";

	protected ITiAppInfo appInfo;
	private final List<String> hooksRun = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		recordHook("onCreate");
	}

	public void postAppInfo() {
		Log.i(TAG, appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
		recordHook("postAppInfo");
	}

	public void postOnCreate() {
		recordHook("postOnCreate");
	}

	public void verifyCustomModules(TiRootActivity rootActivity) {
		recordHook("verifyCustomModules");
	}

	/**
	 * Called by the hooks above and by the stand-in modules' onAppCreate.
	 */
	public void recordHook(String hook) {
		hooksRun.add(hook);
	}

	public List<String> getHooksRun() {
		return hooksRun;
	}
}
