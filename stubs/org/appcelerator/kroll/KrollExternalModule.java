// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollExternalModule (the type of a module bootstrap).
package org.appcelerator.kroll;

public interface KrollExternalModule {
}
