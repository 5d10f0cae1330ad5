/*
 * Starts a Titanium application. It sets the app info, asset decryption and the asset cache before
 * the base onCreate runs. It then registers nine external module bootstraps with a V8 runtime and
 * initialises the Kroll runtime. After the post-startup calls, it invokes the static onAppCreate
 * hook of five modules through reflection and registers metadata for each module. Any failure to
 * load a class or run a hook is logged and rethrown as a RuntimeException, which stops application
 * start.
 */
package com.jalnorex.myts.family;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetCache;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class TsFamilyApplication extends TiApplication {

	private static final String TAG = "TsFamilyApplication";

	@Override
	public void onCreate() {

		// appInfo is assigned before super.onCreate, matching the order in which the asset helpers
		// are set up.
		appInfo = new TsFamilyAppInfo(this);
		// set up the asset helper first
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		// The cache is initialised with this application before the base onCreate runs.
		KrollAssetCache.init(this);

		super.onCreate();

		// always use V8 runtime engine
		V8Runtime runtime = new V8Runtime();

		// add any external module bootstrap
		try {
			// Class.forName loads the bootstrap by name; the raw Class cast fits
			// addExternalModule's parameter. Catching Throwable also covers ClassNotFoundException
			// and linkage errors. The eight blocks below repeat this pattern for one module each.
			runtime.addExternalModule("com.tadpoles.oauth2",
					(Class) Class.forName("com.tadpoles.oauth2.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.tadpoles.oauth2.TiModuleBootstrap");
			// Checked throwables are wrapped, since onCreate declares none; a RuntimeException is
			// rethrown as it is.
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("com.tadpoles.branchio",
					(Class) Class.forName("com.tadpoles.branchio.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.tadpoles.branchio.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("ti.imagefactory", (Class) Class.forName("ti.imagefactory.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.imagefactory.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("ti.playservices", (Class) Class.forName("ti.playservices.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.playservices.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("firebase.core", (Class) Class.forName("firebase.core.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.core.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("firebase.analytics",
					(Class) Class.forName("firebase.analytics.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.analytics.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("firebase.cloudmessaging",
					(Class) Class.forName("firebase.cloudmessaging.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.cloudmessaging.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("ti.filepicker", (Class) Class.forName("ti.filepicker.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.filepicker.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		try {
			runtime.addExternalModule("com.jalnorex.farfaria",
					(Class) Class.forName("com.jalnorex.farfaria.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.jalnorex.farfaria.TiModuleBootstrap");
			if (!(t instanceof RuntimeException)) {
				t = new RuntimeException(t);
			}
			throw (RuntimeException) t;
		}

		// Runs only after every external module has been added to the runtime.
		KrollRuntime.init(this, runtime);

		// postAppInfo is called before postOnCreate, and both come before any module hook.
		postAppInfo();
		postOnCreate();
// custom module apps
		Class<?> module = null;
		// Oauth2Module
		try {
			module = Class.forName("com.tadpoles.oauth2.Oauth2Module");
			// onAppCreate is static, so invoke gets a null target and this application as its
			// single argument.
			module.getMethod("onAppCreate", TiApplication.class).invoke(null, this);
		} catch (Throwable t) {
			// An InvocationTargetException is unwrapped to the hook's own exception, so the
			// rethrown error shows the real cause rather than the reflection wrapper.
			Throwable rootCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;

			Log.e(TAG, "Error invoking: " + "com.tadpoles.oauth2.Oauth2Module" + ".onAppCreate()");
			if (!(rootCause instanceof RuntimeException)) {
				rootCause = new RuntimeException(rootCause);
			}
			throw (RuntimeException) rootCause;
		}
		// Each module's metadata is registered right after its hook succeeds, so a failing hook
		// leaves its module unregistered.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("oauth2", "com.tadpoles.oauth2",
				"41aa5692-ccfd-4813-babd-f1448803b769", "4.0.0", "oauth2", "Your Name", "Specify your license",
				"Copyright (c) 2014 by Your Company"));
		// BranchioModule
		try {
			module = Class.forName("com.tadpoles.branchio.BranchioModule");
			module.getMethod("onAppCreate", TiApplication.class).invoke(null, this);
		} catch (Throwable t) {
			Throwable rootCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;

			Log.e(TAG, "Error invoking: " + "com.tadpoles.branchio.BranchioModule" + ".onAppCreate()");
			if (!(rootCause instanceof RuntimeException)) {
				rootCause = new RuntimeException(rootCause);
			}
			throw (RuntimeException) rootCause;
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("branchio", "com.tadpoles.branchio",
				"95762b4e-3e09-4acb-b163-70ac44547cd1", "1.0.1", "branchio", "Your Name", "Specify your license",
				"Copyright (c) 2021 by Your Company"));
		// These four modules have no onAppCreate call and only get metadata registered.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("imagefactory", "ti.imagefactory",
				"0aab25d7-0486-40ab-94a3-ed4f9a293414", "5.1.0", "Image Factory", "Alex Rowan",
				"Apache License, Version 2.0", "Copyright (c) 2013-2021 by Appcelerator,  Inc."));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("playservices", "ti.playservices",
				"32184149-411f-436b-92a8-c6ddb98a5fb6", "18.3.0", "Titanium Google Play Services module.", "",
				"Apache Public License v2", "Copyright (c) 2017-2020 by Axway Appcelerator"));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-firebase-core", "firebase.core",
				"ab3474fc-9923-4cda-a651-0dfc2ba3ad4c", "6.1.3", "titanium-firebase-core", "Sam Tiller",
				"Apache 2", "Copyright (c) 2017-present by Sam Tiller"));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-firebase-analytics", "firebase.analytics",
				"a1f48874-bd3a-4378-b623-79012aad1d20", "5.3.0", "titanium-firebase-analytics", "Sam Tiller",
				"Apache 2", "Copyright (c) 2017-present by Sam Tiller"));
		// CloudMessagingModule
		try {
			// Same reflective hook and unwrap-and-rethrow handling as the earlier modules.
			module = Class.forName("firebase.cloudmessaging.CloudMessagingModule");
			module.getMethod("onAppCreate", TiApplication.class).invoke(null, this);
		} catch (Throwable t) {
			Throwable rootCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;

			Log.e(TAG, "Error invoking: " + "firebase.cloudmessaging.CloudMessagingModule" + ".onAppCreate()");
			if (!(rootCause instanceof RuntimeException)) {
				rootCause = new RuntimeException(rootCause);
			}
			throw (RuntimeException) rootCause;
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titanium-firebase-cloud-messaging",
				"firebase.cloudmessaging", "61e63a26-50eb-4ec9-9199-aff987a96a67", "3.4.1",
				"titanium-firebase-cloud-messaging", "Pat Moreno", "Apache 2",
				"Copyright (c) 2018-present by Pat Moreno"));
		// FilepickerModule
		try {
			module = Class.forName("ti.filepicker.FilepickerModule");
			module.getMethod("onAppCreate", TiApplication.class).invoke(null, this);
		} catch (Throwable t) {
			Throwable rootCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;

			Log.e(TAG, "Error invoking: " + "ti.filepicker.FilepickerModule" + ".onAppCreate()");
			if (!(rootCause instanceof RuntimeException)) {
				rootCause = new RuntimeException(rootCause);
			}
			throw (RuntimeException) rootCause;
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("filepicker", "ti.filepicker",
				"00e35cc2-015c-4d3d-b6cc-5ecb4c70b531", "3.0.0", "Filepicker", "quillfox", "Specify your license",
				"Copyright (c) 2016 by"));
		// FarFariaModule
		try {
			module = Class.forName("com.jalnorex.farfaria.FarFariaModule");
			module.getMethod("onAppCreate", TiApplication.class).invoke(null, this);
		} catch (Throwable t) {
			Throwable rootCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;

			Log.e(TAG, "Error invoking: " + "com.jalnorex.farfaria.FarFariaModule" + ".onAppCreate()");
			if (!(rootCause instanceof RuntimeException)) {
				rootCause = new RuntimeException(rootCause);
			}
			throw (RuntimeException) rootCause;
		}
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("FarFaria", "com.jalnorex.farfaria",
				"6e5e584f-cb3d-49cc-b29e-0eb3b53796ef", "2.0.0", "FarFaria", "robin", "Specify your license",
				"Copyright (c) 2021 by Your Company"));

	}

	/**
	 * Empty override, so no custom module verification runs for the root activity.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}
}
