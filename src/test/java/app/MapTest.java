package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.views.TileMapView;

import app.animation.Tween;
import app.animation.TweenListener;
import app.bookshelf.SearchFragment;
import app.bookshelf.ThemedBookListFragment;
import app.library.BookshelfSection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/**
 * The Explore tab: the tile map (12288 x 6144 at scale 0.1, i.e. 1228 x 614 px) starts scrolled
 * to (614, 200) in the 320 x 414 px container. Of res/raw/lands.json's lands (bounds x2 in map
 * pixels), Fairy Tales Falls lies left of view x 146 and Bedtime Bluffs right of 226, both above
 * view y 220.
 */
public class MapTest extends AppTest {

	@Test
	public void theMapShowsAndATapOnALandOpensItsShelf() throws Exception {
		final HomeActivity home = explore();
		final TileMapView map = map(home);
		assertEquals(0.1, map.getScale(), 1e-9);
		// the downsample over the whole map, then the nine tiles in view as they load
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return drawn(map).split("Bitmap at").length - 1 == 10;
			}
		});
		assertTrue(drawn(map).contains("Bitmap at (0,0) with height=614 and width=1228"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.map_hint).getVisibility());

		tap(home, 50, 50);
		assertEquals("Fairy Tales Falls", theme(home));
		final GridView grid = (GridView) home.findViewById(R.id.grid);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
			}
		});
		assertEquals("The Goose Girl's Ribbon", ((Book) grid.getAdapter().getItem(0)).getTitle());

		// Back (the system's: Robolectric's Activity.onBackPressed only finishes) brings the map
		// again; a land was opened, so its hint no longer shows.
		home.getFragmentManager().popBackStackImmediate();
		idle();
		assertFalse(home.getFragmentManager().findFragmentById(R.id.bookshelf_container) instanceof ThemedBookListFragment);
		assertEquals(View.GONE, home.findViewById(R.id.map_hint).getVisibility());
		home.findViewById(R.id.button_search).performClick();
		idle();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.overlay_container) instanceof SearchFragment);
	}

	@Test
	public void tapsOutsideTheLandsOpenNothingAndTheLandsFollowZoomAndDrag() throws Exception {
		int down = MotionEvent.ACTION_DOWN;
		int up = MotionEvent.ACTION_UP;
		HomeActivity home = explore();
		tap(home, 180, 100); // between two lands
		tap(home, 50, 300); // below them
		assertEquals(null, theme(home));
		// A double tap at (50, 50) zooms to 0.2 around it: Bedtime Bluffs moves out of view, and
		// (250, 100), on it before, now falls between the lands.
		gesture(home, new int[][] {{down, 50, 50, 0}, {up, 50, 50, 50}, {down, 50, 50, 150}, {up, 50, 50, 200}});
		assertEquals(0.2, map(home).getScale(), 1e-9);
		tap(home, 250, 100);
		assertEquals(null, theme(home));
		// A slow drag (no fling) 200 px to the left brings Bedtime Bluffs under (250, 100).
		gesture(home, new int[][] {{down, 300, 100, 0}, {MotionEvent.ACTION_MOVE, 200, 100, 5000},
				{MotionEvent.ACTION_MOVE, 100, 100, 10000}, {up, 100, 100, 10000}});
		assertEquals(null, theme(home));
		tap(home, 250, 100);
		assertEquals("Bedtime Bluffs", theme(home));

		// A tween started when another ends, as a chained animation is, runs to its end too.
		List<String> ended = new ArrayList<String>();
		Tween second = new Tween();
		second.addListener(endListener(ended, "second", null));
		Tween first = new Tween();
		first.addListener(endListener(ended, "first", second));
		first.start();
		idle();
		idle();
		assertEquals("[first, second]", ended.toString());
	}

	/** Notes its tween's end under name, then starts next, if any. */
	private static TweenListener endListener(List<String> ended, String name, Tween next) {
		return new TweenListener() {
			@Override
			public void onAnimationUpdate(double fraction, double interpolated) {
			}

			@Override
			public void onAnimationStart() {
			}

			@Override
			public void onAnimationEnd() {
				ended.add(name);
				if (next != null) {
					next.start();
				}
			}
		};
	}

	@Test
	public void offlineATapOnALandShowsTheOfflineNotice() throws Exception {
		HomeActivity home = explore();
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(home, 50, 50);
		assertEquals(null, theme(home));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, "It looks like you are offline!", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(dialog.isShowing() && !found.isEmpty());
	}

	/** What the map draws (Robolectric's record of the canvas calls). */
	private static String drawn(View map) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/** The theme of the shelf the map opened, or null. */
	private static String theme(HomeActivity home) {
		Fragment shelf = home.getFragmentManager().findFragmentById(R.id.bookshelf_container);
		if (!(shelf instanceof ThemedBookListFragment)) {
			return null;
		}
		return shelf.getArguments().<BookshelfSection>getParcelable("THEME").getTheme();
	}

	private static HomeActivity explore() throws Exception {
		HomeActivity home = signedInHome().get();
		home.findViewById(R.id.button_explore).performClick();
		idle();
		return home;
	}

	private static TileMapView map(HomeActivity home) {
		return (TileMapView) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.map_container)).getChildAt(0)).getChildAt(0);
	}

	/** A finger down and up at (x, y) of the window, then the wait that tells it from a double tap. */
	private static void tap(HomeActivity home, int x, int y) {
		gesture(home, new int[][] {{MotionEvent.ACTION_DOWN, x, y, 0}, {MotionEvent.ACTION_UP, x, y, 50}});
	}

	/** Touch events {action, x, y, milliseconds after the first}, then the main looper's work. */
	private static void gesture(HomeActivity home, int[][] events) {
		long start = SystemClock.uptimeMillis();
		for (int[] e : events) {
			MotionEvent event = MotionEvent.obtain(start, start + e[3], e[0], e[1], e[2], 0);
			home.getWindow().getDecorView().dispatchTouchEvent(event);
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
