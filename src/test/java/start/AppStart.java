package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;

import analytics.AnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/**
 * The start: opens the launcher from the manifest with the stand-in backend up, signs in by
 * device and walks the tabs. Each screen it reaches is written to target/screens as a PNG and a
 * list of the texts it shows. Run it as the README says; the pictures need Robolectric's native
 * graphics (-Drobolectric.graphicsMode=NATIVE), which this Robolectric has on x86-64 Linux only.
 */
public class AppStart extends AppTest {
	private static final File OUT = new File("target/screens");
	/** "Pip Finds a Hat", the stand-in's story that is also bundled with the app. */
	private static final String STORY = "5e1a00000000000000000001";
	private int shot;

	@Test
	public void start() throws Exception {
		OUT.mkdirs();
		HomeActivity home = signedInHome().get();
		capture(home, "welcome");
		// The first run's welcome: one free book a day leads to the map.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Try one free book a day");
		settle();
		capture(home, "map");
		String[] tabs = {"onHomeTouched", "onExploreTouched", "onSubscribeTouched", "onFavoritesTouched", "onMoreTouched"};
		for (String tab : tabs) {
			HomeActivity.class.getMethod(tab, View.class).invoke(home, (View) null);
			settle();
			capture(home, tab.substring(2, tab.length() - 7).toLowerCase());
		}
		// The parents' gate is left closed, and a story opens in the reader.
		ShadowDialog.getLatestDialog().dismiss();
		home.openReader(STORY, null, AnalyticsTracker.StorySelectLocation.FEATURED, null, false);
		settle();
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		settle();
		capture(reader, "reader");
		reader.findViewById(R.id.button_read_myself).performClick();
		reader.findViewById(R.id.button_next).performClick();
		settle();
		capture(reader, "reader-page");
	}

	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The screen, with the dialog on top of it if one is showing. */
	private void capture(Activity activity, String name) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: activity.getWindow().getDecorView();
		String file = String.format("%02d-%s", ++shot, name);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(OUT, file + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (Writer out = new FileWriter(new File(OUT, file + ".txt"))) {
			texts(root, out);
		}
	}

	private static void texts(View view, Writer out) throws Exception {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.write(((TextView) view).getText() + "\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
