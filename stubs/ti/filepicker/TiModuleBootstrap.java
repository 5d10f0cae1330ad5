// Stand-in for the bootstrap class of the third-party Titanium module "ti.filepicker" (generated when that module is built).
package ti.filepicker;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
