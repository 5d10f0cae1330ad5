/*
 * Records in shared preferences which keys have already run. A runnable passed to runOnce fires
 * once for as long as the preferences keep the key. With runOnceSession, it also fires only during
 * the first session. Calls must come from the main thread unless allowOffMainThread is set.
 */
package app.billing;

import android.content.SharedPreferences;
import android.os.Looper;

import analytics.SessionManager;
import app.core.AppContext;

@SuppressWarnings("WeakerAccess")
public class RunOnceTracker {

	private final SharedPreferences prefs;
	private final AppContext app;
	public static boolean allowOffMainThread = false;

	public RunOnceTracker(AppContext c) {
		this.app = c;
		this.prefs = SessionManager.getPreferences(c);
	}

	// Returns true only the first time a key is seen; optionally only during the first session
	private boolean tryMarkOnce(String key, boolean sessionOnly) {

		if (Looper.myLooper() != Looper.getMainLooper() && !allowOffMainThread) {
			throw new RuntimeException("runOnce should only be called on the main thread.");
		}

		if (sessionOnly) {
			final int sessionCount = app.getSessionManager().getSessionNumber();
			// Negative session numbers are rejected, while 0 and 1 both count as the first
			// session.
			if (sessionCount < 0) {
				throw new RuntimeException("sessionCount is 0 in returnTrueOnce");
			}

			if (sessionCount > 1) {
				return false;
			}
		}

		final String prefKey = prefKey(key);
		// Only the key's presence is checked, so the stored boolean value does not matter.
		if (prefs.contains(prefKey)) {
			return false;

		}

		// apply() writes to disk asynchronously, but the in-memory preferences update at once, so
		// a second call right after this one returns false.
		prefs.edit().putBoolean(prefKey, true).apply();
		return true;
	}

	public boolean shouldRunOnce(String key) {
		return tryMarkOnce(key, false);
	}

	public void runOnceSession(String key, Runnable runnable) {
		if (tryMarkOnce(key, true)) {
			runnable.run();
		}
	}

	public void runOnce(String key, Runnable runnable) {
		if (shouldRunOnce(key)) {
			runnable.run();
		}
	}

	private static String prefKey(String key) {
		// The prefix keeps these entries apart from other keys in the same preferences.
		return "RO." + KeyEncoder.encode(key);

	}

}
