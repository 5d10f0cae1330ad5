/*
 * Runs the story reader screen. It builds the ordered page list, tracks which page is shown, and
 * links toolbar animation, the reading-mode overlay, narration through AudioPlayer, preloading
 * through PlaybackTracker and read-progress analytics. The constructor restores or initialises
 * state, builds the pages, binds the toolbar and overlay views and then starts preloading.
 * Progress reports from PlaybackTracker reveal the reading-mode overlay once enough artwork is
 * loaded. Page turns arrive through showPage or goToPage, which update progress, restart narration
 * and show promos, while the host calls saveState before recreation and onClose when the reader is
 * left.
 */
package analytics;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.FlavorConfig;
import app.billing.RatingPrompt;
import app.core.AppContext;
import app.event.EventType;
import app.library.BookItem;
import app.library.ListItem;
import app.library.MediaItem;
import app.library.PageItem;
import app.loader.StoryLoader;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.views.PromoContentView;
import com.dorlero.farfaria.views.PromoWebView;
import com.dorlero.farfaria.views.SubscribeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ReaderPresenter implements PlaybackTracker.ProgressListener, AudioPlayer.Listener {

    private final AudioPlayer audioPlayer;
    private final AppContext appContext;
    private final Story story;
    private final PlaybackTracker storyPreloader;

    private ReaderViewCallbacks readerViewCallbacks;

    // Toolbar
    private View toolbarView;
    private int toolbarHeight;
    private View audioButton;
    private View favoriteButton;
    private ImageButton favoriteImageButton;
    private View previousButton;
    private View nextButton;
    private TextView loadingText;
    private RelativeLayout loadingOverlay;

    /**
     * When true, the next toggleToolbar call runs hideToolbar, which sets it false; showToolbar
     * sets it true again, so successive toggles alternate between the two methods.
     */
    private boolean toolbarHidden = true;
    /**
     * Stays true until onProgress sees enough artwork preloaded. While true, the reading-mode
     * overlay stays hidden and the title page toolbar moves fully off screen.
     */
    private boolean preloadPending = true;

    // State
    private boolean paused = false;
    private boolean favorite;
    /**
     * Limits the subscribe dialog on the PageItem promo page to one showing. It is saved and
     * restored with the rest of the state, so a recreated activity does not show the dialog again.
     */
    private boolean psPromoShown = false;
    /**
     * Decides in buildPages between the full story and the preview. It is restored from the bundle
     * so the rebuilt list matches the restored currentPageIndex.
     */
    private boolean canReadEntireStory;

    /**
     * Page whose audio playPage found not yet loaded. onPageResult plays only when a result
     * arrives for this exact page.
     */
    private MediaItem pendingAudio;
    private ReadingMode readingMode = ReadingMode.READ_MYSELF;
    private boolean readingModeChosen = false;
    private View readingModeOverlay;
    private final FarFariaActivity activity;
    /**
     * position is the 1-based spread of the last story page shown (byline and promo pages leave it
     * unchanged). progress is the highest position reached and never decreases.
     */
    private int position = 0;
    private int progress = 0;
    /**
     * Static, so it is shared by every presenter instance.
     */
    public static boolean promoEnabled = true;

    /**
     * Index of the currently shown page
     */
    private int currentPageIndex = 0;

    /**
     * Example: position 3 of 12 spreads gives round(0.25 * 100) = 25.
     */
    private int getReadPercent() {
        return Math.round(((float) position / story.getSpreadCount()) * 100);
    }

    public interface PresenterProvider {
        ReaderPresenter getPresenter();
    }

    public enum ReadingMode implements AnalyticsTracker.Labeled {
        READ_MYSELF, READ_TO_ME, AUTO_PLAY;

        @Override
        public String label() {
            // AUTO_PLAY becomes "auto play".
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    private class ReadingModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ReadingMode newMode;
            if (v.getId() == R.id.button_read_to_me) {
                newMode = ReadingMode.READ_TO_ME;
            } else if (v.getId() == R.id.button_auto_play) {
                newMode = ReadingMode.AUTO_PLAY;
            } else if (v.getId() == R.id.button_read_myself) {
                newMode = ReadingMode.READ_MYSELF;
            } else {
                // Any button other than the three bound in setupReadingModeOverlay is treated as a
                // programming error.
                throw new RuntimeException("Unrecognised reading mode button with ID " + v.getId());
            }

            AnalyticsTracker.INSTANCE.trackReadToMeChosen(story, newMode);

            setReadingMode(newMode);
            readingModeChosen = true;
            readingModeOverlay.setVisibility(View.GONE);
            // playPage returns at once for READ_MYSELF, so only the two audio modes start
            // narration here.
            playPage(0, false);
        }
    }

    private ReadingModeClickListener readingModeListener = new ReadingModeClickListener();

    private void hideLoadingOverlay() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private void hideToolbar() {
        // Example on the title page after preloading: a toolbar height of 100 gives -48, so 52
        // pixels of the toolbar stay visible.
        int targetY = -toolbarHeight;
        // On the title page the toolbar is only partly hidden once preloading is done.
        if (getCurrentPage() instanceof StoryByline && preloadPending == false) {
            targetY *= 0.48d;
        }
        animateToolbarY(targetY);
        toolbarHidden = false;
    }

    private void showToolbar() {
        final ListItem currentPage = getCurrentPage();
        int targetY = 0;
        // On either promo page the toolbar stays off screen even when asked to show.
        if (currentPage instanceof BookItem || currentPage instanceof PageItem) {
            targetY = -toolbarHeight;
        }
        animateToolbarY(targetY);
        toolbarHidden = true;
    }

    private void toggleToolbar() {
        if (toolbarHidden) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    private void updatePageButtons() {
        if (! FlavorConfig.isPaywalled) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            // Example with 5 pages: index 0 fades out Previous, and index 4 fades out both
            // buttons. The buttons only fade, so they stay VISIBLE.
            final boolean firstPage = getCurrentPageIndex() == 0;
            final boolean lastPage = getCurrentPageIndex() == pages.size() - 1;
            final boolean showPreviousButton = !firstPage && !lastPage;
            final boolean showNextButton = !lastPage;

            animateAlpha(previousButton, showPreviousButton ? 1f : 0f);
            animateAlpha(nextButton, showNextButton ? 1f : 0f);
        }
    }

    private void updateReadingModeOverlay() {
        if (getCurrentPage() instanceof StoryByline && ! preloadPending) {
            readingModeOverlay.setVisibility(readingModeChosen ? View.GONE : View.VISIBLE);
        } else {
            readingModeOverlay.setVisibility(View.GONE);
        }
    }

    @Deprecated
    public ReaderViewCallbacks getCallbacks() {
        return readerViewCallbacks;
    }

    public ReadingMode getReadingMode() {
        return readingMode;
    }

    private final ArrayList<ListItem> pages = new ArrayList<>();

    public float getTextScale() {
        if (story.getAgeLevel() == Book.AgeLevel.LEVEL_P || story.getAgeLevel() == Book.AgeLevel.LEVEL_1) {
            return 1.5f;
        } else {
            return 1f;
        }
    }

    public void exitReader() {
        // Outside ReaderActivity this does nothing.
        if (activity instanceof ReaderActivity) {
            ((ReaderActivity) activity).showReaderMenu();
        }
    }

    /**
     * Must be called when the reader is closed (leaves the view with
     * this presenter).
     */
    public void onClose() {
        // Both reports read the percentage from position, so they must run before anything resets
        // state.
        reportReadEvent(EventType.EXIT_STORY);
        AnalyticsTracker.INSTANCE.trackReadExited(story, getReadPercent());
        audioPlayer.removeListener(this);
        if (readerViewCallbacks != null) {
            readerViewCallbacks.onPlayStopped();
        }
    }

    public void toggleFavorite() {
        // The listener is told before the flag flips, and setFavorite then syncs both the toolbar
        // button and any external button.
        FarFariaActivity.getFarFariaEventListener().onFavorite(story.getId());

        favorite = !favorite;
        setFavorite(favorite);
    }

    public void dismissReadingModeOverlay() {
        // Toggles the toolbar before hiding the overlay.
        toggleToolbar();
        readingModeOverlay.setVisibility(View.GONE);
    }

    public void restartStory() {
        stopAudio();
        setReadingMode(ReadingMode.READ_MYSELF);
        // Clearing the choice makes the overlay show again; the callback decides what playback or
        // page turn follows.
        readingModeChosen = false;
        readingModeOverlay.setVisibility(View.VISIBLE);
        if (readerViewCallbacks != null) {
            readerViewCallbacks.onPlayRequested();
        }
    }

    public void stopAudio() {
        audioPlayer.stop();
        audioButton.setActivated(false);
        if (readerViewCallbacks != null) {
            readerViewCallbacks.onPlayStopped();
        }
    }

    /**
     * Holds the narration while the reader menu is open; ReaderActivity resumes it afterwards.
     */
    public void pause() {
        audioPlayer.pause();
        // Refreshes the audio button from the player's actual state after pausing.
        updatePlayState();
    }

    public void updatePlayState() {
        audioButton.setActivated(audioPlayer.isPlaying());
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void onPageChanged(MediaItem page) {
        if (readerViewCallbacks != null) {
            readerViewCallbacks.onPageChanged();
        }
    }

    public interface ReaderViewCallbacks {
        void onPageChanged();
        void onPlayRequested();
        void onPlayStopped();
        void onProgressChanged(int progress);
        void onNextPage();
        void onReadingModeChanged();
        void previousPage();
        void nextPage();
        void setAudioMode(int mode);
    }

    /**
     * Order matters: the restore or fresh branch sets canReadEntireStory, which buildPages reads.
     * Views are bound before PlaybackTracker is created because its callbacks touch the loading
     * overlay, toolbar and reading-mode overlay.
     */
    public ReaderPresenter(FarFariaActivity activity, Story story, View rootView, Bundle savedInstanceState, Boolean favorite) {
        this.activity = activity;
        appContext = activity.getServiceContainer();
        this.story = story;

        audioPlayer = appContext.getAudioPlayer();
        audioPlayer.addListener(this);
        this.favorite = favorite;
        this.appContext.getStoryLibrary().markAccessed(story);

        SubscriptionManager subscriptionManager = appContext.getSubscriptionManager();

        // Opening events, the weekly session and the history entry are recorded only on a fresh
        // start, not when the activity is recreated.
        if (savedInstanceState != null && savedInstanceState.getBoolean("rem_state_is_present", false)) {
            canReadEntireStory = savedInstanceState.getBoolean("can_read_entire_story", subscriptionManager.canUseApp());
            paused = savedInstanceState.getBoolean("paused", paused);
            psPromoShown = savedInstanceState.getBoolean("psp_promo_shown", psPromoShown);
            position = savedInstanceState.getInt("position", position);
            progress = savedInstanceState.getInt("progress", progress);
            // Restored by ordinal, matching saveState, so reordering the enum constants would
            // change which mode a saved bundle restores.
            readingMode = ReadingMode.values()[savedInstanceState.getInt("reading_mode", readingMode.ordinal())];
            readingModeChosen = savedInstanceState.getBoolean("reading_mode_chosen", readingModeChosen);
            currentPageIndex = savedInstanceState.getInt("current_page_number", currentPageIndex);
        } else {
            canReadEntireStory = subscriptionManager.canUseApp();
            appContext.getSessionManager().recordWeeklySession();

            reportReadEvent(EventType.OPEN);
            AnalyticsTracker.INSTANCE.trackReadStart(story);

            new ReadingHistoryStore(appContext).addToHistory(story);
        }

        buildPages(activity);

        // Build toolbar
        View toolbar = rootView.findViewById(R.id.toolbar);
        float toolbarHeight = activity.getResources().getDimension(R.dimen.reader_toolbar_height);
        setupToolbar(toolbar, toolbarHeight);

        // Reading mode
        View readingModeOverlay = rootView.findViewById(R.id.reading_mode_overlay);
        setupReadingModeOverlay(readingModeOverlay);

        // Loading overlay
        RelativeLayout loadingOverlay = (RelativeLayout) rootView.findViewById(R.id.loading_overlay);
        setupLoadingOverlay(loadingOverlay);

        // Page buttons
        setupPageButtons(rootView);

        storyPreloader = new PlaybackTracker(appContext, story, this);
        storyPreloader.registerPreloads();
        // The byline is queued first, since it is the page shown on entry.
        storyPreloader.queuePreload(story.getByline());
    }

    private void setupLoadingOverlay(RelativeLayout loadingOverlay) {
        this.loadingOverlay = loadingOverlay;
        loadingText = (TextView) loadingOverlay.findViewById(R.id.loading_text);
    }

    public ListItem getCurrentPage() {
        // Returns null when the index is past the end of the list, for example a restored index
        // beyond a shorter rebuilt list.
        return currentPageIndex < pages.size() ? pages.get(currentPageIndex) : null;
    }

    public void setFavoriteButton(ImageButton favoriteButton) {
        this.favoriteImageButton = favoriteButton;
        if (favoriteButton != null) {
            // Copies the state from the toolbar favorite button, which setupToolbar has already
            // bound in the constructor.
            favoriteButton.setActivated(this.favoriteButton.isActivated());
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    public void setReadingMode(ReadingMode mode) {
        readingMode = mode;
    }

    /**
     * Builds the list of pages that can be shown within the quick view/read entire story
     */
    private void buildPages(FarFariaActivity activity) {
        // Full list: byline, every display page, then a PageItem promo. Preview list: byline,
        // numPages story pages, then a BookItem takeover.
        BasePage[] storyPages = story.getDisplayPages();

        // Quick view
        pages.add(story.getByline());

        if (canReadEntireStory) {
            Collections.addAll(pages, story.getDisplayPages());

            // Add the purchase promo
            pages.add(new PageItem(story, appContext.getSubscriptionManager()));

            if (! FlavorConfig.isFreeTrial) {
                appContext.getManagerRegistry().getOrCreate(StoryLoader.class, StoryLoader.of(story));
            }
        } else {
            // Quick view
            int numPages = 1;

            int allowedDevices = appContext.getSubscriptionManager().getAllowedDevices();
            if (allowedDevices == 0) {
                // Example: 9 display pages with zero allowed devices gives floor(8 * 0.5) = 4
                // preview pages; otherwise one. With no pages the result is -1 and the loop below
                // adds nothing.
                numPages = (int) Math.floor((storyPages.length - 1) * 0.5f);
            }

            for (int i = 0; i < numPages; i++) {
                // Guards the default of one page when the story has no display pages.
                if (i < storyPages.length) {
                    pages.add(storyPages[i]);
                }
            }

            pages.add(new BookItem(AnalyticsTracker.SubscriptionSource.TAKEOVER));
        }
    }

    private void setFavorite(boolean favorite) {
        favoriteButton.setActivated(favorite);
        if (favoriteImageButton != null) {
            favoriteImageButton.setActivated(favorite);
        }
    }

    private void setupPageButtons(View rootView) {
        nextButton = rootView.findViewById(R.id.button_next);
        previousButton = rootView.findViewById(R.id.button_previous);
    }

    private void setupReadingModeOverlay(View readingModeOverlay) {
        this.readingModeOverlay = readingModeOverlay;
        readingModeOverlay.findViewById(R.id.button_read_to_me).setOnClickListener(readingModeListener);
        readingModeOverlay.findViewById(R.id.button_read_myself).setOnClickListener(readingModeListener);
        readingModeOverlay.findViewById(R.id.button_auto_play).setOnClickListener(readingModeListener);
    }

    private void setupToolbar(View toolbar, float toolbarHeight) {
        this.toolbarView = toolbar;
        // The dimension arrives in pixels as a float and is truncated here.
        this.toolbarHeight = (int) toolbarHeight;
        toolbar.findViewById(R.id.button_start_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartStory();
            }
        });

        audioButton = toolbar.findViewById(R.id.button_audio_control);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(false);
            }
        });
        // Needs audioButton bound just above, and reflects any narration already playing in the
        // shared player.
        updatePlayState();

        favoriteButton = toolbar.findViewById(R.id.button_favorite);

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });

        // Needs favoriteButton bound just above.
        setFavorite(favorite);
    }

    @Override
    public void onPlaybackCompleted(MediaItem page) {
        audioButton.setActivated(false);
        if (readerViewCallbacks != null) {
            readerViewCallbacks.onPlayStopped();

            // Auto play advances only when a host has registered callbacks.
            if (getReadingMode() == ReadingMode.AUTO_PLAY) {
                readerViewCallbacks.onNextPage();
            }
        }
    }

    @Override
    public void onPlaybackStarted(MediaItem page) {
        // Do nothing
    }

    @Override
    public void onPlaybackPaused(MediaItem page) {
        updatePlayState();
    }

    @Override
    public void onPlaybackResumed(MediaItem page) {
        updatePlayState();
    }

    public void goToPage(int index) {
        final ListItem page = getPage(index);
        showPage(page);
    }

    public ListItem getPage(int index) {
        return pages.get(index);
    }

    private void animateToolbarY(float targetY) {
        float y = toolbarView.getY();
        if (y == targetY) {
            return;
        }

        // Example: height 100, moving from 0 to -100 takes 100000/200 = 500 ms; from -48 to -100
        // it takes 260 ms.
        float diff = Math.abs(targetY - y);
        // Target speed: 2x height per second
        toolbarView.animate().y(targetY).setDuration((long) ((diff * 1000) / (toolbarHeight * 2)));
    }

    private void animateAlpha(View view, float alpha) {
        view.animate().alpha(alpha).setDuration(200);
    }

    public void setReaderViewCallbacks(ReaderViewCallbacks readerViewCallbacks) {
        this.readerViewCallbacks = readerViewCallbacks;
    }

    private void showLoading(String text) {
        loadingText.setText(text);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(int loaded, int total, boolean success) {
        if (success) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d artworks preloaded", loaded, total));
            // The loading overlay is dismissed once all artwork is loaded or the fifth item is in,
            // whichever comes first; for example, at 5 of 12 or at 3 of 3. preloadPending makes
            // this run only once.
            if (preloadPending && (loaded == total || loaded > 4)) {
                preloadPending = false;
                hideLoadingOverlay();
                hideToolbar();
                updateReadingModeOverlay();
            }
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading artwork failed after %d/%d loaded.", loaded, total));
            // On failure only the overlay is hidden; preloadPending stays true, so the
            // reading-mode overlay keeps hidden.
            hideLoadingOverlay();
        }
    }

    public void showPage(ListItem page) {
        ListItem previouslySelected = getCurrentPage();

        // Throws if the page is not in the list, before any audio or UI change.
        setCurrentPage(page);

        // Narration restarts with a 500 ms delay only on a real page change. The paused flag set
        // by togglePlayback keeps new pages silent.
        if (page != previouslySelected) {
            stopAudio();
            if (! paused) {
                playPage(500, false);
            }
        }

        updateReadingModeOverlay();
        updatePageButtons();

        if (page instanceof BookItem) {
            // The takeover is built on top of the loading overlay each time the BookItem page is
            // shown, and the close button is raised above it.
            PromoContentView promoContentView = new PromoContentView(loadingOverlay.getContext());
            promoContentView.setOnSubscribedRunnable(new Runnable() {
                @Override
                public void run() {
                    // We are now allowed to read the story.
                    if (ReaderPresenter.this.activity instanceof ReaderActivity) {
                        ((ReaderActivity)ReaderPresenter.this.activity).showStory();
                    }
                }
            });
            loadingOverlay.addView(promoContentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            loadingOverlay.setVisibility(View.VISIBLE);
            View closeButton = loadingOverlay.findViewById(R.id.button_close_takeover);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();

            // The promo layout follows the current orientation at the moment the page is shown.
            boolean portrait = loadingOverlay.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;


            promoContentView.load(appContext.getSubscriptionManager(), activity.getBillingHandler(), appContext.getNetworkManager(),
                    portrait ? PromoWebView.Mode.TAKEOVER_PORTRAIT : PromoWebView.Mode.TAKEOVER_LANDSCAPE);

            AnalyticsTracker.SubscriptionSource source = ((BookItem) page).getBookPage();
            AnalyticsTracker.INSTANCE.trackSubscriptionPageViewed(source);
        }

        if (page instanceof PageItem) {
            // Shown only on Google or Amazon builds, while promos are enabled, not yet shown for
            // this state, and without a paid subscription.
            if ((FlavorConfig.isGoogleBuild || FlavorConfig.isAmazonBuild) && promoEnabled && !psPromoShown
                    && !appContext.getSubscriptionManager().isPaidSubscription()) {
                new SubscribeDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("storyapp://openSub")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }, activity.getBillingHandler().getState().getMonthly()).show();
                psPromoShown = true;
            }

            if (FlavorConfig.isGoogleStore()) {
                // The rating prompt is scheduled when there were at least two sessions this week
                // or the library holds at least two stories.
                boolean hasReadTwiceThisWeek = appContext.getSessionManager().getSessionsThisWeek() >= 2;
                boolean hasTwoOrMoreSubscription = appContext.getStoryLibrary().getStories().size() >= 2;
                if (hasReadTwiceThisWeek || hasTwoOrMoreSubscription) {
                    RatingPrompt.scheduleRatingPrompt(activity);
                }
            }
        }

        // Runs for every page, so each page turn re-applies the toolbar position for the new page.
        hideToolbar();
    }

    @Override
    public void onPageResult(MediaItem page, int loaded, int total, boolean success) {
        if (success) {
            Log.d("REM", String.format(Locale.getDefault(), "%d/%d audio clips preloaded", loaded, total));
        } else {
            Log.d("REM", String.format(Locale.getDefault(), "Preloading audio clips failed after %d/%d loaded.", loaded, total));
        }
        // Results for other pages, such as background preloads, only log.
        if (pendingAudio != page) {
            return;
        }
        pendingAudio = null;
        hideLoadingOverlay();
        if (success) {
            // Plays whatever page is current now, and that is the page that was pending.
            playPage(0, false);
        } else {
            showErrorDialog("Audio for this page could not be downloaded. Please check your internet connection!");
            setReadingMode(ReadingMode.READ_MYSELF);
        }
    }

    private void showErrorDialog(String message) {
        // Skips the dialog when the activity cannot show it.
        if (!activity.isPaused() && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .show();
        }
    }

    public void togglePlayback(boolean simulated) {
        // A tap while playing sets paused, which keeps later page turns silent until playback is
        // toggled on again.
        if (audioPlayer.isPlaying()) {
            paused = true;
            stopAudio();
            updatePlayState();
        } else {
            paused = false;
            // On the PageItem promo the host handles playback through onPlayRequested, and
            // narration of the current page is not attempted.
            if (getCurrentPage() instanceof PageItem) {
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                if (readerViewCallbacks != null) {
                    readerViewCallbacks.onPlayRequested();
                }
                return;
            }
            // A real tap in READ_MYSELF switches to READ_TO_ME, while a simulated one plays
            // without changing the mode. Both pass true so playPage skips its mode check.
            if (getReadingMode() == ReadingMode.READ_MYSELF && ! simulated) {
                setReadingMode(ReadingMode.READ_TO_ME);
                readingModeChosen = true;
                readingModeOverlay.setVisibility(View.GONE);
                playPage(0, true);
            } else {
                playPage(0, true);
            }
        }
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("can_read_entire_story", canReadEntireStory);
        outState.putInt("reading_mode", readingMode.ordinal());
        outState.putBoolean("reading_mode_chosen", readingModeChosen);
        outState.putBoolean("paused", paused);
        outState.putBoolean("psp_promo_shown", psPromoShown);
        outState.putInt("position", position);
        outState.putInt("progress", progress);
        outState.putInt("current_page_number", currentPageIndex);
        // The constructor restores the other keys only when this flag is present, so it must be
        // written along with them.
        outState.putBoolean("rem_state_is_present", true);
    }

    private void playPage(int delay, boolean simulatedPlayback) {
        ListItem page = getCurrentPage();
        if (! simulatedPlayback) {
            // Ordinary playback runs only in the two audio modes; simulated playback bypasses this
            // check.
            if (! (getReadingMode() == ReadingMode.READ_TO_ME || getReadingMode() == ReadingMode.AUTO_PLAY)) {
                return;
            }
        }

        // Preloading is requested again on every play attempt, before the current page is checked.
        storyPreloader.preloadAll();

        if (page instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) page;
            if (mediaItem.isPlayable()) {
                if (! storyPreloader.isLoaded(mediaItem)) {
                    // Playback resumes in onPageResult once this page's audio arrives.
                    pendingAudio = mediaItem;
                    showLoading("Loading audio...");
                    return;
                }

                audioButton.setActivated(true);

                audioPlayer.play(mediaItem, delay);
            }
        }
    }

    private void setCurrentPage(ListItem page) {
        int targetIndex = -1, spreadIndex = -1;
        // Matching is by identity and the last match wins.
        for (int i = 0; i < pages.size(); i++) {
            if (page == getPage(i)) {
                targetIndex = i;
            }
        }

        // Shadows the pages field; spreadIndex is 1-based within the display pages.
        BasePage[] pages = story.getDisplayPages();
        for (int i = 0; i < pages.length; i++) {
            if (page == pages[i]) {
                spreadIndex = i + 1;
            }
        }

        if (targetIndex < 0) {
            throw new RuntimeException("Reader has turned to page that isn't present in the active 'book'.");
        }
        currentPageIndex = targetIndex;

        // Byline and promo pages change only currentPageIndex.
        if (spreadIndex < 0) return;

        position = spreadIndex;
        // Going back or revisiting never lowers progress or repeats events.
        if (position <= progress) return;

        float oldProgress = (float) progress / story.getSpreadCount();
        float newProgress = (float) position / story.getSpreadCount();
        progress = position;

        // Example with 10 spreads: progress 4 to position 5 moves 0.4 to 0.5, so the midpoint
        // fires once; reaching 10 fires finished.
        if (oldProgress < 0.5d && newProgress >= 0.5d) {
            reportReadEvent(EventType.MIDPOINT);
            AnalyticsTracker.INSTANCE.trackReadMidpoint(story);
            appContext.getSessionManager().recordSession();
        }
        if (oldProgress < 1.0d && newProgress >= 1.0d) {
            AnalyticsTracker.INSTANCE.trackReadFinished(story);
        }
    }

    private void reportReadEvent(EventType eventType) {
        String percentage = Integer.toString(getReadPercent());
        // The event type is sent as its ordinal, so the constant order of EventType is part of
        // what listeners receive.
        String event = Integer.toString(eventType.ordinal());
        FarFariaActivity.getFarFariaEventListener().onRead(story.getId(), percentage, event);
    }
}
