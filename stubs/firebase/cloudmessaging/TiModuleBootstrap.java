// Stand-in for the bootstrap class of the third-party Titanium module "firebase.cloudmessaging" (generated when that module is built).
package firebase.cloudmessaging;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
