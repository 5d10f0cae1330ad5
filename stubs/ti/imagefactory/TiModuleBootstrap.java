// Stand-in for the bootstrap class of the third-party Titanium module "ti.imagefactory" (generated when that module is built).
package ti.imagefactory;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
