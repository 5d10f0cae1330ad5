// Stand-in for the bootstrap class of the third-party Titanium module "com.tadpoles.oauth2" (generated when that module is built).
package com.tadpoles.oauth2;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {
}
