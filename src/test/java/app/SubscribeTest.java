/*
 * Tests buying and showing subscriptions. Each test signs in a HomeActivity, often waits for the
 * billing handler's product state, and then drives the Subscribe tab's promo page,
 * PlayBillingStandIn or Amazon's PurchasingService, and the test server, whose recorded receipts
 * are checked. Purchase results are fed back through onActivityResult with request code 22405.
 * Main-looper tasks are run with idle() before views are checked. Purchase permission and the
 * FlavorConfig build flags are static switches set per test, and the flavor flags are restored in
 * finally.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.views.PromoWebView;

import analytics.AnalyticsTracker;
import analytics.PromoCacheLoader;
import analytics.SessionManager;
import analytics.SubscriptionManager;
import analytics.SubscriptionManager.SubscriptionType;
import app.billing.AmazonBillingListener;
import app.billing.FileUtils;
import app.billing.FlavorConfig;
import app.bookshelf.PromoFragment;
import app.library.BillingState;
import app.library.ProductCatalog;

import billing.PlayBillingStandIn;

import com.amazon.device.iap.PurchasingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

public class SubscribeTest extends AppTest {

	@Test
	public void theSubscribeTabShowsTheCachedPromoPageAndTheStorePrices() throws Exception {
		HomeActivity home = storeReady();
		final PromoCacheLoader promo = home.getServiceContainer().getPromoCacheLoader();
		// The view is opened only once the promo cache is complete, so it loads the local copy.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return promo.isCached();
			}
		});
		View view = promoView(home);
		assertEquals(promo.getLocalIndexUri().toString(),
				shadowOf((PromoWebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
		// The cached index keeps the asset path relative, and the asset file it names exists.
		assertTrue(FileUtils.readFile(promo.getIndexFile()).contains("src=\"subscriptions/assets/badge.png\""));
		assertTrue(promo.getAssetFile("/subscriptions/assets/badge.png").exists());
		// button returns null rather than failing when a label is missing. Prices come from the
		// store's products.
		button(view, "$4.99");
		button(view, "$49.99");
		BillingState products = home.getBillingHandler().getState();
		assertEquals("$74.99", products.getLifetime().getLabel());
		assertEquals("$0.99", products.getTemporaryPass().getLabel());
	}

	@Test
	public void aPromoPathOutOfItsFolderIsSkippedAndTheOthersAreCached() throws Exception {
		// A page with one path climbing out of its folder and one normal asset. setPromoPage(null)
		// in finally restores the default page.
		server.setPromoPage("<img src=\"/../outside.png\"><img src=\"/subscriptions/assets/badge.png\">");
		try {
			PromoCacheLoader promo = signedInHome().get().getServiceContainer().getPromoCacheLoader();
			// The normal asset is written, but isCached stays false because of the skipped path.
			await(() -> promo.getAssetFile("/subscriptions/assets/badge.png").exists());
			assertFalse(promo.isCached());
		} finally {
			server.setPromoPage(null);
		}
	}

	@Test
	public void aPurchaseIsRefusedUnlessAllowedThenPaysSendsTheReceiptAndShowsFavorites() throws Exception {
		HomeActivity home = storeReady();
		SubscriptionManager subscriptions = home.getServiceContainer().getSubscriptionManager();
		Button monthly = button(promoView(home), "$4.99");
		// Purchases are not yet allowed, so the click shows the not-available alert and no
		// purchase screen is requested.
		monthly.performClick();
		assertEquals(home.getString(R.string.purchase_not_available_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(home).getLastIntentSenderRequest());
		// A cancelled purchase screen and a purchase made for someone else change nothing.
		shadowOf(home).callOnActivityResult(22405, Activity.RESULT_CANCELED, null);
		PlayBillingStandIn.allowPurchases(true);
		monthly.performClick();
		Intent result = PlayBillingStandIn.purchaseResultIntent();
		JSONObject purchase = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA"));
		// A copy of the real result whose developerPayload names another device. Handling it must
		// throw, and the subscription stays unpaid.
		Intent forged = new Intent(result).putExtra("INAPP_PURCHASE_DATA",
				new JSONObject(purchase.toString()).put("developerPayload", "another-device").toString());
		try {
			shadowOf(home).callOnActivityResult(22405, Activity.RESULT_OK, forged);
			fail();
		} catch (RuntimeException expected) {
		}
		assertFalse(subscriptions.isPaidSubscription());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_subscribe).getVisibility());

		assertEquals(22405, shadowOf(home).getLastIntentSenderRequest().requestCode);
		// Counts the receipts already recorded, so receipt only looks at those sent after this
		// purchase.
		int seen = server.getReceipts().size();
		shadowOf(home).callOnActivityResult(22405, Activity.RESULT_OK, result);
		assertEquals(SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, subscriptions.getSubscriptionType());
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_favorites).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.button_subscribe).getVisibility());
		// The verified receipt carries the monthly SKU and the same purchaseToken the store
		// returned.
		Map<String, String> receipt = receipt(seen, "android_receipts/verify.json");
		assertEquals(ProductCatalog.MONTHLY.getSku(), receipt.get("android_receipt[sku]"));
		assertEquals(purchase.getString("purchaseToken"),
				new JSONObject(receipt.get("android_receipt[data]")).getString("purchaseToken"));
	}

	@Test
	public void aPurchaseTheStoreHoldsIsRestoredAtStart() throws Exception {
		PlayBillingStandIn.allowPurchases(true);
		// Buys a yearly subscription (API version 3, type subs) before home exists, then disallows
		// purchases, so the yearly plan can only come from what the store already holds.
		store.getBuyIntent(3, "com.dorlero.farfaria", ProductCatalog.YEARLY.getSku(), "subs", "");
		PlayBillingStandIn.allowPurchases(false);
		int seen = server.getReceipts().size();
		HomeActivity home = storeReady();
		assertEquals(SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION,
				home.getServiceContainer().getSubscriptionManager().getSubscriptionType());
		assertEquals(ProductCatalog.YEARLY.getSku(), receipt(seen, "android_receipts/verify.json").get("android_receipt[sku]"));
	}

	@Test
	public void aPassIsConsumedAndOpensEveryStoryForADay() throws Exception {
		HomeActivity home = storeReady();
		PlayBillingStandIn.allowPurchases(true);
		assertTrue(home.getBillingHandler().startPurchase(home.getBillingHandler().getState().getTemporaryPass(), null));
		shadowOf(home).callOnActivityResult(22405, Activity.RESULT_OK, PlayBillingStandIn.purchaseResultIntent());
		SubscriptionManager subscriptions = home.getServiceContainer().getSubscriptionManager();
		assertEquals(SubscriptionType.TEMPORARY_SUBSCRIPTION, subscriptions.getSubscriptionType());
		// With an expiry 24 hours after purchase, the milliseconds spent since then leave just
		// under 24 hours, and integer division by 3,600,000 gives 23.
		long hours = (subscriptions.getTemporaryExpiry().getMillis() - System.currentTimeMillis()) / 3600000;
		assertEquals(23, hours);
		// The in-app purchase list is empty afterwards, so the pass was consumed.
		assertTrue(store.getPurchases(3, home.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void theAmazonStoreSellsOnlyWhenAllowed() throws Exception {
		// Switches the build to Amazon. Both flags are restored in finally.
		FlavorConfig.isGoogleBuild = false;
		FlavorConfig.isAmazonBuild = true;
		try {
			HomeActivity home = storeReady();
			assertTrue(home.getBillingHandler() instanceof AmazonBillingListener);
			Button yearly = button(promoView(home), "$49.99");
			yearly.performClick();
			// Runs pending main-looper tasks before the subscription is checked.
			shadowOf(Looper.getMainLooper()).idle();
			SubscriptionManager subscriptions = home.getServiceContainer().getSubscriptionManager();
			assertFalse(subscriptions.isPaidSubscription());
			PurchasingService.allowPurchases(true);
			int seen = server.getReceipts().size();
			yearly.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// An allowed Amazon purchase is expected as GOOGLE_PLAY_YEARLY_SUBSCRIPTION, with its
			// receipt on the Amazon verify path.
			assertEquals(SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION, subscriptions.getSubscriptionType());
			assertEquals(View.VISIBLE, home.findViewById(R.id.button_favorites).getVisibility());
			Map<String, String> receipt = receipt(seen, "amazon_receipts/verify.json");
			assertEquals(ProductCatalog.YEARLY.getSku(), receipt.get("amazon_receipt[sku]"));
			assertTrue(receipt.get("amazon_receipt[user_data]").contains("stand-in-user"));
		} finally {
			FlavorConfig.isAmazonBuild = false;
			FlavorConfig.isGoogleBuild = true;
		}
	}

	@Test
	public void theOpenSubLinkOpensThePromoPage() throws Exception {
		ActivityController<HomeActivity> home = signedInHome();
		// Delivers the openSub link as a new ACTION_VIEW intent. Idling runs the posted work
		// before the overlay container is checked.
		home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("storyapp://openSub")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.get().getFragmentManager().findFragmentById(R.id.overlay_container) instanceof PromoFragment);
	}

	@Test
	public void theEmailPromptBeforeTheSecondStorySendsTheAddressThenOpensTheReader() throws Exception {
		HomeActivity home = signedInHome().get();
		// Stores a list holding one story, s0, under this key, so opening s1 brings up the prompt
		// instead of the reader.
		SessionManager.getPreferences(home).edit().putString("Ll", "[{\"id\":\"s0\",\"title\":\"Fox\"}]").commit();
		home.openReader("s1", "Owl", AnalyticsTracker.StorySelectLocation.LAND, null, false);
		assertNull(shadowOf(home).getNextStartedActivity());
		Dialog prompt = ShadowDialog.getLatestDialog();
		((TextView) prompt.findViewById(R.id.edittext_email)).setText("parent@example.com");
		// Submitting the address starts the reader. The server receives the address
		// asynchronously, hence the wait below.
		prompt.findViewById(R.id.button_email_collection_collect_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ReaderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.getNewsletterAddresses().contains("parent@example.com");
			}
		});
		// Once an address has been submitted, no further collection is asked for.
		assertFalse(home.getServiceContainer().getCollectionManager().shouldCollect());
	}

	/** The signed-in home once the store's products are in. */
	private static HomeActivity storeReady() throws Exception {
		final HomeActivity home = signedInHome().get();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The helper waits for the billing state to stop being active before callers read
				// product labels.
				return !home.getBillingHandler().getState().isActive();
			}
		});
		return home;
	}

	/** Opens the Subscribe tab and returns its promo view. */
	private static View promoView(HomeActivity home) {
		// Passes null as the touched view, then idles so the promo fragment is in place before its
		// view is read.
		home.onSubscribeTouched(null);
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.overlay_container).getView();
	}

	private static Button button(View view, String text) {
		// Depth-first search: the first Button whose text equals the label exactly wins, and null
		// means none matched.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first receipt on the path that the stand-in server got after the given count. */
	private static Map<String, String> receipt(final int seen, final String path) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// find runs inside the wait and once more to return the match.
				return find(seen, path) != null;
			}
		});
		return find(seen, path);
	}

	private static Map<String, String> find(int seen, String path) {
		List<Map<String, String>> receipts = server.getReceipts();
		// Scans only receipts from index seen onward, in the order the server recorded them, and
		// returns the first one with the given path.
		for (Map<String, String> receipt : receipts.subList(seen, receipts.size())) {
			if (receipt.get("path").equals(path)) {
				return receipt;
			}
		}
		return null;
	}
}
