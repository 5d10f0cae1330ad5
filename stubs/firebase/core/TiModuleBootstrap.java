// Stand-in for the bootstrap class of the third-party Titanium module "firebase.core" (generated when that module is built).
package firebase.core;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
