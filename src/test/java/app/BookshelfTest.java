package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.data.json.Book;

import com.google.gson.Gson;

import analytics.SessionManager;
import app.bookshelf.FavoritesFragment;
import app.bookshelf.SearchFragment;
import app.bookshelf.SortFragment;
import app.bookshelf.ThemedBookListFragment;
import app.core.AppPrefs;
import app.library.BookshelfSection;
import app.library.ParcelableShelf;
import app.network.StoriesRequest;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;
import support.AppTest;

public class BookshelfTest extends AppTest {

	@Test
	public void aThemedShelfPagesItsStoriesFromTheStandIn() throws Exception {
		// The first page shows 21 stories. After page 2 loads the grid holds 25, two more than the
		// 23 added here, and "The Owl Who Counted Stars" comes last.
		server.addStories("Animal Kingdom", 23);
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		Fragment shelf = openLink(controller, "openTheme?theme=Animal%20Kingdom");
		assertTrue(shelf instanceof ThemedBookListFragment);
		View view = shelf.getView();
		final GridView grid = (GridView) view.findViewById(R.id.grid);
		awaitCount(grid, 21);

		// The land's bundled logo and its accent gradient.
		assertNotNull(((ImageView) view.findViewById(R.id.bookshelf_logo)).getDrawable());
		assertEquals(View.GONE, view.findViewById(R.id.bookshelf_name).getVisibility());
		// The shelf background runs from white to the land's accent colour, both fully opaque.
		assertArrayEquals(new int[] {0xFFFFFFFF, 0xFF43A047}, ((GradientDrawable) view.getBackground()).getColors());

		// Scrolling to the end asks for page 2, and the indicator shows while it loads.
		scrollToEnd(grid);
		assertEquals(View.VISIBLE, view.findViewById(R.id.loading_indicator).getVisibility());
		assertEquals(home.getString(R.string.bookshelf_loading_indicator_loading),
				((TextView) view.findViewById(R.id.loading_indicator_text)).getText().toString());
		awaitCount(grid, 25);
		assertEquals("Animal Kingdom 21", title(grid, 20));
		assertEquals("The Owl Who Counted Stars", title(grid, 24));

		// A tap opens the reader on that story.
		grid.performItemClick(null, 21, 0);
		Intent reader = shadowOf(home).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(((Book) grid.getAdapter().getItem(21)).getId(), reader.getStringExtra("com.dorlero.farfaria.StoryId"));

		// The logo's fifth tap drops the shelf into the physics world.
		View logo = view.findViewById(R.id.bookshelf_logo);
		// Four taps still leave the grid visible. Only the fifth tap swaps it for the falling
		// books.
		for (int i = 0; i < 4; i++) {
			logo.performClick();
		}
		assertEquals(View.VISIBLE, grid.getVisibility());
		logo.performClick();
		assertEquals(View.GONE, grid.getVisibility());
		float top = logo.getY();
		// This advances the main looper's clock by one second, so the animation frames get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Books start with random speeds and may knock it about, but it moves.
		assertTrue(logo.getY() != top);
	}

	@Test
	public void aLoadErrorShowsADialogWhoseOkClosesTheShelf() throws Exception {
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		// With the server stopped, the shelf's request fails. The finally block restarts a server
		// on the port BASE_URL names, even if the wait throws, so later requests have something to
		// reach.
		server.stop();
		try {
			openLink(controller, "openTheme?theme=Bedtime%20Bluffs");
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
		} finally {
			server = StandInServer.start(Uri.parse(AppPrefs.BASE_URL).getPort());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.bookshelf_load_failed_message), shadowOf(dialog).getMessage().toString());
		// The test treats the negative button as OK. After one more second of idling, the overlay
		// container must be empty.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, home.getFragmentManager().findFragmentById(R.id.overlay_container));
	}

	@Test
	public void aSortOrderChangesTheOrderShown() throws Exception {
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		Fragment shelf = openLink(controller, "openTheme?theme=Fairy%20Tales%20Falls");
		GridView grid = (GridView) shelf.getView().findViewById(R.id.grid);
		// This theme holds two stories. Under the default title A–Z order, "The Goose Girl's
		// Ribbon" comes first.
		awaitCount(grid, 2);
		assertEquals("The Goose Girl's Ribbon", title(grid, 0));

		shelf.getView().findViewById(R.id.button_sort).performClick();
		idle();
		// The picker opens over the shelf, in the shelf's own container, with the current order marked.
		Fragment sort = home.getFragmentManager().findFragmentById(shelf.getId());
		assertTrue(sort instanceof SortFragment);
		assertTrue(sort.getView().findViewById(R.id.sort_row_title_a_z).isSelected());

		sort.getView().findViewById(R.id.sort_row_newest).performClick();
		awaitTitle(grid, 0, "The Princess and the Puddle");
		assertEquals("The Goose Girl's Ribbon", title(grid, 1));
		// Back took the picker away, and the order is kept for the next start.
		assertEquals(shelf, home.getFragmentManager().findFragmentById(shelf.getId()));
		// A fresh activity reads the saved order back. Choosing "newest" is stored as PUBLISHED.
		HomeActivity next = Robolectric.buildActivity(HomeActivity.class).create().get();
		assertEquals(StoriesRequest.SortOrder.PUBLISHED, next.getMode());
	}

	@Test
	public void aNewSortOrderOnAShelfScrolledToItsEndAsksOnlyForItsOwnPages() throws Exception {
		// There are 27 stories, so page 1 holds 21. The wait below is only for page 2 to have
		// appended something.
		server.addStories("Bedtime Bluffs", 27);
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		Fragment shelf = openLink(controller, "openTheme?theme=Bedtime%20Bluffs");
		final GridView grid = (GridView) shelf.getView().findViewById(R.id.grid);
		awaitCount(grid, 21);
		scrollToEnd(grid);
		await(() -> grid.getAdapter().getCount() > 21);
		// The item count and the number of queries are recorded before the order changes. Only
		// queries made after this point are checked at the end.
		int stories = grid.getAdapter().getCount();
		int asked = server.getStoryQueries().size();

		shelf.getView().findViewById(R.id.button_sort).performClick();
		idle();
		home.getFragmentManager().findFragmentById(shelf.getId()).getView().findViewById(R.id.sort_row_most_popular).performClick();
		awaitTitle(grid, 0, "Moon Soup");
		assertEquals("Bedtime Bluffs 27", title(grid, 1));
		// Scrolling loads the new order's page 2, and nothing past the last page.
		scrollToEnd(grid);
		// In the new order the grid must grow back to the same total, which shows that page 2 was
		// fetched again.
		awaitCount(grid, stories);
		// A second scroll at the real end must not ask for a page 3.
		scrollToEnd(grid);
		idle();
		List<Map<String, String>> queries = server.getStoryQueries();
		List<String> pages = new ArrayList<String>();
		// The expected result is exactly two queries, page 1 and page 2, both ordered by
		// read_count.
		for (Map<String, String> query : queries.subList(asked, queries.size())) {
			pages.add(query.get("order_by") + " page " + query.get("page"));
		}
		assertEquals("[read_count page 1, read_count page 2]", pages.toString());
	}

	@Test
	public void searchFindsStoriesOrSaysThereAreNone() throws Exception {
		List<String> recent = new ArrayList<String>();
		// Eight earlier searches, q1 to q8, are stored as a JSON list under "CO" before the
		// activity starts, so they show up as eight buttons.
		for (int i = 1; i <= 8; i++) {
			recent.add("q" + i);
		}
		SessionManager.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("CO", new Gson().toJson(recent)).apply();
		HomeActivity home = signedInHome().get();
		home.onExploreTouched(null);
		idle();
		overlay(home).getView().findViewById(R.id.button_search).performClick();
		idle();
		SearchFragment search = (SearchFragment) overlay(home);
		View view = search.getView();
		assertNotNull(((ImageView) view.findViewById(R.id.mask)).getDrawable());
		ViewGroup recentButtons = (ViewGroup) view.findViewById(R.id.recent_buttons);
		assertEquals(8, recentButtons.getChildCount());
		assertEquals("q1", ((Button) recentButtons.getChildAt(0)).getText().toString());

		EditText field = (EditText) view.findViewById(R.id.edittext_search);
		GridView grid = (GridView) view.findViewById(R.id.grid);
		TextView count = (TextView) view.findViewById(R.id.search_result_count);
		field.setText("owl");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitCount(grid, 1);
		assertEquals("The Owl Who Counted Stars", title(grid, 0));
		assertEquals("We found 1 STORY for \"owl\"", count.getText().toString());
		// Newest first, at most 8: the oldest one goes.
		recent.add(0, "owl");
		recent.remove(8);
		assertEquals(recent, search.loadRecentSearches());

		field.setText("zebra");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitVisible(view.findViewById(R.id.search_no_results));
		assertEquals(View.GONE, count.getVisibility());
		assertEquals(0, grid.getAdapter().getCount());

		// A query without a letter or digit is refused.
		field.setText("  ");
		// Because this blank query is refused, "zebra" must still head the recent list.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("zebra", search.loadRecentSearches().get(0));

		// A suggestion searches for its label.
		((ViewGroup) view.findViewById(R.id.suggestion_buttons)).getChildAt(0).performClick();
		awaitCount(grid, 1);
		assertEquals("The Princess and the Puddle", title(grid, 0));
		assertEquals(View.GONE, view.findViewById(R.id.suggestions).getVisibility());
	}

	@Test
	public void favoritesListTheStoredStoriesByLastAccess() throws Exception {
		// Favorites are read from one file per story id in this directory. The file's
		// last-modified time serves as the last access.
		File stories = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stories");
		stories.mkdirs();
		long now = System.currentTimeMillis();
		// "Pip Finds a Hat" was last accessed a minute earlier than "Moon Soup". The assertion
		// only checks their relative order, so other stored stories may also appear.
		store(stories, "5e1a00000000000000000001", "Pip Finds a Hat", now - 60000);
		store(stories, "5e1a00000000000000000005", "Moon Soup", now);
		HomeActivity home = signedInHome().get();
		home.onFavoritesTouched(null);
		idle();
		Fragment favorites = overlay(home);
		assertTrue(favorites instanceof FavoritesFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = (GridView) favorites.getView().findViewById(R.id.grid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(title(grid, i));
		}
		assertTrue(titles.toString(), titles.indexOf("Moon Soup") >= 0
				&& titles.indexOf("Moon Soup") < titles.indexOf("Pip Finds a Hat"));
	}

	@Test
	public void anOpenThemeLinkWithAnUnknownThemeBuildsItsShelfFromTheLink() throws Exception {
		server.addStories("Moon Stories", 1);
		ActivityController<HomeActivity> home = signedInHome();
		String logo = AppPrefs.BASE_URL + "subscriptions/assets/badge.png";
		// In the link, "%23" encodes the '#' of the accent colour, and the logo URL is encoded
		// with Uri.encode so its own slashes and colon survive.
		Fragment shelf = openLink(home, "openTheme?theme=Moon%20Stories&name=Night%20Sky&accent=%23FF8800&logo=" + Uri.encode(logo));
		View view = shelf.getView();
		awaitCount((GridView) view.findViewById(R.id.grid), 1);
		assertEquals("Moon Stories 01", title((GridView) view.findViewById(R.id.grid), 0));
		final ImageView downloaded = (ImageView) view.findViewById(R.id.bookshelf_downloaded_logo);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The image loader hands out its answers 100 ms late.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return downloaded.getDrawable() != null;
			}
		});
		// The accent taken from the link becomes the gradient's end colour, with full alpha added.
		assertArrayEquals(new int[] {0xFFFFFFFF, 0xFFFF8800}, ((GradientDrawable) view.getBackground()).getColors());

		// Parcelled, the link's shelf comes back as a ParcelableShelf with the same values.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(shelf.getArguments());
		// The data position is reset to 0 before reading. The reader uses BookshelfSection's class
		// loader so the Parcelable class can be found.
		parcel.setDataPosition(0);
		Bundle args = parcel.readBundle(BookshelfSection.class.getClassLoader());
		BookshelfSection copy = args.getParcelable("THEME");
		assertTrue(copy instanceof ParcelableShelf);
		assertEquals("Moon Stories", copy.getTheme());
		assertEquals("Night Sky", copy.getName());
		assertEquals(0xFFFF8800, copy.getAccentColor());
		assertEquals(logo, copy.getLogoUrl().toString());

		// Without a logo or an accent the shelf shows its name.
		view = openLink(home, "openTheme?theme=Moon%20Stories&name=Night%20Sky").getView();
		TextView name = (TextView) view.findViewById(R.id.bookshelf_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Night Sky", name.getText().toString());
	}

	private static Fragment openLink(ActivityController<HomeActivity> home, String link) {
		// The link reaches the activity as a new intent. Idling runs the resulting fragment
		// transaction, so the overlay already holds the shelf when it is returned.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://" + link)));
		idle();
		return overlay(home.get());
	}

	private static Fragment overlay(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private static void store(File dir, String id, String title, long accessed) throws Exception {
		File file = new File(dir, id);
		try (FileWriter out = new FileWriter(file)) {
			// The JSON written here is minimal: just the id, the title and a cover filename.
			out.write("{\"_id\":\"" + id + "\",\"metadatum\":{\"title\":\"" + title + "\"},\"cover_art_filename\":\"cover.png\"}");
		}
		// The time is set after the file is closed, because writing would otherwise move it to the
		// present.
		file.setLastModified(accessed);
	}

	/** Lays the view out at once, as a scroll does. */
	private static void layOut(View view) {
		view.requestLayout();
		// The view is measured at exactly its current size, so a layout pass can run without a
		// real frame.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	private static void scrollToEnd(GridView grid) {
		// Selecting the last item moves the grid to the end, and the layout passes then apply that
		// position.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		layOut(grid);
		layOut(grid);
	}

	private static String title(GridView grid, int position) {
		return ((Book) grid.getAdapter().getItem(position)).getTitle();
	}

	private static void awaitCount(final GridView grid, final int count) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter can still be null before the first load arrives. The count has to
				// match exactly, not merely reach the target.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
			}
		});
	}

	private static void awaitTitle(final GridView grid, final int position, final String title) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count is checked first so that the title lookup never asks for a position
				// the adapter lacks.
				return grid.getAdapter().getCount() > position && title.equals(title(grid, position));
			}
		});
	}

	private static void awaitVisible(final View view) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	private static void idle() {
		// This runs every task already due on the main looper, without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
