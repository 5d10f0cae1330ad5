/*
 * Robolectric tests of promo code redemption, one through a deep link sent to the running home
 * activity and one through the More menu's entry dialog. Each test waits with await() for the
 * asynchronous answer, then checks the subscription manager and the dialog that reports the
 * outcome. Redeeming a valid code makes the favorites button visible, and a refused code leaves
 * the user without a paid subscription.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import analytics.SubscriptionManager;
import analytics.SubscriptionManager.SubscriptionType;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

public class PromoCodeTest extends AppTest {

	@Test
	public void aValidCodeFromTheLinkGivesAPromoSubscriptionForItsTerm() throws Exception {
		ActivityController<HomeActivity> controller = signedInHome();
		HomeActivity home = controller.get();
		final SubscriptionManager subscriptions = home.getServiceContainer().getSubscriptionManager();
		// newIntent delivers the link to the activity that is already running.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("storyapp://redeem?code=WEEKFREE")));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return subscriptions.getSubscriptionType() == SubscriptionType.PROMO_SUBSCRIPTION;
			}
		});
		assertEquals("WEEKFREE", subscriptions.getSubscriptionId());
		// Computes the hours from now to the subscription start, truncated by integer division. A
		// seven-day term measured a moment after redemption is just under 168 hours, which
		// truncates to 167.
		long hours = (subscriptions.getSubscriptionStart().getMillis() - System.currentTimeMillis()) / 3600000;
		assertEquals(7 * 24 - 1, hours);
		assertEquals(home.getString(R.string.promo_code_redeemed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_favorites).getVisibility());
	}

	@Test
	public void anUnknownOrSpentCodeEnteredInMoreIsRefused() throws Exception {
		HomeActivity home = signedInHome().get();
		home.onMoreTouched(null);
		Dialog gate = ShadowDialog.getLatestDialog();
		((TextView) gate.findViewById(R.id.edittext_year)).setText("1980");
		gate.findViewById(R.id.button_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An unknown code and a spent one must both end in the same invalid-code message. Each
		// result dialog is dismissed before the next loop pass opens the entry dialog again.
		for (String code : new String[] {"NO SUCH CODE", "SPRINGFREE"}) {
			home.findViewById(R.id.menu_row_enter_promo_code).performClick();
			AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(entry).getView()).setText(code);
			entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final String invalid = home.getString(R.string.promo_code_redeem_failed_message_invalid_code);
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return invalid.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				}
			});
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// Neither refused code may leave a paid subscription behind.
		assertFalse(home.getServiceContainer().getSubscriptionManager().isPaidSubscription());
	}
}
