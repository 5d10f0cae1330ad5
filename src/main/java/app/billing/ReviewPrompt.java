/*
 * Gates a one-time prompt behind several checks in order: the build flag, a ready authentication
 * manager, isPromptEnabled, and then a value read from shared preferences. The saved value counts
 * only if it was stored together with the current version code. A successful User response writes
 * cachedValue and that version code back. promptShown is static, so the prompt runs at most once
 * per process.
 */
package app.billing;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaActivity;

import analytics.SessionManager;
import app.model.User;

@SuppressWarnings("WeakerAccess")
public class ReviewPrompt implements Response.Listener<User>, Response.ErrorListener {

	private final FarFariaActivity activity;
	private static boolean promptShown;
	private String cachedValue;

	public ReviewPrompt(FarFariaActivity a) {
		this.activity = a;
	}

	private String readSavedValue() {
		SharedPreferences prefs = SessionManager.getPreferences(activity.getServiceContainer());

		// A missing key reads as empty, which checkPrompt treats as nothing saved yet.
		String value = prefs.getString("mr", "");
		if (value.isEmpty()) {
			return "";
		}

		// A value saved under a different version is ignored
		int savedVersion = prefs.getInt("LZ", Integer.MIN_VALUE);
		// With the MIN_VALUE default, a value stored without a version is also discarded.
		if (savedVersion != SupportInfo.versionCode) {
			return "";
		}

		return value;
	}

	private void runDummyTask() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
			}
		}.execute(null, null, null);
	}

	private void saveValue() {
		SharedPreferences prefs = SessionManager.getPreferences(activity.getServiceContainer());
		int versionCode = SupportInfo.versionCode;

		prefs.edit()
				.putString("mr", cachedValue)
				.putInt("LZ", versionCode)
				.apply();
	}

	public void checkPrompt() {

		if (!FlavorConfig.isGoogleBuild) {
			return;
		}

		if (!activity.getServiceContainer().getAuthenticationManager().isReady()) {
			return;
		}

		if (!isPromptEnabled()) {
			return;
		}

		// cachedValue is kept so that onResponse saves the value checkPrompt last read.
		cachedValue = readSavedValue();
		if (cachedValue.isEmpty() && !promptShown) {
			promptShown = true;
			runDummyTask();
		}
	}

	private boolean isPromptEnabled() {
		return false;
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
	}

	@Override
	public void onResponse(User user) {
		saveValue();
	}
}
