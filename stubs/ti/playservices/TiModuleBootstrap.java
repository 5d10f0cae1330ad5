// Stand-in for the bootstrap class of the third-party Titanium module "ti.playservices" (generated when that module is built).
package ti.playservices;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
