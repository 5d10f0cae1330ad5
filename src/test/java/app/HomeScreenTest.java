/*
 * Drives the home activity through Robolectric to check the Home page sections and their clicks,
 * deep links and the grown-up gate, the search snapshot and back stack, the first-run dialogs, tab
 * visibility by subscription and the kept sort order. Each test starts from signedInHome, and
 * three of the four first close the first-run welcome with leaveWelcomeForTheMap, since the tabs
 * are checked from the map it opens. Asynchronous work is waited on by running the main looper.
 * settle runs it for a fixed span. await is given a condition that advances the looper by 100 ms
 * each time it is checked. Recursive helpers find views by type or by exact text.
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
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.data.json.SectionItem;
import com.dorlero.farfaria.data.json.Summary;
import com.dorlero.farfaria.views.BookCoverView;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.dorlero.farfaria.views.FadingNetworkImageView;
import com.dorlero.farfaria.views.IntroDialog;
import com.google.gson.Gson;

import analytics.ReadingHistoryStore;
import analytics.SubscriptionManager;
import app.billing.DatePickerHelper;
import app.bookshelf.FazGuideDialog;
import app.bookshelf.HomeFragment;
import app.bookshelf.MapOverlayFragment;
import app.bookshelf.SearchFragment;
import app.bookshelf.WelcomeFragment;
import app.network.StoriesRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import support.AppTest;

public class HomeScreenTest extends AppTest {

	@Test
	public void homePageBuildsTheStandInsSectionsAndItsClicksOpenStoriesSearchAndLinks() throws Exception {
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		leaveWelcomeForTheMap(home);
		int[] tabs = {R.id.button_home, R.id.button_explore, R.id.button_subscribe, R.id.button_more};
		for (int tab : tabs) {
			assertEquals(View.VISIBLE, home.findViewById(tab).getVisibility());
		}
		// A trial is not paid: Subscribe shows and Favorites does not.
		assertEquals(View.GONE, home.findViewById(R.id.button_favorites).getVisibility());

		home.findViewById(R.id.button_home).performClick();
		// awaitSections returns only once the progress bar is gone, so the child count below sees
		// the finished sections rather than a partial build.
		final ViewGroup sections = awaitSections(home);
		assertTrue(home.findViewById(R.id.button_home).isSelected());
		assertFalse(home.findViewById(R.id.button_explore).isSelected());
		// Featured carousel, Most Popular squares, New Stories books, First Readers rectangles; the
		// Recently Read placeholder adds nothing while the history is empty.
		assertEquals(4, sections.getChildCount());
		CarouselView carousel = (CarouselView) sections.getChildAt(0);
		assertEquals(3, carousel.indicatorContainer.getChildCount());
		assertEquals(1, viewsOf(carousel.pager, BookCoverView.class).size());
		// A return to the front rebuilds the sections and lets go of the old carousel's pages.
		controller.pause().resume();
		// The identity check proves that a new carousel was built and the old view was not reused;
		// the count alone would pass with the old one.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return sections.getChildCount() == 4 && sections.getChildAt(0) != carousel;
			}
		});
		// carousel still refers to the old view captured above, so this reads the adapter of a
		// carousel that is no longer in the container.
		assertNull(carousel.pager.getAdapter());
		assertEquals("Most Popular", title(sections.getChildAt(1)));
		assertEquals("New Stories", title(sections.getChildAt(2)));
		assertEquals("First Readers", title(sections.getChildAt(3)));
		// These are final because the anonymous condition below reads them.
		final List<BookView> books = viewsOf(sections.getChildAt(2), BookView.class);
		final List<FadingNetworkImageView> tiles = viewsOf(sections.getChildAt(1), FadingNetworkImageView.class);
		assertEquals(5, books.size());
		assertEquals(5, tiles.size());
		// Clicks are made only after the first cover and tile have drawables, so they hit loaded
		// items.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return books.get(0).getFullImage().getDrawable() != null && tiles.get(0).getDrawable() != null;
			}
		});

		books.get(0).performClick();
		// readerOpened takes the intent off Robolectric's started-activity queue, so the next read
		// sees only later starts.
		assertEquals(books.get(0).getStoryInfo().getId(), readerOpened(home).getStringExtra("com.dorlero.farfaria.StoryId"));
		tiles.get(1).performClick();
		// A Most Popular tile opens the reader too; its story id is not checked.
		readerOpened(home);

		HomeFragment page = (HomeFragment) overlay(home);
		// A link with the app's own scheme starts HomeActivity again rather than a browser.
		page.handleSectionItemClick(new Gson().fromJson("{\"url\":\"farfaria://openStory?id=x\"}", SectionItem.class));
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), link.getComponent().getClassName());
		// A link without a scheme is no deep link: it waits for a grown-up too.
		page.handleSectionItemClick(new Gson().fromJson("{\"url\":\"/stories\"}", SectionItem.class));
		assertNull(shadowOf(home).getNextStartedActivity());
		// The gate dialog from the scheme-less link is closed here, so the latest dialog below is
		// the one opened for the https link.
		ShadowDialog.getLatestDialog().dismiss();
		page.handleSectionItemClick(new Gson().fromJson("{\"url\":\"https://example.com/\"}", SectionItem.class));
		assertNull("the browser waits for a grown-up", shadowOf(home).getNextStartedActivity());
		Dialog gate = ShadowDialog.getLatestDialog();
		((TextView) gate.findViewById(R.id.edittext_year)).setText("1980");
		gate.findViewById(R.id.button_next).performClick();
		assertEquals("https://example.com/", shadowOf(home).getNextStartedActivity().getDataString());

		home.findViewById(R.id.button_search).performClick();
		settle();
		assertTrue(overlay(home) instanceof SearchFragment);
		assertFalse(home.findViewById(R.id.button_home).isSelected());
		BitmapDrawable snapshot = (BitmapDrawable) ((ImageView) home.findViewById(R.id.mask)).getDrawable();
		int banner = home.getResources().getDimensionPixelOffset(R.dimen.fragment_search_banner_height);
		// Integer division applies: a banner of 100 px gives a snapshot 100 + 33 = 133 px high, as
		// wide as the layout.
		assertEquals(banner + banner / 3, snapshot.getBitmap().getHeight());
		assertEquals(home.findViewById(R.id.layout).getWidth(), snapshot.getBitmap().getWidth());

		// Back walks the back stack: search, then the Home page, then the map.
		home.onBackPressed();
		settle();
		assertTrue(overlay(home) instanceof HomeFragment);
		assertTrue(home.findViewById(R.id.button_home).isSelected());
		home.onBackPressed();
		settle();
		assertTrue(overlay(home) instanceof MapOverlayFragment);
		assertTrue(home.findViewById(R.id.button_explore).isSelected());
		// Backing out to the map leaves the activity running.
		assertFalse(home.isFinishing());
	}

	@Test
	public void emptySectionsShowNothingAndNoErrorWhileTheHistoryGivesRecentlyRead() throws Exception {
		// A day before any story was published: every section the stand-in sends is empty.
		DatePickerHelper.selectedDate = new GregorianCalendar(2000, Calendar.JANUARY, 1);
		// selectedDate is static, so the finally block clears it for the tests that follow.
		try {
			ActivityController<HomeActivity> controller = signedInHome();
			HomeActivity home = controller.get();
			leaveWelcomeForTheMap(home);
			// Kept to prove below that empty sections open no error dialog.
			Dialog before = ShadowDialog.getLatestDialog();
			home.findViewById(R.id.button_home).performClick();
			ViewGroup sections = awaitSections(home);
			assertEquals(0, sections.getChildCount());
			assertEquals(View.GONE, home.findViewById(R.id.sections_progress_text).getVisibility());
			assertEquals("2000-01-01", ((TextView) home.findViewById(R.id.home_time_travel_date)).getText().toString());
			assertTrue(ShadowDialog.getLatestDialog() == before);

			new ReadingHistoryStore(home).addToHistory(new Gson().fromJson(
					"{\"id\":\"s1\",\"title\":\"Moon Soup\",\"thumb\":\"http://localhost/s1.png\"}", Summary.class));
			// Every return to the front reloads the sections.
			controller.pause().resume();
			settle();
			// The container found before the resume is the same view that gets refilled, now with
			// the one history section.
			assertEquals(1, sections.getChildCount());
			assertEquals("Recently Read", title(sections.getChildAt(0)));
			BookView book = viewsOf(sections.getChildAt(0), BookView.class).get(0);
			assertEquals("s1", book.getStoryInfo().getId());
		} finally {
			DatePickerHelper.selectedDate = null;
		}
	}

	@Test
	public void welcomeTypesFollowTheRunOnceTrackerAndTheIntroThenOpenTheCurrentPage() throws Exception {
		// First run: the one-book-a-day welcome; trying a free book goes to the map.
		HomeActivity first = signedInHome().get();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertNotNull(withText(welcome.getWindow().getDecorView(), "Welcome!"));
		leaveWelcomeForTheMap(first);
		// Leaving the welcome for the map puts no page in the bookshelf container.
		assertNull(first.getFragmentManager().findFragmentById(R.id.bookshelf_container));

		// Second run: the reading-level intro, then the guide, then the current page (Home).
		HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle();
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro instanceof IntroDialog && intro.isShowing());
		intro.findViewById(R.id.faz_button_next).performClick();
		settle();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof FazGuideDialog && guide.isShowing());
		// No page is opened while the guide is showing; closing it opens Home.
		assertNull(overlay(second));
		guide.findViewById(R.id.button_cancel).performClick();
		settle();
		assertTrue(overlay(second) instanceof HomeFragment);
		assertTrue(second.findViewById(R.id.button_home).isSelected());

		// Third run: no dialog. While the store's prices load (its task held here), the welcome
		// page's own button puts it on the back stack; Back brings it back and it goes on to the
		// Home page.
		final List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask started from here on is held and not run, so the store's price load is
		// still pending when the welcome button is clicked.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(third.getFragmentManager().findFragmentById(R.id.bookshelf_container) instanceof WelcomeFragment);
		third.findViewById(R.id.button_try_free).performClick();
		// The default executor is restored before the held tasks run; they run on the real thread
		// pool, and settle's sleeps give them time to finish.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		}
		settle();
		assertFalse(third.getBillingHandler().getState().isActive());
		// The one back stack entry is the welcome page pushed by its own button.
		assertEquals(1, third.getFragmentManager().getBackStackEntryCount());
		assertNull(overlay(third));
		// Still the second run's guide: the third run opened no dialog.
		assertTrue(ShadowDialog.getLatestDialog() == guide);
		third.onBackPressed();
		settle();
		assertTrue(overlay(third) instanceof HomeFragment);
		assertTrue(ShadowDialog.getLatestDialog() == guide);
	}

	@Test
	public void tabsFollowTheSubscriptionAndTheSortOrderIsKept() throws Exception {
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		View subscribe = home.findViewById(R.id.button_subscribe);
		View favorites = home.findViewById(R.id.button_favorites);
		SubscriptionManager subscriptions = home.getServiceContainer().getSubscriptionManager();

		subscriptions.setTemporaryExpiry(DateTime.now().plusDays(1));
		// Without a pause or resume, the tabs change as soon as the expiry moves one day ahead.
		assertEquals(View.GONE, subscribe.getVisibility());
		assertEquals(View.VISIBLE, favorites.getVisibility());
		// A change while paused is not heard, and the resume applies it.
		controller.pause();
		subscriptions.setTemporaryExpiry(DateTime.now().minusDays(1));
		assertEquals(View.GONE, subscribe.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, subscribe.getVisibility());
		assertEquals(View.GONE, favorites.getVisibility());

		// The sort order outlives the activity: a newly built one reads it back.
		home.setMode(StoriesRequest.SortOrder.PUBLISHED);
		HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(StoriesRequest.SortOrder.PUBLISHED, next.getMode());
	}

	/** The first-run welcome dialog's "Try one free book a day" closes it and opens the map. */
	private static void leaveWelcomeForTheMap(HomeActivity home) throws Exception {
		Dialog welcome = ShadowDialog.getLatestDialog();
		// withText searches the dialog's decor view, and buttons are TextViews, so the button is
		// found by its label.
		withText(welcome.getWindow().getDecorView(), "Try one free book a day").performClick();
		settle();
		assertFalse(welcome.isShowing());
		assertTrue(overlay(home) instanceof MapOverlayFragment);
		assertTrue(home.findViewById(R.id.button_explore).isSelected());
	}

	private static ViewGroup awaitSections(final HomeActivity home) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				View progress = home.findViewById(R.id.sections_progress_bar);
				// A null progress bar means the page is not inflated yet, so it counts as not
				// done.
				return progress != null && progress.getVisibility() == View.GONE;
			}
		});
		// This is the container itself, so callers can keep it and watch it refill after later
		// reloads.
		return (ViewGroup) home.findViewById(R.id.sections_container);
	}

	private static Intent readerOpened(Activity home) {
		Intent reader = shadowOf(home).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		return reader;
	}

	/** Runs the main looper, and its clock, for a second. */
	private static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			// 20 steps of 50 ms advance the looper clock by one second, and the 10 ms real sleeps,
			// 200 ms in all, let background threads post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static Fragment overlay(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private static String title(View section) {
		return ((TextView) section.findViewById(R.id.section_title)).getText().toString();
	}

	/**
	 * Walks depth-first with the root first, so index 0 is the first match in tree order. A root
	 * of the type is included, and a leaf view gives a list of at most one.
	 */
	private static <T extends View> List<T> viewsOf(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private static View withText(View root, String text) {
		// Returns the first TextView in tree order whose text matches exactly, or null.
		for (TextView view : viewsOf(root, TextView.class)) {
			if (view.getText().toString().equals(text)) {
				return view;
			}
		}
		return null;
	}
}
