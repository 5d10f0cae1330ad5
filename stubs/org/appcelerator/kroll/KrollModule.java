// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollModule: it records the module infos registered
// (by id) and the events modules fire to the host, so both can be read back.
package org.appcelerator.kroll;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KrollModule {

	private static final Map<String, KrollModuleInfo> customModuleInfos = new LinkedHashMap<String, KrollModuleInfo>();
	private static final List<Map.Entry<String, Object>> firedEvents = new ArrayList<Map.Entry<String, Object>>();

	public static void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfos.put(info.getId(), info);
	}

	public static Map<String, KrollModuleInfo> getCustomModuleInfos() {
		return customModuleInfos;
	}

	public void fireEvent(String eventName, Object data) {
		firedEvents.add(new AbstractMap.SimpleEntry<String, Object>(eventName, data));
	}

	public static List<Map.Entry<String, Object>> getFiredEvents() {
		return firedEvents;
	}
}
