package com.jalnorex.farfaria;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.helpers.FarFariaEventListener;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

/**
 * Bridges the native reading screens to the host: favorite toggles and reading progress from the
 * reader are fired as this module's "favorite" and "read" events.
 */
public class FarFariaModule extends KrollModule {

	public static void onAppCreate(TiApplication app) {
		final FarFariaModule module = new FarFariaModule();
		FarFariaActivity.setFarFariaEventListener(new FarFariaEventListener() {
			@Override
			public void onFavorite(String storyId) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("storyId", storyId);
				module.fireEvent("favorite", data);
			}

			@Override
			public void onRead(String storyId, String percentage, String eventCode) {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("storyId", storyId);
				data.put("percentage", percentage);
				data.put("event", eventCode);
				module.fireEvent("read", data);
			}
		});
	}
}
