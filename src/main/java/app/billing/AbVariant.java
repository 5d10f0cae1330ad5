package app.billing;

import android.content.Context;

import analytics.SessionManager;
import app.core.AppContext;

/**
 * The map's asset variant and its hint ("ee"): the hint shows on the map until a region has opened
 * a shelf once.
 */
public final class AbVariant {

	private static final String SHELF_OPENED = "map_shelf_opened";

	private AbVariant() {
	}

	/** The map's asset folder, map/<variant>/. */
	public static String getVariant() {
		return "a";
	}

	/** True while the map hint should show. */
	public static boolean markAndCheckEe(AppContext app) {
		return !SessionManager.getPreferences(app).getBoolean(SHELF_OPENED, false);
	}

	/** A region opened a shelf, so the hint is no longer needed. */
	public static void resetEe(Context context) {
		SessionManager.getPreferences(context).edit().putBoolean(SHELF_OPENED, true).apply();
	}
}
