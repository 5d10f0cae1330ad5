// Stand-in for the third-party Titanium module "firebase.cloudmessaging": its onAppCreate hook records that it ran.
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class CloudMessagingModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		app.recordHook(CloudMessagingModule.class.getName() + ".onAppCreate");
	}
}
