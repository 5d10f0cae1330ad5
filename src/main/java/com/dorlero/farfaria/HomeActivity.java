/*
 * Runs the main screen, a map backdrop with a bookshelf container and an overlay container stacked
 * above it, switched by a five-button tab bar. onCreate wires the buttons, restores the saved sort
 * order, installs MapFragment and passes the launch intent through onNewIntent, where deep-link
 * hosts open the promo page, a story, a themed shelf or a promo code. Each tab handler checks its
 * selection and connectivity, then goes through pushOverlay into showOverlay. Back-stack changes
 * re-derive the selected tab from whatever fragment sits in overlay_container. The activity also
 * serves as the bookshelf's SortController, persisting the chosen order in shared preferences.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.network.StoriesRequest;

import app.bookshelf.BookshelfFragment;
import app.bookshelf.FarFariaFragment;
import app.bookshelf.FavoritesFragment;
import app.bookshelf.HomeFragment;
import app.bookshelf.MapFragment;
import app.bookshelf.MapOverlayFragment;
import app.bookshelf.MenuFragment;
import app.bookshelf.MoreFragment;
import app.bookshelf.PromoFragment;
import app.bookshelf.SortFragment;
import app.bookshelf.ThemedBookListFragment;
import app.bookshelf.WelcomeFragment;

import app.library.BookshelfSection;
import app.library.DeepLinkShelf;

import app.billing.FlavorConfig;
import app.billing.LayoutUtils;
import app.billing.ReviewPrompt;

import app.player.SortController;

import analytics.SessionManager;
import analytics.AnalyticsTracker;
import analytics.PromoCodeManager;
import analytics.SubscriptionManager;

import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalPrompts;
import com.dorlero.farfaria.views.modal.ModalStyle;

public class HomeActivity extends FarFariaActivity implements FarFariaFragment.ShelfListener, FarFariaFragment.CloseListener, FragmentManager.OnBackStackChangedListener, SubscriptionManager.SubscriptionListener, SortController
{
	/**
	 * Destinations for navigateTo, which maps each constant to one tab handler.
	 */
	public enum Page
	{
		HOME, MAP, SUBSCRIBE;
	}

	private View rootView;
	/**
	 * Set through setEventListener and used both to pick the container for the sort picker and to
	 * push sort changes.
	 */
	private BookshelfFragment bookshelfListener;
	/**
	 * Kept so showOfflineModal never stacks a second dialog and onExitBackground can dismiss the
	 * one showing.
	 */
	private ModalDialog offlineModal;
	/**
	 * Fallback for navigateTo(null); only the openSub deep link, arriving while the activity is
	 * creating, changes it (to SUBSCRIBE).
	 */
	private Page currentPage = Page.HOME;
	/**
	 * TITLE is used until a valid stored ordinal replaces it in onCreate.
	 */
	private StoriesRequest.SortOrder sortMode = StoriesRequest.SortOrder.TITLE;
	private Button homeButton;
	private Button exploreButton;
	private Button subscribeButton;
	private Button favoritesButton;
	private Button moreButton;

	@Override
	public void onBackStackChanged()
	{
		// The top fragment in overlay_container decides the highlighted tab; the blank Fragment
		// from onShelfReady, or null, leaves every tab unselected.
		Fragment fragment = getOverlayFragment();
		updateTabSelection(fragment);
	}

	/**
	 * Each button's selected state is a pure instanceof test, so at most one tab is highlighted
	 * and any other fragment type clears them all.
	 */
	private void updateTabSelection(Fragment fragment)
	{
		homeButton.setSelected(fragment instanceof HomeFragment);
		exploreButton.setSelected(fragment instanceof MapOverlayFragment);
		subscribeButton.setSelected(fragment instanceof PromoFragment);
		favoritesButton.setSelected(fragment instanceof FavoritesFragment);
		moreButton.setSelected(fragment instanceof MenuFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(null); // never restore the Fragment stack
		initBilling();

		boolean isAuthenticated = requireAuthentication();

		setContentView(R.layout.activity_home);

		rootView = findViewById(R.id.layout);

		homeButton = (Button) findViewById(R.id.button_home);
		exploreButton = (Button) findViewById(R.id.button_explore);
		subscribeButton = (Button) findViewById(R.id.button_subscribe);
		favoritesButton = (Button) findViewById(R.id.button_favorites);
		moreButton = (Button) findViewById(R.id.button_more);
		// The home tab appears only when isNotSubscriptionGated() is true; in the other case
		// onHomeTouched forwards to the explore tab.
		homeButton.setVisibility(FlavorConfig.isNotSubscriptionGated() ? View.VISIBLE : View.GONE);
		moreButton.setVisibility(FlavorConfig.isNotFlavorBilled() ? View.VISIBLE : View.GONE);

		SharedPreferences prefs = SessionManager.getPreferences(getServiceContainer());

		// Get the saved sort order
		int storedSortOrder = prefs.getInt("jQ", sortMode.ordinal());
		// An index at or past the number of SortOrder constants keeps the default, so a value
		// written by a build with more constants does not throw.
		if (storedSortOrder < StoriesRequest.SortOrder.values().length)
		{
			// Ignore an index this version doesn't know about
			sortMode = StoriesRequest.SortOrder.values()[storedSortOrder];
		}

		// Registered before any transaction so every later back-stack change re-syncs the tab bar.
		getFragmentManager().addOnBackStackChangedListener(this);

		// Install the map
		getFragmentManager().beginTransaction().replace(R.id.map_container, new MapFragment()).commit();

		// Is there a story being referred to by the intent that started this Activity?
		onNewIntent(getIntent());

		// Without authentication neither branch runs, leaving the screen without the welcome
		// splash or the offline modal.
		if (isAuthenticated)
		{
			if (ensureOnline())
				onEnterBackground();
			else
				onExitBackground();
		}
	}

	/**
	 * Re-applies the subscription tab visibility before showing the offline modal, whose buttons
	 * depend on the paid state.
	 */
	@Override
	protected void onEnterBackground()
	{
		super.onEnterBackground();
		onSubscriptionChanged(getServiceContainer().getSubscriptionManager().getSubscriptionType());
		showOfflineModal();
	}

	/**
	 * Brings up the normal screen: welcome splash in the bookshelf container, any offline modal
	 * dismissed, the root faded in, then the review check.
	 */
	@Override
	protected void onExitBackground()
	{
		// Show the welcome splash
		getFragmentManager().beginTransaction().replace(R.id.bookshelf_container, new WelcomeFragment()).commit();

		if (offlineModal != null && offlineModal.isShowing())
		{
			offlineModal.dismiss();
			// Cleared so the next showOfflineModal call builds a fresh dialog.
			offlineModal = null;
		}

		// Fade in the layout
		ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, "alpha", 0.0f, 1.0f);
		anim.setDuration(500);
		anim.start();

		SharedPreferences prefs = SessionManager.getPreferences(this);
		// While this flag is unset, downloadPendingStories runs on every exit from background.
		if (prefs.getBoolean("MQ", false) == false)
		{
			// Load the favorites if no story has been read yet
			getServiceContainer().getStoryLibrary().downloadPendingStories();
		}

		new ReviewPrompt(this).checkPrompt();
	}

	/**
	 * Draws the map container plus the background gradient into a root-sized bitmap, fades a band
	 * below the banner height and crops there. Must be called after layout, since
	 * Bitmap.createBitmap rejects a zero width or height.
	 */
	public Bitmap captureBlurredSnapshot()
	{
		int width = rootView.getWidth();
		int height = rootView.getHeight();
		Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(snapshot);

		View backdrop = rootView.findViewById(R.id.map_container);
		backdrop.draw(canvas);

		GradientDrawable overlay = LayoutUtils.createBackgroundGradient(width, height, 1.0f);
		overlay.setShape(GradientDrawable.RECTANGLE);
		overlay.setBounds(0, 0, width, height);

		overlay.draw(canvas);

		// Fade the rows below the banner height out to transparent
		int yStart = getResources().getDimensionPixelOffset(R.dimen.fragment_search_banner_height);
		// The faded band is one third of the banner height: for a 90 px banner yStart is 90, yEnd
		// is 120 and interpStart is 30.
		int yEnd = yStart + yStart / 3;
		float interpStart = yEnd - yStart;
		for (int y = yStart; y < yEnd; y++) {
			// Alpha falls linearly and lands in the top byte: with the numbers above, y=90 gives
			// 255, y=105 gives 127 and y=119 gives 8.
			int alpha = (int) (255 * ((yEnd - y) / interpStart)) << 24;
			for (int x = 0; x < width; x++) {
				// Masking keeps only the RGB bytes so the new alpha replaces the old one instead
				// of mixing with it.
				int pixel = snapshot.getPixel(x, y) & 0xFFFFFF;
				snapshot.setPixel(x, y, alpha | pixel);
			}
		}

		// Only rows 0 to yEnd-1 survive, so the faded band becomes the bottom edge of the returned
		// bitmap (120 px tall in the example).
		snapshot = Bitmap.createBitmap(snapshot, 0, 0, width, yEnd);
		return snapshot;
	}

	@Override
	public void setEventListener(BookshelfFragment fragment)
	{
		bookshelfListener = fragment;
	}

	/**
	 * The bookshelf and a blank overlay go into one back-stack entry, so Back restores the
	 * previous bookshelf and overlay together. When ensureOnline() is true the fragment is not
	 * shown at all.
	 */
	@Override
	public void onShelfReady(BookshelfFragment fragment)
	{
		if (ensureOnline())
		{
			showOfflineModal();
		}
		else
		{
			// Show the bookshelf
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom, R.animator.slide_in_from_bottom, R.animator.slide_out_to_bottom)
					.replace(R.id.bookshelf_container, fragment)
					.replace(R.id.overlay_container, new Fragment())
					.addToBackStack(null).commit();
		}
	}

	@Override
	public StoriesRequest.SortOrder getMode()
	{
		return sortMode;
	}

	@Override
	public void showSortOptions()
	{
		// Added rather than replaced, so the sort picker sits over the bookshelf and Back removes
		// only the picker.
		// A linked shelf sits in overlay_container, above bookshelf_container, so the picker goes
		// into the container of the shelf that asked.
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.instant_fade_in, R.animator.fast_fade_out, R.animator.instant_fade_in, R.animator.fast_fade_out)
				.add(bookshelfListener != null ? bookshelfListener.getId() : R.id.bookshelf_container, new SortFragment())
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void setMode(StoriesRequest.SortOrder newOrder)
	{
		sortMode = newOrder;

		SharedPreferences prefs = SessionManager.getPreferences(getServiceContainer());
		// Stored as an ordinal, so the order of the SortOrder constants must stay stable for saved
		// values to keep their meaning.
		prefs.edit().putInt("jQ", newOrder.ordinal()).apply();

		if (bookshelfListener != null)
			bookshelfListener.showSource(newOrder);
	}

	@Override
	public void onCloseRequested(Fragment sender)
	{
		// Closing a fragment is handled as Back, popping the latest back-stack entry.
		onBackPressed();
	}

	public void onExploreTouched(View source)
	{
		// Both checks must hold to skip; a selected tab whose overlay is some other fragment still
		// pushes a fresh map overlay.
		if (exploreButton.isSelected() && getOverlayFragment() instanceof MapOverlayFragment)
		{
			return;
		}
		else
		{
			pushOverlay(new MapOverlayFragment());
		}
	}

	public void onFavoritesTouched(View source)
	{
		if (favoritesButton.isSelected()) {
			return;
		}

		// With no stories in the library, a modal explains favorites and its button routes to the
		// explore tab instead of opening an empty list.
		if (getServiceContainer().getStoryLibrary().getStoryCount() == 0) {
			new ModalDialog.Builder(this).setCancelable(true)
					.setContent(new ModalContentView.Builder()
					.setTitle("Start Reading Your Favorites Offline")
					.setMessage("Simply tap the \"Favorite\" button at the top of any story and it will be saved to \"My Favorites\" for easy access.")
					.setImage(R.drawable.pop_up_image_my_favorites_empty)
					.addButton("Explore FarFaria", ModalStyle.ButtonStyle.EXPLORE, ModalStyle.ButtonAction.DISMISS, new Runnable() {
						@Override
						public void run() {
							onExploreTouched(null);
						}
					}))
					.show();
		} else {
			AnalyticsTracker.INSTANCE.trackFavoritesViewed();
			pushOverlay(new FavoritesFragment());
		}
	}

	public void onHomeTouched(View source)
	{
		// In subscription-gated flavors the home tab is hidden and this handler acts as the
		// explore tab.
		if (!FlavorConfig.isNotSubscriptionGated()) {
			onExploreTouched(source);
			return;
		}

		if (homeButton.isSelected()) {
			return;
		}

		// When ensureOnline() returns true the offline modal is shown instead of the home overlay.
		if (ensureOnline()) {
			showOfflineModal();
		} else {
			pushOverlay(new HomeFragment());
		}
	}

	public void onMoreTouched(View source)
	{
		if (moreButton.isSelected() && getOverlayFragment() instanceof MoreFragment) {
			return;
		} else {
			// The push is handed to ModalPrompts.runAfterPrompt as a Runnable rather than run
			// directly.
			ModalPrompts.runAfterPrompt(this, new Runnable() {
				@Override
				public void run() {
					pushOverlay(new MoreFragment());
				}
			});
		}
	}

	public void onSubscribeTouched(View source)
	{
		// The connectivity check comes before the selection check, so a selected subscribe tab
		// still shows the offline modal when ensureOnline() is true.
		if (ensureOnline()) {
			showOfflineModal();
		} else {
			if (subscribeButton.isSelected()) {
				return;
			}

			AnalyticsTracker.INSTANCE.trackSubscribeButtonClicked(AnalyticsTracker.SubscribeLocation.MAP_FOOTER);
			pushOverlay(new PromoFragment());
		}
	}

	/**
	 * Removes the Bookshelf, and optionally adds an entry to the Back stack
	 *
	 * @param addToBackstack whether to add a Backstack entry
	 */
	private void clearBookshelf(boolean addToBackstack)
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fast_fade_in, R.animator.fast_fade_out, R.animator.fast_fade_in, R.animator.fast_fade_out)
				.remove(getFragmentManager().findFragmentById(R.id.bookshelf_container));

		// With a back-stack entry, Back brings the removed bookshelf fragment back; navigateTo
		// passes false, so its removal cannot be undone with Back.
		if (addToBackstack)
			trans.addToBackStack(null);

		trans.commit();
	}

	/**
	 * Shows an overlay Fragment over the bookshelf
	 *
	 * @param overlay the Fragment to show over the bookshelf
	 * @param addToBackstack whether to animate the overlay and add it to the back stack
	 * @param allowIfPaused whether to show the overlay even while paused
	 */
	public void showOverlay(Fragment overlay, boolean addToBackstack, boolean allowIfPaused)
	{
		// pushOverlay passes false, so tab taps while paused are dropped; the openSub link passes
		// true because onNewIntent can arrive while the activity is paused.
		if (isPaused() && !allowIfPaused)
			return;

		FragmentManager fragmentManager = getFragmentManager();
		Fragment previous = getOverlayFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (addToBackstack)
		{
			int enterAnimationId;
			int exitAnimationId = R.animator.fast_fade_out;

			// Leaving the map overlay fades in gradually; every other previous overlay, or none,
			// uses the instant fade.
			if (previous instanceof MapOverlayFragment)
				enterAnimationId = R.animator.fast_fade_in;
			else
				enterAnimationId = R.animator.instant_fade_in;

			transaction.setCustomAnimations(enterAnimationId, exitAnimationId, enterAnimationId, exitAnimationId);

			// Subscription flavors keep no back stack for overlays, so onBackStackChanged never
			// fires and the tabs must be updated directly.
			if (FlavorConfig.isFlavorSubscription)
				updateTabSelection(overlay);
			else
				transaction.addToBackStack(null);
		}
		// When addToBackstack is false there are no animations and no tab update; the replace
		// alone happens.
		transaction.replace(R.id.overlay_container, overlay);
		transaction.commit();
	}

	public void pushOverlay(Fragment overlay)
	{
		showOverlay(overlay, true, false);
	}

	/**
	 * Gets the current overlay Fragment
	 *
	 * @return the current overlay Fragment
	 */
	private Fragment getOverlayFragment()
	{
		// Null until the first overlay transaction has committed.
		return getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Push-opened intents are tracked as such and later change the story-select location for
		// openStory.
		boolean fromPush = intent.getBooleanExtra("is_notification", false);
		if (fromPush) {
			AnalyticsTracker.INSTANCE.trackPushNotificationTapped(intent.toUri(0));
		}

		Log.d("HomeActivity", "New intent: " + intent);

		if (intent.getData() != null)
		{
			String host = intent.getData().getHost();
			if (host != null)
			{
				// Counted for every URI with a host, before the host is matched, including hosts
				// that end in the warning branch.
				AnalyticsTracker.INSTANCE.trackSubscribeButtonClicked(AnalyticsTracker.SubscribeLocation.DEEP_LINK);

				// Hosts match case-insensitively, so "OPENSUB" and "openSub" behave the same.
				if (host.equalsIgnoreCase("openSub"))
				{
					// If we are launched from a link, show the promo page
					if (isCreating())
						currentPage = Page.SUBSCRIBE;
					else
						showOverlay(new PromoFragment(), true, true);
				}
				else if (host.equalsIgnoreCase("openStory"))
				{
					// The id query parameter is passed through as read, and is null when the link
					// omits it.
					openReader(intent.getData().getQueryParameter("id"),
							null,
							fromPush ? AnalyticsTracker.StorySelectLocation.NOTIFICATION : AnalyticsTracker.StorySelectLocation.URL,
							null,
							false);
				}
				else if (host.equalsIgnoreCase("openTheme"))
				{
					String themeName = intent.getData().getQueryParameter("theme");
					BookshelfSection shelf = getServiceContainer().getLandLoader().getLand(themeName);

					// A theme unknown to the land loader still opens, using a DeepLinkShelf built
					// from the intent itself.
					if (shelf == null)
						shelf = new DeepLinkShelf(intent);

					ThemedBookListFragment fragment = new ThemedBookListFragment();
					Bundle args = new Bundle();
					args.putParcelable("THEME", shelf);
					fragment.setArguments(args);

					pushOverlay(fragment);
				}
				else if (host.equalsIgnoreCase("redeem"))
				{
					PromoCodeManager promoCodeManager = new PromoCodeManager(this);
					promoCodeManager.validateCode(intent.getData().getQueryParameter("code"));
				}
				else
				{
					Log.w("HomeActivity", "Don't know how to handle host: " + host);
				}
			}
		}
	}

	@Override
	public void onSubscriptionChanged(SubscriptionManager.SubscriptionType newSubscriptionType)
	{
		Log.i("HomeActivity", "Subscription type changed to " + newSubscriptionType);

		// The subscribe and favorites tabs are mutually exclusive: paid types show favorites, all
		// others show subscribe.
		if (newSubscriptionType.isPaid())
		{
			subscribeButton.setVisibility(View.GONE);
			favoritesButton.setVisibility(View.VISIBLE);
		}
		else
		{
			subscribeButton.setVisibility(View.VISIBLE);
			favoritesButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is held only between onResume and onPause; the immediate pull covers any
		// change made while no listener was registered.
		getServiceContainer().getSubscriptionManager().addListener(this);
		onSubscriptionChanged(getServiceContainer().getSubscriptionManager().getSubscriptionType());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getServiceContainer().getSubscriptionManager().removeListener(this);
	}

	public void navigateTo(Page page)
	{
		// The bookshelf is removed without a back-stack entry before dispatch. A null page falls
		// back to currentPage, so after an openSub launch navigateTo(null) calls
		// onSubscribeTouched.
		clearBookshelf(false);
		if (page == null)
			page = currentPage;

		switch (page)
		{
			case HOME: onHomeTouched(null); break;
			case MAP: onExploreTouched(null); break;
			case SUBSCRIBE: onSubscribeTouched(null); break;
		}
	}

	public void onWelcomeTryOneFreeBookTouched(View source)
	{
		// The removal is back-stacked so Back restores the welcome splash.
		clearBookshelf(true);
	}

	private void showOfflineModal()
	{
		if (offlineModal != null && offlineModal.isShowing())
			return;

		ModalContentView.Builder modal = new ModalContentView.Builder()
			.setImage(R.drawable.pop_up_image_offline)
			.setTitle("It looks like you are offline!");

		// Only paid subscribers get the Go to Favorites button, matching the favorites tab
		// visibility set in onSubscriptionChanged.
		if (getServiceContainer().getSubscriptionManager().isPaidSubscription())
		{
			modal.setMessage("While offline, you can only access stories in your Favorites.");
			modal.addButton("Go to Favorites", ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.DISMISS, new Runnable() {
				@Override
				public void run()
				{
					onFavoritesTouched(null);
				}
			});
		}
		else
		{
			modal.setMessage("Sorry, only subscribers can read their favorites while offline.");
		}

		// Every variant gets this button, which uses ButtonAction.NONE, unlike the DISMISS action
		// of the favorites button, and calls restartAuthentication.
		modal.add(new ModalStyle("Connect to FarFaria", ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.NONE, new Runnable() {
			@Override
			public void run()
			{
				restartAuthentication();
			}
		}));

		offlineModal = new ModalDialog.Builder(this)
				.setCancelable(true)
				.setContent(modal)
				.show();
	}
}
