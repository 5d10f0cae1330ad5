/*
 * Robolectric test of the home screen with no active network. It covers the offline modal for an
 * unpaid user, a reconnect attempt while the server is stopped, and the subscriber's path to
 * Favorites. It uses SignInTest's helpers to wait for dialogs by title, list their texts and click
 * buttons by label. The server is restarted in a finally block, so a failed assertion still leaves
 * a running server for later tests.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import analytics.AuthenticationManager;
import analytics.SessionManager;
import app.bookshelf.FavoritesFragment;
import app.core.AppContext;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import support.AppTest;

/** No network: the sign-in error's "Offline mode", the offline modal for unpaid and paid users, "Connect" and Favorites. */
public class OfflineTest extends AppTest {
	/**
	 * The title by which each offline modal is awaited.
	 */
	private static final String TITLE = "It looks like you are offline!";

	@Test
	public void withoutNetworkTheHomeScreenShowsTheOfflineModal() throws Exception {
		HomeActivity home = signedInHome().get();
		AppContext app = home.getServiceContainer();
		// Both context's ConnectivityManagers are cleared in noNetwork, so code that checks
		// through either one sees no network.
		noNetwork(home);
		home.onSubscribeTouched(null);
		Dialog modal = SignInTest.awaitDialog(TITLE);
		List<String> texts = SignInTest.texts(modal.getWindow().getDecorView());
		assertTrue(texts.contains("Sorry, only subscribers can read their favorites while offline."));
		// The unpaid version of the modal explains the limit and offers no button to Favorites.
		assertFalse(texts.contains("Go to Favorites"));

		// "Connect" signs in again; with the server out of reach, "Offline mode" keeps the home screen.
		server.stop();
		try {
			SignInTest.click(modal, "Connect to FarFaria");
			AuthenticationManager manager = app.getAuthenticationManager();
			// Connecting starts a new sign-in that cannot settle while the server is stopped.
			assertTrue(manager.isStarted() && !manager.isSettled());
			AuthenticationActivity auth = SignInTest.authScreen(home);
			SignInTest.click(SignInTest.awaitDialog("Offline mode"), "Offline mode");
			assertTrue(auth.isFinishing());
			assertEquals(5599619, shadowOf(auth).getResultCode());
			// The result is passed back to the home activity by hand, since Robolectric does not
			// deliver it. The home screen must stay open and the modal must still be showing.
			shadowOf(home).receiveResult(auth.getIntent(), 5599619, null);
			assertFalse(home.isFinishing());
			assertTrue(modal.isShowing());
		} finally {
			startServer();
		}

		// A subscriber gets the modal with a way to Favorites.
		SessionManager.getPreferences(app).edit().putLong("Sx", new DateTime().plusDays(30).getMillis()).apply();
		app.getSubscriptionManager().refreshSubscription();
		// The old modal is cancelled before the home tap, so the dialog awaited next is a new one.
		modal.cancel();
		home.onHomeTouched(null);
		modal = SignInTest.awaitDialog(TITLE);
		assertTrue(SignInTest.texts(modal.getWindow().getDecorView())
				.contains("While offline, you can only access stories in your Favorites."));
		SignInTest.click(modal, "Go to Favorites");
		assertFalse(modal.isShowing());
		// The bundled story is always there to read offline.
		await(() -> home.getFragmentManager().findFragmentById(R.id.overlay_container) instanceof FavoritesFragment);
	}

	/**
	 * Clears the active network on both the given context's ConnectivityManager and the
	 * application context's one.
	 */
	private static void noNetwork(Context context) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}
}
