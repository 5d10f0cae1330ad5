package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;

import app.core.AppContext;
import app.core.AppPrefs;

import billing.PlayBillingStandIn;
import billing.PlayBillingStandInService;

import com.amazon.device.iap.PurchasingService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in backend on this machine (the default of the
 * "farfaria.server" setting). The app keeps its AppContext in a static field, so each test starts
 * with a fresh one for its fresh application, and nothing of one test's app runs in the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealBackShadow.class)
public abstract class AppTest {
	protected static StandInServer server;
	/** The device's Play billing service for the current test. */
	protected static PlayBillingStandIn store;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(Uri.parse(AppPrefs.BASE_URL).getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshAppContext() throws Exception {
		appContext().set(null, null);
		// The device's store: Google Play's billing service answers the app's bind, selling nothing
		// unless a test allows it, and so does Amazon's.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		store = (PlayBillingStandIn) Robolectric.setupService(PlayBillingStandInService.class).onBind(bind);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayBillingStandInService.class.getName()), store);
		PlayBillingStandIn.allowPurchases(false);
		PurchasingService.allowPurchases(false);
	}

	/**
	 * What is due on the main looper runs while this test's app is still in place; then whatever
	 * its queue still holds or has in flight is cancelled, so Volley drops its late answers.
	 */
	@After
	public void cancelTheAppsRequests() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AppContext app = (AppContext) appContext().get(null);
		if (app != null) {
			app.getNetworkManager().getRequestQueue().cancelAll(request -> true);
		}
	}

	private static Field appContext() throws NoSuchFieldException {
		Field field = FarFariaActivity.class.getDeclaredField("serviceContainer");
		field.setAccessible(true);
		return field;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the AuthenticationActivity that the screen asked for and hands its result back, as
	 * the system would. Returns the sign-in screen after it finished.
	 */
	public static AuthenticationActivity signIn(Activity screen) throws Exception {
		final Intent request = shadowOf(screen).getNextStartedActivity();
		final AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, request)
				.setup().get();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return auth.isFinishing();
			}
		});
		shadowOf(screen).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		return auth;
	}

	/** The launcher screen after a sign-in by device. */
	public static ActivityController<HomeActivity> signedInHome() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		signIn(home.get());
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}
}
