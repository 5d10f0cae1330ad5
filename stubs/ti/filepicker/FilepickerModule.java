// Stand-in for the third-party Titanium module "ti.filepicker": its onAppCreate hook records that it ran.
package ti.filepicker;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class FilepickerModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		app.recordHook(FilepickerModule.class.getName() + ".onAppCreate");
	}
}
