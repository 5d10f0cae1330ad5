/*
 * Shows one story: onCreate resolves its id from the intent extras or saved state and feeds a
 * synthetic intent to onNewIntent, which resets the overlays and schedules loadStory after 100 ms.
 * The manager registry reports back through onSuccess or onError. onSuccess either calls showStory
 * at once or, while paused, sets pendingShow for onResume. showStory sets the orientation,
 * replaces the ReaderPresenter, resumes audio and installs the PageLayout fragment. The story id
 * and presenter state survive recreation through onSaveInstanceState and restoredState, and every
 * exit returns result code 13107 with a "toLibrary" extra.
 */
package com.dorlero.farfaria;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.views.IntroDialog;
import com.dorlero.farfaria.views.StoryInfoPopup;

import analytics.AnalyticsTracker;
import analytics.ReaderPresenter;

import app.loader.ItemLoader;
import app.loader.ResultListener;

import app.billing.FlavorConfig;
import app.billing.LayoutUtils;
import app.billing.ReaderLevels;
import app.billing.ViewUtils;

import app.bookshelf.PageLayout;

public class ReaderActivity extends FarFariaActivity implements ReaderPresenter.PresenterProvider, ResultListener<ItemLoader, Story>, View.OnClickListener
{
    /**
     * Null until the first showStory, which is why the key handler and onSaveInstanceState check
     * it.
     */
    private ReaderPresenter readerController;
    private Story story;
    /**
     * Saved state from onCreate, handed to each new presenter and re-saved if no presenter was
     * ever built; dropped when a different story id arrives.
     */
    private Bundle restoredState;
    private Boolean favorite;
    /**
     * Starts true so a load that completes before the first onResume is deferred through
     * pendingShow.
     */
    private boolean paused = true;
    private boolean pendingShow = false;
    private String storyId;
    private View tipOverlay;

    private void trimImageCacheIfLow()
    {
        // Used memory is total minus free, taken as a share of maxMemory. For example max 256 MB,
        // total 200 MB and free 40 MB give 160/256 = 0.625, which is over half and clears the
        // network image cache.
        long maxPhysicalMemory = Runtime.getRuntime().maxMemory();
        long currentAllocated = Runtime.getRuntime().totalMemory();
        long capacity = Runtime.getRuntime().freeMemory();

        double allocationFullness = (currentAllocated - capacity) / (double)maxPhysicalMemory;
        if (allocationFullness > .5)
        {
            Log.w("RA", "Memory low - purging image cache.");
            getServiceContainer().getNetworkManager().clearCache();
        }
    }

    private void returnToEscapeActivity()
    {
        String activity = getString(R.string.escape_activity);
        // The class name comes from a string resource and is launched only when it starts with the
        // app package; finish() runs either way.
        if (activity.startsWith("com.dorlero.farfaria"))
        {
            Intent intent = new Intent();
            intent.setClassName(this, activity);
            intent.putExtra("EXIT", true);
            startActivity(intent);
        }

        finish();
    }

    private String getFixedStoryId()
    {
        // Returns null, so in this file the branches that prefer a fixed id never apply and the id
        // always comes from extras or saved state.
        return null;
    }

    @Override
    public void onBackPressed()
    {
        Log.e("ReaderActivity", "onBackPressed()");

        // Back reports the same result code as the exit buttons, with toLibrary false, and
        // finishes directly instead of calling super.
        Intent result = new Intent();
        result.putExtra("toLibrary", false);
        setResult(13107, result);
        finish();
    }

    @Override
    public void onClick(View view)
    {
        if (view == tipOverlay)
            tipOverlay.setVisibility(View.GONE);

        // Both badge views open the reader menu, hiding the tip overlay first.
        if (view.getId() == R.id.cover_badge_layout || view.getId() == R.id.cover_badge_hitbox)
        {
            tipOverlay.setVisibility(View.GONE);
            showReaderMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The cache check runs before super.onCreate, so memory is freed before the layout
        // inflates.
        trimImageCacheIfLow();
        // Never restore Fragment state
        super.onCreate(null);

        Bundle extras = getIntent().getExtras();

        String fixedId = getFixedStoryId();

        Boolean favorite = Boolean.FALSE;

        if (extras != null) {
            // getBoolean defaults to false when the key is absent; this local copy feeds the
            // synthetic intent, and onNewIntent sets the field.
            favorite = extras.getBoolean("favorite");
        }

        if (fixedId == null)
        {
            if (extras == null)
            {
                returnToEscapeActivity();
                return;
            }
            else
            {
                fixedId = extras.getString("com.dorlero.farfaria.StoryId");

                if (fixedId == null)
                {
                    returnToEscapeActivity();
                    return;
                }
            }
        }

        // The takeover and the end page sell subscriptions, so the reader needs billing too.
        initBilling();
        // Its return value is ignored here, unlike in HomeActivity.
        requireAuthentication();

        this.restoredState = savedInstanceState;

        setContentView(R.layout.activity_reader);

        // A saved id takes precedence over the one from the launch extras, and a saved state
        // without an id exits.
        if (savedInstanceState != null)
        {
            fixedId = savedInstanceState.getString("story_id");
            if (fixedId == null)
            {
                returnToEscapeActivity();
                return;
            }
        }

        // FROM_ONCREATE marks this intent so the beta-build reset in onNewIntent keeps the
        // just-restored state.
        Intent intent = new Intent()
                .putExtra("com.dorlero.farfaria.StoryId", fixedId)
                .putExtra("FROM_ONCREATE", true)
                .putExtra("favorite", favorite);

        // Must follow setContentView, because onNewIntent looks up toolbar and overlay views.
        onNewIntent(intent);

        Point displaySize = LayoutUtils.getDisplaySize(this);

        tipOverlay = findViewById(R.id.faz_tip_overlay);
        tipOverlay.setOnClickListener(this);

        // The same GradientDrawable object, at 0.75 strength, is passed to all three overlays.
        GradientDrawable overlay = LayoutUtils.createBackgroundGradient(displaySize.x, displaySize.y, 0.75f);
        ViewUtils.setBackground(findViewById(R.id.reading_mode_overlay), overlay);
        ViewUtils.setBackground(findViewById(R.id.loading_overlay), overlay);
        ViewUtils.setBackground(tipOverlay, overlay);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The registry listener is removed on every destroy, but the presenter is closed and audio
        // stopped only when finishing, so a configuration change leaves audio running.
        getServiceContainer().getManagerRegistry().removeListener(this);

        if (isFinishing())
        {
            if (readerController != null)
                readerController.onClose();

            getServiceContainer().getAudioPlayer().stop();
        }
    }

    public void onExitTouched(View source)
    {
        // An exit button always reports an unfinished story.
        finishWithResult(source, Boolean.FALSE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keyboard shortcuts apply only when FREE_TRIAL is set, and once a story is shown.
        if (!FlavorConfig.isFreeTrial || readerController == null)
            return super.onKeyDown(keyCode, event);

        Log.e("KEY", "Code:" + keyCode);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_COMMA:
                // Comma and period mirror the left and right D-pad keys for page turns.
                readerController.getCallbacks().previousPage();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PERIOD:
                readerController.getCallbacks().nextPage();
                break;
            case KeyEvent.KEYCODE_SPACE:
                readerController.togglePlayback(false);
                break;
            case KeyEvent.KEYCODE_NUMPAD_0:
                readerController.getCallbacks().setAudioMode(1);
                break;
            case KeyEvent.KEYCODE_NUMPAD_1:
                readerController.getCallbacks().setAudioMode(0);
                readerController.dismissReadingModeOverlay();
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                readerController.dismissReadingModeOverlay();
                new StoryInfoPopup(this, story, getServiceContainer().getStoryRequest()).show();
                break;
        }

        // Handled keys still reach super, and its return value is what the caller gets.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so the retry in onError reloads the id of the latest intent.
        setIntent(intent);

        // Move the toolbar up out of view
        findViewById(R.id.toolbar).setY(-getResources().getDimension(R.dimen.reader_toolbar_height));

        // Hide the reading mode overlay, and show the preload overlay.
        findViewById(R.id.reading_mode_overlay).setVisibility(View.GONE);
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.loading_text)).setText(getString(R.string.loading_story));

        String newStoryId = null;

        Bundle extras = intent.getExtras();

        if (extras != null) {
            newStoryId = extras.getString("com.dorlero.farfaria.StoryId");
            favorite = extras.getBoolean("favorite");
        }

        // With getFixedStoryId() returning null, an intent without a story id reaches the
        // exception.
        if (newStoryId == null)
        {
            if (getFixedStoryId() == null)
                throw new RuntimeException("ReaderActivity intent doesn't contain a story ID and the app has no fixed story ID");
            else
                newStoryId = getFixedStoryId();
        }

        if (getFixedStoryId() != null)
            newStoryId = getFixedStoryId();

        if (restoredState != null && !newStoryId.equals(restoredState.getString("story_id")))
            restoredState = null; // reloading new story id, get rid of old state

        //If this is a beta build, flush any stray syncs.
        if (FlavorConfig.isBetaBuild && !intent.getBooleanExtra("FROM_ONCREATE", false)) {
            // Skipped for the synthetic onCreate intent, so only intents delivered later clear the
            // state and stop audio.
            restoredState = null;
            getServiceContainer().getAudioPlayer().stop();
        }

        storyId = newStoryId;

        // Load the story after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadStory(storyId);
            }
        }, 100);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;

        // Audio is paused only on a real pause; during rotation or while finishing it keeps its
        // state, and onDestroy stops it when finishing.
        if (isChangingConfigurations() == false)
        {
            if (isFinishing() == false)
                getServiceContainer().getAudioPlayer().pause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        // A deferred story is shown now, and showStory resumes audio itself; otherwise the
        // existing presenter's page resumes.
        if (pendingShow)
        {
            pendingShow = false;
            this.showStory();
        }
        else if (getPresenter() != null)
        {
            getServiceContainer().getAudioPlayer().resume(this.getPresenter().getCurrentPage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without an id the entry is absent, and onCreate then routes to the escape activity on
        // restore.
        if (storyId != null)
            outState.putString("story_id", this.storyId);

        if (readerController != null)
        {
            // Save the reader's state
            readerController.saveState(outState);
        }
        else if (restoredState != null)
        {
            // We have state from a prior onCreate, but we were never started or resumed since then.
            // Just re-save it.
            outState.putAll(restoredState);
            Log.w("RA", "State rescued from SIS");
        }

    }

    public void showReaderMenu() {
        // Assumes a presenter exists, so the menu must only open after showStory.
        getPresenter().pause();
        // When the reader level is unlocked the intro dialog comes first and the story info opens
        // when it is dismissed.
        if (ReaderLevels.isUnlocked(getServiceContainer())) {
            IntroDialog introDialog = new IntroDialog(this);
            introDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showStoryInfo();
                }
            });
            introDialog.show();
        } else {
            showStoryInfo();
        }

        // Marked as soon as the menu opens, not when the intro is dismissed.
        ReaderLevels.markIntroSeen(this);
    }

    /** The reader menu's story info; closing it resumes the narration, as onResume does. */
    private void showStoryInfo() {
        StoryInfoPopup popup = new StoryInfoPopup(this, story, getServiceContainer().getStoryRequest());
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // updatePlayState runs only when resume reports true.
                if (getServiceContainer().getAudioPlayer().resume(getPresenter().getCurrentPage()))
                    getPresenter().updatePlayState();
            }
        });
        popup.show();
    }

    /**
     * Sets the view out of 'Force Loading this story', and puts it in 'Story is loaded, show it.'
     */
    public void showStory()
    {
        trimImageCacheIfLow();
        int newOrientation;

        if (story != null)
        {
            // Spread layouts force sensor landscape, small screens force portrait, and all others
            // leave orientation unspecified.
            if (story.isSpreadLayout())
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            else if (LayoutUtils.isSmallScreen(this))
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        else
            throw new RuntimeException("Story must not be null when showStory is called.");

        // Requested only on change, so showing another story with the same layout does not
        // re-request orientation.
        if (newOrientation != getRequestedOrientation())
            setRequestedOrientation(newOrientation);

        // The previous presenter is closed before its replacement is built, so only one is ever
        // live.
        if (readerController != null)
            readerController.onClose();

        // restoredState is not cleared after this, so a later showStory for the same id reuses it.
        readerController = new ReaderPresenter(this, story, findViewById(R.id.layout), restoredState, favorite);

        if(getServiceContainer().getAudioPlayer().resume(this.getPresenter().getCurrentPage()))
        {
            readerController.updatePlayState();
        }

        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fast_fade_in, R.animator.fast_fade_out).replace(R.id.paging_container, new PageLayout()).commit();
    }

    private void loadStory(String newStoryId)
    {
        // This activity is the ResultListener, so the outcome arrives in onSuccess or onError.
        getServiceContainer().getManagerRegistry().dispatch(ItemLoader.class, ItemLoader.of(newStoryId), this);
    }

    public void finishWithResult(View source, Boolean finishedStory)
    {
        Log.e("ReaderActivity", "onExitTouched()");

        Intent intent = new Intent();
        // toLibrary carries finishedStory, which is false from onExitTouched and the back key.
        intent.putExtra("toLibrary", finishedStory);

        // source must be non-null; only the takeover close button adds the promo-closed analytics
        // event.
        if (source.getId() == R.id.button_close_takeover)
        {
            AnalyticsTracker.INSTANCE.trackSubscriptionPromoClosed();
            setResult(13107, intent);
        }

        setResult(13107, intent);
        finish();
    }

    @Override
    public void onSuccess(ItemLoader loader, Story result)
    {
        this.story = result;

        // While paused, the view work waits for onResume via pendingShow.
        if (paused)
            pendingShow = true;
        else
            showStory();
    }

    @Override
    public void onError(ItemLoader loader, Exception e)
    {
        // A failure while paused closes the reader quietly; in the foreground the user chooses
        // between retry and cancel.
        if (isPaused())
        {
            if (!isFinishing())
                finish();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_loading_story_message))
                    .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The retry reads the current intent, which onNewIntent keeps up to
                            // date, so it reloads the most recently requested id.
                            loadStory(getIntent().getExtras().getString("com.dorlero.farfaria.StoryId"));
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public ReaderPresenter getPresenter()
    {
        // Null until the first story has been shown.
        return readerController;
    }
}
