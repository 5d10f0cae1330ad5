/*
 * Drives sign-in end to end under Robolectric against the test server inherited from AppTest. Each
 * test builds a HomeActivity, which starts an AuthenticationActivity, and then checks the outcome
 * through the AppContext's authentication, subscription and session managers. Failure paths stop
 * the shared server and restart it in finally blocks. Static FlavorConfig flags are switched on
 * and reset the same way, so later tests see the default build. The static helpers at the end find
 * dialogs by their visible text and click views by exact label.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import analytics.AuthenticationManager;
import analytics.AuthenticationManager.AuthStatus;
import analytics.SessionManager;
import analytics.SubscriptionManager.SubscriptionType;
import app.billing.FlavorConfig;
import app.core.AppContext;
import app.library.ProductCatalog;
import app.loader.CalendarLoader;
import app.loader.Params;
import app.loader.Resource;
import app.loader.ResultListener;
import app.model.SectionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.StandInServer;
import support.AppTest;

/** Sign-up by device, sign-in by e-mail and password, and the sign-in screen's dialogs and rules. */
public class SignInTest extends AppTest {

	@Test
	public void signUpByDeviceGivesATrialAndATokenForLaterRequests() throws Exception {
		// setup() takes the activity through create, start and resume, after which home has
		// already asked for the sign-in screen that signIn or authScreen picks up.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppContext app = home.getServiceContainer();
		// A load asked for before sign-in waits for the token (runWhenReady), then uses it.
		final List<SectionList> loaded = new ArrayList<SectionList>();
		// Dispatched before any sign-in. The listener collects the result, and onError throws, so
		// a load that fails instead of waiting fails the test.
		app.getManagerRegistry().dispatch(CalendarLoader.class, new Params(null),
				new ResultListener<Resource<SectionList>, SectionList>() {
					@Override
					public void onSuccess(Resource<SectionList> loader, SectionList result) {
						loaded.add(result);
					}

					@Override
					public void onError(Resource<SectionList> loader, Exception error) {
						throw new AssertionError(error);
					}
				});
		// Still empty right after dispatch, so the load did not complete synchronously without a
		// token.
		assertTrue(loaded.isEmpty());

		// signIn comes from AppTest and returns the sign-in screen it drove. RESULT_OK means that
		// screen reported success back to home.
		AuthenticationActivity auth = signIn(home);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// Waits for the load queued before sign-in to deliver its sections.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !loaded.isEmpty();
			}
		});
		assertTrue(loaded.get(0).getSections().length > 0);
		String token = app.getAuthenticationManager().getToken();
		assertNotNull(token);
		// Checks every captured log message for the token string, and uses the message itself as
		// the failure text.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains(token));
		}
		// Nothing is stored on this path; the device's account is in its trial.
		assertNull(app.getAuthenticationManager().loadStoredCredentials());
		assertEquals(SubscriptionType.FREE_TRIAL, app.getSubscriptionManager().getSubscriptionType());
		assertFalse(home.isFinishing());
	}

	@Test
	public void storedEmailAndPasswordSignInAndCountOneSession() throws Exception {
		// Written before home is built, so the stored e-mail and password are already in place
		// when start-up signs in.
		store(StandInServer.SEED_EMAIL, StandInServer.SEED_PASSWORD);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppContext app = home.getServiceContainer();
		assertEquals(Activity.RESULT_OK, shadowOf(signIn(home)).getResultCode());
		// After an e-mail sign-in, the stored record's accessToken field holds the e-mail.
		assertEquals(StandInServer.SEED_EMAIL, app.getAuthenticationManager().loadStoredCredentials().accessToken);
		// The seed account's web subscription ends more than 300 days from now.
		assertTrue(app.getSubscriptionManager().getWebExpiry().isAfter(new DateTime().plusDays(300)));
		assertEquals(SubscriptionType.WEB_SUBSCRIPTION, app.getSubscriptionManager().getSubscriptionType());

		// "Connect" after a long stay on one screen: the stored sign-in starts exactly one session.
		SharedPreferences prefs = SessionManager.getPreferences(app);
		// Writes a time 20 minutes in the past under this key. The assertion below expects
		// restartAuthentication to add exactly one to the session number after that.
		prefs.edit().putLong("Ne", new DateTime().minusMinutes(20).getMillis()).apply();
		int sessions = app.getSessionManager().getSessionNumber();
		home.restartAuthentication();
		final AuthenticationManager auth = app.getAuthenticationManager();
		// restartAuthentication returns before sign-in ends, so the session number is read only
		// once the manager reports ready again.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return auth.isReady();
			}
		});
		assertEquals(sessions + 1, app.getSessionManager().getSessionNumber());
	}

	@Test
	public void aWrongStoredPasswordIsDroppedAndTheDeviceSignsUp() throws Exception {
		store(StandInServer.SEED_EMAIL, "not-the-password");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AppContext app = home.getServiceContainer();
		final List<AuthStatus> statuses = new ArrayList<AuthStatus>();
		// Records each status the manager reports, so the test can check that the rejection was
		// seen before the fallback.
		app.getAuthenticationManager().addListener(new AuthenticationManager.AuthListener() {
			@Override
			public void onStatus(AuthStatus status) {
				statuses.add(status);
			}

			@Override
			public void onAuthenticated() {
			}

			@Override
			public void onCleared() {
			}
		});
		// The screen still ends with RESULT_OK, because the rejected e-mail sign-in is followed by
		// a device sign-up whose trial is checked below.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn(home)).getResultCode());
		assertTrue(statuses.contains(AuthStatus.EMAIL_OR_PASSWORD_INCORRECT));
		assertNull(app.getAuthenticationManager().loadStoredCredentials());
		assertEquals(SubscriptionType.FREE_TRIAL, app.getSubscriptionManager().getSubscriptionType());
	}

	@Test
	public void anUnreachableServerShowsTheErrorDialogAndTryAgainSignsIn() throws Exception {
		server.stop();
		// up records whether the test restarted the server itself. The finally block starts it
		// only if the test failed before that point, so startServer runs once on either path.
		boolean up = false;
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AuthenticationActivity auth = authScreen(home);
			// The dialog is found by its message. Its title and the three button labels are then
			// looked up among that same dialog's visible texts.
			Dialog error = awaitDialog(auth.getString(R.string.authentication_failure_message_server_unreachable));
			List<String> texts = texts(error.getWindow().getDecorView());
			assertTrue(texts.contains(auth.getString(R.string.authentication_failure_title)));
			assertTrue(texts.containsAll(Arrays.asList("Try again", "Offline mode", "Exit")));
			assertFalse(auth.isFinishing());

			// Started before Try again, so the retried sign-in can reach the server.
			startServer();
			up = true;
			click(error, "Try again");
			awaitFinishing(auth);
			assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
			assertTrue(home.getServiceContainer().getAuthenticationManager().isReady());
		} finally {
			if (!up) {
				startServer();
			}
		}
	}

	@Test
	public void afterAFailedSignUpExitCountsTheStoreDownAndAnEmailSignInIsReady() throws Exception {
		// The store's product load waits for the sign-in screen to finish, whichever way.
		ProductCatalog.loadLatch = new CountDownLatch(1);
		server.stop();
		// Assigned inside try. Any exception there leaves the method, so home is always set when
		// it is used after the finally block.
		HomeActivity home;
		try {
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AuthenticationActivity auth = authScreen(home);
			Dialog error = awaitDialog(auth.getString(R.string.authentication_failure_message_server_unreachable));
			click(error, "Exit");
			assertEquals(0, ProductCatalog.loadLatch.getCount());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		} finally {
			// Unconditional here, since nothing in the try block restarts the server.
			startServer();
		}
		// The e-mail log-in (More, Log in) after it leaves no trace of the failure.
		AuthenticationManager manager = home.getServiceContainer().getAuthenticationManager();
		// Signs in through the same manager that just failed, with no new screen.
		manager.startAuthentication(new AuthenticationManager.Credentials(StandInServer.SEED_EMAIL, StandInServer.SEED_PASSWORD));
		await(manager::isReady);
		assertNotNull(manager.getUserId());
		assertEquals(StandInServer.SEED_EMAIL, manager.loadStoredCredentials().accessToken);
	}

	@Test
	public void aLockedBuildAsksForEmailAndPasswordAndNeedsASubscription() throws Exception {
		// Static flag, set for this test only and reset in finally.
		FlavorConfig.isPaywalled = true;
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AuthenticationActivity auth = authScreen(home);
			AuthenticationManager manager = home.getServiceContainer().getAuthenticationManager();

			// An empty field is refused before anything is sent.
			Dialog form = awaitDialog("Log in");
			// With an empty password the form shows text_error, and isStarted stays false, so no
			// request was made.
			logIn(form, StandInServer.SEED_EMAIL, "");
			assertEquals(View.VISIBLE, form.findViewById(R.id.text_error).getVisibility());
			assertFalse(manager.isStarted());

			// A lapsed subscription is refused, and the form comes back with the reason.
			logIn(form, StandInServer.LAPSED_EMAIL, StandInServer.SEED_PASSWORD);
			// The returned form is found again by the refusal reason's message, and that dialog is
			// reused for the next attempt.
			form = awaitDialog(AuthStatus.USER_NOT_SUBSCRIBED_ON_SERVER.getMessage(auth));
			assertFalse(manager.isReady());
			assertNull(manager.loadStoredCredentials());

			logIn(form, StandInServer.SEED_EMAIL, StandInServer.SEED_PASSWORD);
			awaitFinishing(auth);
			assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
			assertEquals(StandInServer.SEED_EMAIL, manager.loadStoredCredentials().accessToken);
		} finally {
			FlavorConfig.isPaywalled = false;
		}
	}

	@Test
	public void aDemoBuildWithoutLicenceIsNeverLetIn() throws Exception {
		FlavorConfig.isDemoBuild = true;
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AuthenticationActivity auth = authScreen(home);
			Dialog thanks = awaitDialog("Thank You!");
			// The manager is ready and the session is restricted, yet the screen stays open on the
			// thank-you dialog.
			assertTrue(home.getServiceContainer().getAuthenticationManager().isReady());
			assertTrue(home.getServiceContainer().getSessionManager().isRestricted());
			assertFalse(auth.isFinishing());

			// "Email us" waits behind the parental gate.
			click(thanks, "Email us");
			Dialog gate = awaitDialog("Parents only");
			// Typing the current year minus 10 is refused: the gate shows modal_content_error and
			// no activity is started. The current year minus 40 passes, and a chooser is started.
			int year = new DateTime().getYear();
			((TextView) gate.findViewById(R.id.edittext_year)).setText(Integer.toString(year - 10));
			gate.findViewById(R.id.button_next).performClick();
			assertEquals(View.VISIBLE, gate.findViewById(R.id.modal_content_error).getVisibility());
			assertNull(shadowOf(auth).getNextStartedActivity());
			((TextView) gate.findViewById(R.id.edittext_year)).setText(Integer.toString(year - 40));
			gate.findViewById(R.id.button_next).performClick();
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(auth).getNextStartedActivity().getAction());

			// Exit cancels the sign-in screen. receiveResult then hands that cancelled result to
			// home, which finishes.
			click(thanks, "Exit");
			assertTrue(auth.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
			shadowOf(home).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), null);
			assertTrue(home.isFinishing());

			// Even with sign-in settled, the next screen asks again.
			HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// A new home built afterwards still starts the sign-in screen first.
			assertEquals(AuthenticationActivity.class.getName(),
					shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		} finally {
			FlavorConfig.isDemoBuild = false;
		}
	}

	/** The sign-in screen that the screen asked for, started. */
	static AuthenticationActivity authScreen(Activity screen) {
		// getNextStartedActivity consumes the intent the screen started, and the sign-in activity
		// is built from that intent.
		return Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(screen).getNextStartedActivity())
				.setup().get();
	}

	static void awaitFinishing(final Activity activity) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	private static void store(String email, String password) {
		// Both values go into SessionManager's preferences under the two keys shown. apply makes
		// them readable in memory at once.
		SessionManager.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("MM", email).putString("rR", password).apply();
	}

	private static void logIn(Dialog form, String email, String password) {
		((TextView) form.findViewById(R.id.edittext_email)).setText(email);
		((TextView) form.findViewById(R.id.edittext_password)).setText(password);
		form.findViewById(R.id.button_login).performClick();
	}

	/** The showing dialog that shows this text. */
	static Dialog awaitDialog(final String text) throws Exception {
		// A one-slot array lets the anonymous callable hand back its match. A later matching
		// dialog in the shown list replaces an earlier one.
		final Dialog[] found = new Dialog[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					// Only dialogs still showing count, so a dismissed dialog with the same text
					// is passed over.
					if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
						found[0] = dialog;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Clicks the view of the dialog that shows exactly this label. */
	static void click(Dialog dialog, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, so
		// the loop below clicks only an exact match.
		dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(label)) {
				view.performClick();
				return;
			}
		}
		// Fails the test when no view shows exactly this label.
		throw new AssertionError("no " + label);
	}

	/** The texts a view shows. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A view that is not visible hides its whole subtree, so a GONE error field adds nothing.
		// Buttons are TextViews, so their labels count.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof android.view.ViewGroup) {
				android.view.ViewGroup group = (android.view.ViewGroup) view;
				// Depth-first, so texts are listed in layout order.
				for (int i = 0; i < group.getChildCount(); i++) {
					texts.addAll(texts(group.getChildAt(i)));
				}
			}
		}
		return texts;
	}
}
