// Stand-in for the third-party Titanium module "com.tadpoles.branchio": its onAppCreate hook records that it ran.
package com.tadpoles.branchio;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class BranchioModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		app.recordHook(BranchioModule.class.getName() + ".onAppCreate");
	}
}
