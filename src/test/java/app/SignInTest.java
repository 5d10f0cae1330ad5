package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

import support.AppTest;

public class SignInTest extends AppTest {

	@Test
	public void signUpByDeviceOpensTheHomeScreen() throws Exception {
		ActivityController<HomeActivity> home = signedInHome();
		assertTrue(home.get().getServiceContainer().getAuthenticationManager().isReady());
	}
}
