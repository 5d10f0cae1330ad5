package com.jalnorex.farfaria;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Bootstrap of the native reading module, added to the runtime by TsFamilyApplication.
 */
public class TiModuleBootstrap implements KrollExternalModule {
}
