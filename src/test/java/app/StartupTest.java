/*
 * Checks start-up under Robolectric. The manifest's application must bring up the Titanium host
 * with its modules and hooks, the app's layouts must inflate with the expected view types, and the
 * launcher must build its service container and then start the sign-in screen.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.jalnorex.myts.family.TsFamilyApplication;

import java.util.Arrays;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

public class StartupTest extends AppTest {

	@Test
	public void theManifestApplicationStartsTheHostWithEveryModule() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof TsFamilyApplication);
		// The V8 runtime and the module registry each hold nine modules.
		assertEquals(9, ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().size());
		assertEquals(9, KrollModule.getCustomModuleInfos().size());
		// Hooks run in this exact order: three application steps, then the onAppCreate hooks of
		// four modules.
		assertEquals(Arrays.asList("onCreate", "postAppInfo", "postOnCreate",
				"com.tadpoles.oauth2.Oauth2Module.onAppCreate", "com.tadpoles.branchio.BranchioModule.onAppCreate",
				"firebase.cloudmessaging.CloudMessagingModule.onAppCreate", "ti.filepicker.FilepickerModule.onAppCreate"),
				((TiApplication) app).getHooksRun());
		// FarFariaModule's hook hands the reader's events to the host.
		assertNotNull(FarFariaActivity.getFarFariaEventListener());
	}

	@Test
	public void layoutsInflateWithTheGivenIds() {
		Application app = RuntimeEnvironment.getApplication();
		// Inflated without a parent, which is enough to look up the ids.
		View reader = LayoutInflater.from(app).inflate(R.layout.activity_reader, null);
		assertTrue(reader.findViewById(R.id.loading_overlay) instanceof RelativeLayout);
		assertTrue(reader.findViewById(R.id.loading_text) instanceof TextView);
		assertNotNull(reader.findViewById(R.id.button_close_takeover));
		View auth = LayoutInflater.from(app).inflate(R.layout.activity_authentication, null);
		assertTrue(auth.findViewById(R.id.progress) instanceof ProgressBar);
		// escape_activity holds the fully qualified name of the launcher class.
		assertEquals("com.dorlero.farfaria.HomeActivity", app.getString(R.string.escape_activity));
	}

	@Test
	public void theLauncherBuildsItsServicesAndAsksForSignIn() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull(home.getServiceContainer().getManagerRegistry());
		assertNotNull(home.getServiceContainer().getStoryLibrary());
		// setup() has already started the sign-in screen, so its intent is next in the queue.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
	}
}
