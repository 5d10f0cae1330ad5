// Stand-in for the bootstrap class of the third-party Titanium module "com.tadpoles.branchio" (generated when that module is built).
package com.tadpoles.branchio;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
