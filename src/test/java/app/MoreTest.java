/*
 * Robolectric tests of the More menu reached through the age-gate dialog, plus checks on stored
 * event upload, session counting and the story search request. The helpers answer the gate with a
 * birth year computed from today's year, click a menu row, run the main looper, and then take the
 * next Intent the activity started. Most row checks read that Intent or the fragment now in the
 * overlay container. The tests depend on the inherited signedInHome(), await() and server members.
 * The event test stops the server and assigns a newly started one back to server before it
 * returns.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.rainbar.RainBar;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import analytics.EventTracker;
import analytics.SessionManager;
import analytics.SubscriptionManager;
import app.billing.ReaderLevels;
import app.bookshelf.FazGuideDialog;
import app.bookshelf.LoginFragment;
import app.bookshelf.MoreFragment;
import app.bookshelf.ReadingLevelsFragment;
import app.core.AppContext;
import app.core.AppPrefs;
import app.model.StoryList;
import app.network.StoriesRequest;
import app.webview.WebPageLoader;
import server.StandInServer;
import support.AppTest;

public class MoreTest extends AppTest {

	/**
	 * Returns the fragment now held by the overlay container, or null when none has been added, in
	 * which case every instanceof check on it is false.
	 */
	private static Fragment overlay(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	/**
	 * Runs the tasks queued on the paused main looper, so work posted by a click has finished
	 * before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answerGate(Dialog gate, int age) {
		// Converts an age into the birth year typed into the gate: in a calendar year Y, age 8
		// enters Y − 8 and age 35 enters Y − 35.
		int year = Calendar.getInstance().get(Calendar.YEAR) - age;
		((EditText) gate.findViewById(R.id.edittext_year)).setText(String.valueOf(year));
		gate.findViewById(R.id.button_next).performClick();
		// Runs the looper after the click so the gate's reaction is in place before the caller
		// checks the dialog or the overlay.
		idle();
	}

	/** The More tab behind the parental gate, answered by an adult. */
	private static HomeActivity openMore() throws Exception {
		HomeActivity home = signedInHome().get();
		home.onMoreTouched(null);
		// The gate is the newest dialog after onMoreTouched, and an age of 35 passes it.
		answerGate(ShadowDialog.getLatestDialog(), 35);
		return home;
	}

	private static Intent click(HomeActivity home, int row) {
		// Each call consumes the Intent it returns, so the next click only sees Intents started
		// after this one; the result is null when the click started no activity.
		home.findViewById(row).performClick();
		idle();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void theParentalGateRefusesAChildAndOpensMoreForAnAdult() throws Exception {
		HomeActivity home = signedInHome().get();
		home.onMoreTouched(null);
		Dialog gate = ShadowDialog.getLatestDialog();
		// With age 8 the dialog must stay open, its error view must be visible, and no
		// MoreFragment may be shown.
		answerGate(gate, 8);
		assertTrue(gate.isShowing());
		assertEquals(View.VISIBLE, gate.findViewById(R.id.modal_content_error).getVisibility());
		assertFalse(overlay(home) instanceof MoreFragment);
		// The same dialog then takes an adult answer, closes, and the More overlay appears with
		// the version footer.
		answerGate(gate, 35);
		assertFalse(gate.isShowing());
		assertTrue(overlay(home) instanceof MoreFragment);
		assertEquals("Version 1.0", ((TextView) home.findViewById(R.id.menu_footer_version_string)).getText());
	}

	@Test
	public void feedbackWritesAnEmailWithTheDiagnostics() throws Exception {
		HomeActivity home = openMore();
		Intent chooser = click(home, R.id.menu_row_feedback);
		// The feedback row starts a chooser, and the SENDTO mail Intent is wrapped inside it as
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		Uri data = mail.getData();
		assertTrue(data.toString(), data.toString().startsWith("mailto:feedback@app.example?"));
		// The index of "body=" plus 5 skips that key, and everything after it is decoded as the
		// body. For a query ending in body=a%20b, the result is "a b". Any parameter placed after
		// body would be included too.
		String body = Uri.decode(data.toString().substring(data.toString().indexOf("body=") + 5));
		String userId = home.getServiceContainer().getAuthenticationManager().getUserId();
		// The diagnostics join the user id, "1.0 (1) BASE" and the Android version with " | ", and
		// the plan and install fields follow in the same way.
		assertTrue(body, body.contains(userId + " | 1.0 (1) BASE | Android "));
		assertTrue(body, body.contains(" | Plan: "));
		assertTrue(body, body.contains(" | Installed: "));
		// The subject must be the URL-encoded form of the string resource, not the raw text.
		assertTrue(data.toString().contains("subject=" + Uri.encode(home.getString(R.string.feedback_email_subject))));
	}

	@Test
	public void theRowsOpenWhatTheyName() throws Exception {
		HomeActivity home = openMore();
		// Each click is checked by the data URL of the Intent it started, taken in order.
		assertEquals("http://blog.storynest.example/", click(home, R.id.menu_row_farfaria_blog).getDataString());
		assertEquals("http://www.storynest.example/privacy.html",
				click(home, R.id.menu_row_legal_and_privacy).getDataString());
		// The share row also wraps its SEND Intent in a chooser.
		Intent share = click(home, R.id.menu_row_share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.storynest.example"));

		// The rating row shows a dialog rather than starting an activity. It is dismissed so that
		// the promo-code AlertDialog opened next is the latest dialog checked.
		click(home, R.id.menu_row_enjoying_farfaria);
		Dialog rating = ShadowDialog.getLatestDialog();
		assertTrue(rating.isShowing());
		rating.dismiss();
		click(home, R.id.menu_row_enter_promo_code);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		click(home, R.id.menu_row_reading_levels);
		assertTrue(overlay(home) instanceof ReadingLevelsFragment);
		// Robolectric's Activity.onBackPressed only finishes; the system pops the overlay.
		home.getFragmentManager().popBackStackImmediate();
		click(home, R.id.menu_row_login);
		assertTrue(overlay(home) instanceof LoginFragment);
		// Signed in by device, the e-mail form shows; after an e-mail log-in, the account.
		final View login = overlay(home).getView();
		assertEquals(View.VISIBLE, login.findViewById(R.id.form_login).getVisibility());
		((EditText) login.findViewById(R.id.edittext_email)).setText("reader@example.com");
		((EditText) login.findViewById(R.id.edittext_password)).setText("storytime");
		// The log-in answer comes back asynchronously, so the test polls until the logout form
		// shows instead of asserting right away.
		login.findViewById(R.id.button_login).performClick();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.findViewById(R.id.form_logout).getVisibility() == View.VISIBLE;
			}
		});
		// After the e-mail log-in, the account message names the address that was entered.
		assertTrue(((TextView) login.findViewById(R.id.text_message)).getText().toString().contains("reader@example.com"));
	}

	@Test
	public void theGuideShowsBundledPagesElseTheOnlinePageElseTheOfflinePage() throws Exception {
		// The activity is built directly with setup() instead of signedInHome(), which is enough
		// to host the guide dialog.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		FazGuideDialog guide = new FazGuideDialog(controller.get());
		guide.show();
		idle();
		WebView web = (WebView) guide.findViewById(R.id.faz_webview);
		// The first page is a bundled asset, and the WebView stays invisible while it loads.
		assertEquals("file:///android_asset/faz/intro.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, web.getVisibility());
		// Page completion is simulated by calling the client's onPageFinished directly. The 200 ms
		// of looper time lets any delayed reveal run before visibility is checked.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, guide.findViewById(R.id.faz_progress_bar).getVisibility());

		// The second tab is grade P.
		((ViewGroup) guide.findViewById(R.id.rainbar)).getChildAt(1).performClick();
		assertEquals("file:///android_asset/faz/grade-p.html", shadowOf(web).getLastLoadedUrl());

		// A level with no bundled page: the stand-in's page, then the offline page.
		WebPageLoader loader = new WebPageLoader((RainBar) guide.findViewById(R.id.rainbar), web,
				(ProgressBar) guide.findViewById(R.id.faz_progress_bar));
		loader.loadPage(ReaderLevels.levelFor('?'));
		// With a network, the URL is the base URL followed by a path and the client, version and
		// width query parameters.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(AppPrefs.BASE_URL + "faz/grade-??client=android&v=1&width="));
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the next load of the same level fall back to the
		// bundled offline page.
		shadowOf(cm).setActiveNetworkInfo(null);
		loader.loadPage(ReaderLevels.levelFor('?'));
		assertEquals("file:///android_asset/faz/faz_no_connection_page.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void storedEventsGoToTheServerAndStayWhileItIsDown() throws Exception {
		final SharedPreferences prefs = SessionManager.getPreferences(RuntimeEnvironment.getApplication());
		// One stored event under the key "iG", written as fields separated by '|': a leading 1, a
		// millisecond time, the label, and a query-string payload.
		prefs.edit().putString("iG", "1|1700000000000|story_events|story_id=s1&event_type=0").commit();
		// The server may already hold events from sign-in, so this count is the index at which the
		// first new event will appear.
		final int before = server.getEvents().size();
		final AppContext app = signedInHome().get().getServiceContainer();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends only when a new event has arrived and the tracker has stopped
				// sending, so the stored entry has been fully handled.
				return server.getEvents().size() > before && !app.getEventTracker().isSending();
			}
		});
		Map<String, String> sent = server.getEvents().get(before);
		assertEquals("story_events", sent.get("label"));
		assertEquals("s1", sent.get("story_id"));
		assertEquals("false", sent.get("is_subscribed_user"));
		assertEquals(app.getAuthenticationManager().getToken(), sent.get("auth_token"));
		// After a successful send, the key is left holding an empty string rather than being
		// removed.
		assertEquals("", prefs.getString("iG", null));

		server.stop();
		prefs.edit().putString("iG", "1|1700000000001|story_events|story_id=s2").commit();
		// With the server stopped, a new tracker is created so that a send is attempted. Once it
		// is idle, the stored line must be exactly what was written.
		final EventTracker tracker = new EventTracker(app);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !tracker.isSending();
			}
		});
		assertEquals("1|1700000000001|story_events|story_id=s2", prefs.getString("iG", null));

		// The server is restarted on the base URL's port and assigned back to the shared field. It
		// starts with no events, so the wait below expects exactly one.
		server = StandInServer.start(Uri.parse(AppPrefs.BASE_URL).getPort());
		// The tracker does not retry by itself in this test, so sendNext is called to send the
		// waiting entry.
		tracker.sendNext();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.getEvents().size() == 1 && !tracker.isSending();
			}
		});
		assertEquals("s2", server.getEvents().get(0).get("story_id"));
	}

	@Test
	public void sessionsCountOpensButNotShortPauses() throws Exception {
		ActivityController<HomeActivity> home = signedInHome();
		SessionManager sessions = home.get().getServiceContainer().getSessionManager();
		int opened = sessions.getSessionNumber();
		assertTrue(opened > 0);
		// A pause followed at once by a resume must keep the same session number.
		home.pause().resume();
		assertEquals(opened, sessions.getSessionNumber());
		home.pause();
		// The value under "Ne" is moved back by 16 × 60 × 1000 = 960,000 ms. That gap makes the
		// next resume count as a new session both overall and within the window.
		SessionManager.getPreferences(home.get()).edit()
				.putLong("Ne", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		home.resume();
		assertEquals(opened + 1, sessions.getSessionNumber());
		assertEquals(opened + 1, sessions.getSessionsInWindow());

		// Once the trial is over, one story opened today uses up the free story of the day.
		SubscriptionManager plan = home.get().getServiceContainer().getSubscriptionManager();
		// Moving the session start back one day and refreshing puts the plan past its trial while
		// the app is still usable. One recorded weekly session then makes canUseApp return false.
		sessions.setSessionStart(new DateTime().minusDays(1));
		plan.refreshSubscription();
		assertTrue(plan.canUseApp());
		sessions.recordWeeklySession();
		assertEquals(1, sessions.getSessionsThisWeek());
		assertFalse(plan.canUseApp());
	}

	@Test
	public void storyListsAskForPublishedStoriesOnly() throws Exception {
		AppContext app = signedInHome().get().getServiceContainer();
		final StoryList[] answer = new StoryList[1];
		StoriesRequest search = new StoriesRequest("lighthouse", StoriesRequest.SortOrder.TITLE,
				app.getAuthenticationManager().getToken(), 21, 1, new Response.Listener<StoryList>() {
					@Override
					public void onResponse(StoryList list) {
						answer[0] = list;
					}
				}, null);
		// The URL is checked before the request is sent, so the published filter is part of the
		// request itself.
		assertTrue(search.getUrl().contains("published=true"));
		// The request goes through the app's own Volley queue. The one-element array lets the
		// anonymous listener pass the result out to the polling condition.
		app.getNetworkManager().getRequestQueue().add(search);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
		// The stand-in's only lighthouse story is not published yet.
		assertEquals(0, answer[0].getCount());
	}
}
