/*
 * Robolectric tests of the story reader opened from the home screen. They cover edge taps that
 * turn pages, narration with word highlighting, the reading modes, the story-info popup, the free
 * user's takeover page, a failed load, offline reading and the open-story link. Network answers
 * arrive on other threads while the main looper is paused. So run() advances looper time in 20 ms
 * steps with short real sleeps, and until() polls a condition that way for at most 3000 steps.
 * openController goes through HomeActivity.openReader, skips an optional e-mail prompt, builds
 * ReaderActivity from the Intent the home activity started, and waits until the loading overlay is
 * gone or an error AlertDialog is showing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.views.IntroDialog;
import com.dorlero.farfaria.views.PromoContentView;
import com.dorlero.farfaria.views.StoryInfoPopup;
import com.dorlero.farfaria.views.book.CoverPageView;
import com.dorlero.farfaria.views.book.PostStoryPageView;
import com.dorlero.farfaria.views.book.SubscriptionTakeoverPageView;
import com.dorlero.farfaria.views.book.TextPageView;

import analytics.AnalyticsTracker;
import analytics.ReaderPresenter;
import analytics.ReadingHistoryStore;
import app.billing.FlavorConfig;
import app.core.AppPrefs;
import app.library.ContentUri;
import image.cache.ImageSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.appcelerator.kroll.KrollModule;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;
import support.AppTest;

/** The reader, opened from the home screen against the stand-in backend. */
public class ReaderTest extends AppTest {
	/**
	 * Story ids known to the server. PIP is also the story that is read with the network off.
	 */
	private static final String PIP = "5e1a00000000000000000001";
	private static final String OWL = "5e1a00000000000000000002";
	private static final String PUDDLE = "5e1a00000000000000000004";

	@Before
	public void quietHostAndSpeakers() {
		// The fired events persist across tests, so they are cleared to keep the event-order
		// assertion limited to one test.
		KrollModule.getFiredEvents().clear();
		// The device's decoder: every voice-over plays for five seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@Test
	public void storyOpensOnItsCoverAndTheNarrationLightsUpEachWord() throws Exception {
		ReaderActivity reader = open(signedInHome().get(), PIP);
		assertTrue(page(reader) instanceof CoverPageView);
		assertEquals("Written by Nell Arden\nIllustrated by Tomas Reyes", text(reader, R.id.cover_attrib));
		assertNotNull(((ImageView) page(reader).findViewById(R.id.cover_artwork)).getDrawable());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reading_mode_overlay).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.loading_overlay).getVisibility());

		reader.findViewById(R.id.button_read_to_me).performClick();
		untilPlaying(reader);
		tapEdge(reader, true);
		assertTrue(page(reader) instanceof TextPageView);
		assertEquals("Pip the hedgehog found a red hat by the old oak tree.", text(reader, R.id.page_text));
		// Each new highlighted word is recorded once, in order, until "hedgehog" has been lit.
		// This shows the narration moving through the sentence word by word from its start.
		final List<String> lit = new ArrayList<String>();
		until(() -> {
			String word = highlighted(reader);
			if (!word.isEmpty() && !lit.contains(word)) {
				lit.add(word);
			}
			return lit.contains("hedgehog");
		});
		assertEquals("[Pip, the, hedgehog]", lit.toString());
		// A tap on the left edge turns back from the first text page to the cover.
		tapEdge(reader, false);
		assertTrue(page(reader) instanceof CoverPageView);
	}

	@Test
	public void readingModesStartOverPauseAndResume() throws Exception {
		ActivityController<ReaderActivity> controller = openController(signedInHome().get(), PIP);
		ReaderActivity reader = controller.get();
		ReaderPresenter presenter = reader.getPresenter();
		// Read myself: pages turn in silence.
		reader.findViewById(R.id.button_read_myself).performClick();
		tapEdge(reader, true);
		// A second of looper time passes with no narration started in read-myself mode.
		run(1000);
		assertFalse(reader.getServiceContainer().getAudioPlayer().isPlaying());
		// The toolbar's audio button reads to the child from here on.
		reader.findViewById(R.id.button_audio_control).performClick();
		untilPlaying(reader);
		assertEquals(ReaderPresenter.ReadingMode.READ_TO_ME, presenter.getReadingMode());
		// Pausing the activity stops the audio, and resuming it starts the audio again.
		controller.pause();
		assertFalse(reader.getServiceContainer().getAudioPlayer().isPlaying());
		controller.resume();
		assertTrue(reader.getServiceContainer().getAudioPlayer().isPlaying());
		// Start over: back on the cover, silent, with the choice of modes again.
		reader.findViewById(R.id.button_start_over).performClick();
		run(200);
		assertTrue(page(reader) instanceof CoverPageView);
		assertFalse(reader.getServiceContainer().getAudioPlayer().isPlaying());
		assertEquals(ReaderPresenter.ReadingMode.READ_MYSELF, presenter.getReadingMode());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reading_mode_overlay).getVisibility());
		// Auto play turns the pages by itself up to the end page, which is not turned past.
		reader.findViewById(R.id.button_auto_play).performClick();
		until(() -> page(reader) instanceof PostStoryPageView);
		assertEquals("Pip Finds a Hat", text(reader, R.id.book_title));
		// A back tap on the end page also leaves the reader on that page.
		tapEdge(reader, false);
		assertTrue(page(reader) instanceof PostStoryPageView);
	}

	@Test
	public void openingTheMidpointTheFavoriteAndLeavingReachTheHost() throws Exception {
		ActivityController<ReaderActivity> controller = openController(signedInHome().get(), PUDDLE);
		ReaderActivity reader = controller.get();
		reader.findViewById(R.id.button_read_myself).performClick();
		tapEdge(reader, true);
		reader.findViewById(R.id.button_favorite).performClick();
		assertTrue(reader.findViewById(R.id.button_favorite).isActivated());
		reader.findViewById(R.id.button_exit).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(13107, shadowOf(reader).getResultCode());
		// Destroying the activity fires the last read event. The expected list records opening at
		// 0 percent, a 50 percent event after one turn, the favorite, and then the closing event,
		// still at 50 percent.
		controller.pause().stop().destroy();
		assertEquals("[read={storyId=" + PUDDLE + ", percentage=0, event=0},"
				+ " read={storyId=" + PUDDLE + ", percentage=50, event=1},"
				+ " favorite={storyId=" + PUDDLE + "},"
				+ " read={storyId=" + PUDDLE + ", percentage=50, event=2}]", KrollModule.getFiredEvents().toString());
	}

	@Test
	public void theBadgeOpensTheStoryInfoAfterTheFirstIntro() throws Exception {
		ReaderActivity reader = open(signedInHome().get(), OWL);
		reader.findViewById(R.id.button_read_to_me).performClick();
		untilPlaying(reader);
		// A tap on the badge shows the one-time intro first and pauses the narration.
		reader.findViewById(R.id.cover_badge_layout).performClick();
		run(200);
		// The narration holds while the reader looks at the level.
		assertFalse(reader.getServiceContainer().getAudioPlayer().isPlaying());
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro instanceof IntroDialog);
		intro.dismiss();
		run(200);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof StoryInfoPopup);
		// The popup shows the score and word count from the story's data, plus the bundled grade
		// page.
		assertEquals("260L", ((TextView) info.findViewById(R.id.faz_detail_score_value)).getText().toString());
		assertEquals("47", ((TextView) info.findViewById(R.id.faz_detail_word_count_value)).getText().toString());
		assertEquals("file:///android_asset/faz/grade-p.html",
				shadowOf((WebView) info.findViewById(R.id.faz_webview)).getLastLoadedUrl());
		info.findViewById(R.id.button_cancel).performClick();
		assertFalse(info.isShowing());
		// Closing the info lets the narration go on.
		untilPlaying(reader);
		// The intro is shown once only.
		reader.findViewById(R.id.cover_badge_layout).performClick();
		run(200);
		assertTrue(ShadowDialog.getLatestDialog() instanceof StoryInfoPopup);
		ShadowDialog.getLatestDialog().dismiss();
		// The next page is read too, and the audio button still pauses and plays.
		tapEdge(reader, true);
		untilPlaying(reader);
		reader.findViewById(R.id.button_audio_control).performClick();
		assertFalse(reader.getServiceContainer().getAudioPlayer().isPlaying());
		reader.findViewById(R.id.button_audio_control).performClick();
		untilPlaying(reader);
	}

	@Test
	public void autoPlayReachesTheEndPageAfterTheStoryInfoWasOpenedAndClosed() throws Exception {
		ReaderActivity reader = open(signedInHome().get(), OWL);
		reader.findViewById(R.id.button_auto_play).performClick();
		untilPlaying(reader);
		reader.findViewById(R.id.cover_badge_layout).performClick();
		run(200);
		// The first time the intro comes before the info.
		ShadowDialog.getLatestDialog().dismiss();
		run(200);
		assertTrue(ShadowDialog.getLatestDialog() instanceof StoryInfoPopup);
		ShadowDialog.getLatestDialog().dismiss();
		until(() -> page(reader) instanceof PostStoryPageView);
	}

	@Test
	public void aFreeUserPastTheGateGetsThePreviewEndingInTheTakeover() throws Exception {
		// Sixteen days later: the fifteen-day trial is over.
		DateTimeUtils.setCurrentMillisOffset(16L * 24 * 60 * 60 * 1000);
		try {
			HomeActivity home = signedInHome().get();
			// Today's free story is read whole: cover, two pages, end page.
			assertEquals(4, open(home, PUDDLE).getPresenter().getPageCount());
			ReaderActivity reader = open(home, OWL);
			// The second story is cut to three pages, and after two forward taps the reader is on
			// the takeover page.
			assertEquals(3, reader.getPresenter().getPageCount());
			reader.findViewById(R.id.button_read_myself).performClick();
			tapEdge(reader, true);
			tapEdge(reader, true);
			assertTrue(page(reader) instanceof SubscriptionTakeoverPageView);
			ViewGroup overlay = (ViewGroup) reader.findViewById(R.id.loading_overlay);
			assertEquals(View.VISIBLE, overlay.getVisibility());
			// The promotion view is the overlay's second child.
			assertTrue(overlay.getChildAt(1) instanceof PromoContentView);
			assertEquals(View.VISIBLE, reader.findViewById(R.id.button_close_takeover).getVisibility());
			// A back tap does not leave the takeover page, and only its close button ends the
			// reader.
			tapEdge(reader, false);
			assertTrue(page(reader) instanceof SubscriptionTakeoverPageView);
			reader.findViewById(R.id.button_close_takeover).performClick();
			assertTrue(reader.isFinishing());
			assertEquals(13107, shadowOf(reader).getResultCode());
		} finally {
			// The clock offset is reset in finally, so the next tests see system time even if this
			// one fails.
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	public void aStoryTheBackendDoesNotKnowShowsTheLoadFailureDialog() throws Exception {
		ReaderActivity reader = open(signedInHome().get(), "5e1a0000000000000000ffff");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.error_loading_story_message), shadowOf(dialog).getMessage().toString());
		// When the load fails, no presenter is created.
		assertNull(reader.getPresenter());
		// A free-trial build's keyboard shortcuts wait for a story.
		FlavorConfig.isFreeTrial = true;
		try {
			assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		} finally {
			FlavorConfig.isFreeTrial = false;
		}
		// The dialog's negative button closes the reader after a little looper time.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(100);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aStoryReadToTheEndOffersTheSubscriptionAndIsRecentlyReadOnTheHomePage() throws Exception {
		HomeActivity home = signedInHome().get();
		ReaderActivity reader = open(home, PUDDLE);
		// Opening the story already puts it first in the reading history.
		assertEquals("The Princess and the Puddle", new ReadingHistoryStore(home).getHistory().get(0).getTitle());
		reader.findViewById(R.id.button_read_myself).performClick();
		tapEdge(reader, true);
		tapEdge(reader, true);
		tapEdge(reader, true);
		// Three forward taps go from the cover through the two pages to the end page of this
		// four-page story.
		assertTrue(page(reader) instanceof PostStoryPageView);
		// An unpaid reader is offered the subscription once, at the store's price; it leads to the
		// promo page.
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("$4.99", ((TextView) offer.findViewById(R.id.popup_psp_promo_price_label)).getText().toString());
		offer.findViewById(R.id.button_subscribe).performClick();
		assertEquals(Uri.parse("storyapp://openSub"), shadowOf(reader).getNextStartedActivity().getData());
		home.onHomeTouched(null);
		// The texts found under the decor view are searched for the heading, and the title is the
		// text that follows it.
		until(() -> texts(home.getWindow().getDecorView()).contains("Recently Read"));
		List<String> shown = texts(home.getWindow().getDecorView());
		assertEquals("The Princess and the Puddle", shown.get(shown.indexOf("Recently Read") + 1));
	}

	@Test
	public void theBundledStoryIsReadOffline() throws Exception {
		HomeActivity home = signedInHome().get();
		server.stop();
		try {
			// Only this activity's ConnectivityManager is cleared, and the server is stopped, so
			// nothing can be fetched.
			shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			ReaderActivity reader = open(home, PIP);
			assertEquals(5, reader.getPresenter().getPageCount());
			assertEquals("Written by Nell Arden\nIllustrated by Tomas Reyes", text(reader, R.id.cover_attrib));
			// Its art and narration are bundled under the names the default backend root gives them.
			ImageSource bundle = reader.getServiceContainer().getAssetCache();
			// Indexes 1 to 3 are the story pages of this five-page book, between the cover and the
			// end page.
			for (int i = 0; i < 3; i++) {
				BasePage storyPage = (BasePage) reader.getPresenter().getPage(i + 1);
				assertNotNull(bundle.openPlayer(atDefaultRoot(storyPage.getUri())));
				assertNotNull(bundle.decodeBitmap(atDefaultRoot(storyPage.getBackgroundImage()), 1));
			}
		} finally {
			// The server is restarted and assigned back to the shared field in finally.
			server = StandInServer.start(Uri.parse(AppPrefs.BASE_URL).getPort());
		}
	}

	@Test
	public void theOpenStoryLinkOpensTheReader() throws Exception {
		ActivityController<HomeActivity> home = signedInHome();
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=" + OWL)));
		run(100);
		// The link does not open the reader directly. It makes the home activity start
		// ReaderActivity with the id as an extra.
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(OWL, next.getStringExtra("com.dorlero.farfaria.StoryId"));
	}

	private static ContentUri atDefaultRoot(ContentUri uri) {
		// Replaces the configured base URL with the fixed root written here, so the URI names the
		// file the way the bundled assets store it. The rest of the path is kept unchanged.
		return ContentUri.fromString(uri.getOriginal().replace(AppPrefs.BASE_URL, "http://localhost:8733/"));
	}

	/** Lets the main looper's clock run on, 20 ms at a time, while the network answers. */
	private static void run(int millis) throws Exception {
		// Runs millis / 20 steps, so run(100) advances five 20 ms steps and any value under 20
		// runs none. The 5 ms sleep gives network threads real time to post their replies.
		for (int i = 0; i < millis / 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	/** Runs the clock on until the condition holds, for at most a minute of it. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so a condition that already holds returns at
		// once. 3000 steps of 20 ms is 60 seconds of looper time, after which the assertion fails
		// the test.
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 3000);
			run(20);
		}
	}

	private static void untilPlaying(ReaderActivity reader) throws Exception {
		until(() -> reader.getServiceContainer().getAudioPlayer().isPlaying());
	}

	private static ReaderActivity open(HomeActivity home, String id) throws Exception {
		return openController(home, id).get();
	}

	/** Opens a story from the home screen; the one-time e-mail prompt before it is skipped. */
	private static ActivityController<ReaderActivity> openController(HomeActivity home, String id) throws Exception {
		// openReader only starts an Intent, and the ReaderActivity is built by hand from it below.
		home.openReader(id, null, AnalyticsTracker.StorySelectLocation.FEATURED, null, false);
		run(100);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The latest dialog may be absent, closed or unrelated, so only a showing dialog that has
		// the skip button is treated as the prompt.
		if (prompt != null && prompt.isShowing() && prompt.findViewById(R.id.button_email_collection_skip) != null) {
			prompt.findViewById(R.id.button_email_collection_skip).performClick();
			run(100);
		}
		final ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// Shown once the story and enough of its art are in, or the load failed.
		until(() -> reader.get().findViewById(R.id.loading_overlay).getVisibility() == View.GONE
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return reader;
	}

	/** A tap near the right edge turns forward, near the left edge back. */
	private static void tapEdge(ReaderActivity reader, boolean forward) throws Exception {
		// Touches go to the parent of the left page holder, the view that spans the pages.
		View pages = (View) reader.findViewById(R.id.page_holder_left).getParent();
		// The tap is placed 5 px in from the right edge to go forward, or 5 px in from the left
		// edge to go back, at a height of 100.
		float x = forward ? pages.getWidth() - 5 : 5;
		long now = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		// A down and an up 50 ms apart at the same point make a single tap.
		pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
		// Past the double-tap window, so the next tap is a tap of its own.
		run(400);
	}

	private static View page(ReaderActivity reader) {
		// The current page is the first child of the left page holder.
		return ((ViewGroup) reader.findViewById(R.id.page_holder_left)).getChildAt(0);
	}

	private static String text(ReaderActivity reader, int id) {
		return ((TextView) page(reader).findViewById(id)).getText().toString();
	}

	/**
	 * Returns the text under the first ForegroundColorSpan found, which is the word the narration
	 * has lit. The result is empty when the text is not Spanned or has no such span.
	 */
	private static String highlighted(ReaderActivity reader) {
		CharSequence text = ((TextView) page(reader).findViewById(R.id.page_text)).getText();
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned) text;
			for (ForegroundColorSpan span : spanned.getSpans(0, text.length(), ForegroundColorSpan.class)) {
				return text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
			}
		}
		return "";
	}

	/**
	 * Collects the text of every TextView in a depth-first walk, placing a parent's text before
	 * its children's in child order. This order lets a caller take the text that follows a
	 * heading.
	 */
	private static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		if (view instanceof TextView) {
			found.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
