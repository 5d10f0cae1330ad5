// Stand-in for the Titanium SDK's org.appcelerator.titanium.ITiAppInfo (only the getters the host reads).
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getId();

	String getName();

	String getVersion();
}
