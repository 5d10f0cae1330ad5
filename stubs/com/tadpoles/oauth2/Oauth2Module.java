// Stand-in for the third-party Titanium module "com.tadpoles.oauth2": its onAppCreate hook records that it ran.
package com.tadpoles.oauth2;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class Oauth2Module extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		app.recordHook(Oauth2Module.class.getName() + ".onAppCreate");
	}
}
