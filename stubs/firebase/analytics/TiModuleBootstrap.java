// Stand-in for the bootstrap class of the third-party Titanium module "firebase.analytics" (generated when that module is built).
package firebase.analytics;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
