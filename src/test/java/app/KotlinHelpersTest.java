package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.NoSuchFileException;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

/**
 * One call into each kind of helper of the Kotlin file, on SDK 35. Robolectric leaves the
 * kotlin.* package outside its sandbox, so the file is loaded here beside the sandbox's Android
 * and Titanium classes, as the app's own class loader would.
 */
public class KotlinHelpersTest extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void helpersRunOnThisSdk() throws Exception {
		final String name = "kotlin.streams.jdk8.ApiModelOutline0Kt";
		ClassLoader loader = new ClassLoader(TiApplication.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				try (InputStream in = getResourceAsStream(className.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(className, bytes, 0, bytes.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(className, e);
				}
			}
		};
		Class<?> helpers = loader.loadClass(name);
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		app.sendStickyBroadcast(new Intent("test.STICKY"));
		assertNotNull(call(helpers, "registerReceiver", app, null, new IntentFilter("test.STICKY"), 0));
		Activity root = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		assertNotNull(call(helpers, "getSplashScreen", root));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		call(helpers, "setLayoutInDisplayCutoutMode", params, 1);
		assertEquals(1, params.layoutInDisplayCutoutMode);
		call(helpers, "noOp");
		assertEquals("[a,b]", ((StringJoiner) call(helpers, "newStringJoiner", ",", "[", "]")).add("a").add("b").toString());
		assertTrue(call(helpers, "newNoSuchFileException", "f", null, null) instanceof NoSuchFileException);
		assertEquals("g", ((java.nio.file.FileSystemException) call(helpers, "newFileSystemException", "f", "g", "r")).getOtherFile());
		assertTrue(((CompletableFuture<Object>) call(helpers, "newCompletableFuture")).complete("x"));
	}

	private static Object call(Class<?> helpers, String method, Object... args) throws Exception {
		for (Method m : helpers.getMethods()) {
			if (m.getName().equals(method)) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}
}
