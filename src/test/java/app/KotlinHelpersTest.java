/*
 * Calls one of each kind of helper in the compat Kotlin file on the test SDK and checks that each
 * returns a usable result or sets the expected field.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import java.nio.file.NoSuchFileException;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;
import util.ApiCompatKt;

/** One call into each kind of helper of the Kotlin file, on SDK 35. */
public class KotlinHelpersTest extends AppTest {

	@Test
	public void helpersRunOnThisSdk() throws Exception {
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		// Sending the sticky broadcast first lets registerReceiver with a null receiver return
		// that sticky intent, not null.
		app.sendStickyBroadcast(new Intent("test.STICKY"));
		assertNotNull(ApiCompatKt.registerReceiver(app, null, new IntentFilter("test.STICKY"), 0));
		TiRootActivity root = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		assertNotNull(ApiCompatKt.getSplashScreen(root));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		ApiCompatKt.setLayoutInDisplayCutoutMode(params, 1);
		assertEquals(1, params.layoutInDisplayCutoutMode);
		ApiCompatKt.noOp();
		// The delimiter goes between the items and the prefix and suffix around them.
		assertEquals("[a,b]", ApiCompatKt.newStringJoiner(",", "[", "]").add("a").add("b").toString());
		assertTrue(ApiCompatKt.newNoSuchFileException("f", null, null) instanceof NoSuchFileException);
		assertEquals("g", ApiCompatKt.newFileSystemException("f", "g", "r").getOtherFile());
		// complete returns true only when it completes the future, which a fresh one allows.
		assertTrue(ApiCompatKt.newCompletableFuture().complete("x"));
	}
}
