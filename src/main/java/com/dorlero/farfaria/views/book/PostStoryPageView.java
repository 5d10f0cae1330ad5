/*
 * Builds a page for the story in pageData, with a book preview of that story, its title, its
 * reading-level badge and a set of buttons. Build flags choose what shows. Free-trial builds show
 * a single info button. Other builds show the button row and dispatch a StoryLoader request that
 * reports back to this view. onClick maps each view id to a presenter or activity call. onShown
 * gives the favorite button to the presenter. onRecycle takes it back, removes this view's
 * registry listener and frees the preview bitmap.
 */
package com.dorlero.farfaria.views.book;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import analytics.AnalyticsTracker;
import analytics.ReaderPresenter;
import analytics.StoryRequest;

import app.billing.FlavorConfig;
import app.billing.ReaderLevels;
import app.billing.StoryLauncher;
import app.bookshelf.PageLayout;
import app.library.PageItem;
import app.library.RecentItem;
import app.loader.StoryLoader;
import app.loader.ResultListener;
import app.model.StoryList;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.views.BookView;

public class PostStoryPageView extends BasePageView implements ResultListener<StoryLoader, StoryList>, View.OnClickListener {

  private final BookView book;
  private final ImageButton favoriteButton;
  private final PageItem storyData;
  private final ReaderPresenter actions;
  private final FarFariaActivity activity;
  private final ImageLoader imageLoader;

  public PostStoryPageView(final FarFariaActivity activity, final ImageLoader imageLoader,
                           final StoryRequest storyRequest, PageItem pageData, final ReaderPresenter actions, PageLayout.PageSide side) {

    super(activity, side);
    this.activity = activity;
    this.imageLoader = imageLoader;
    this.storyData = pageData;
    this.actions = actions;

    View moreStoriesButton = findViewById(R.id.button_info);
    if (moreStoriesButton != null) {
      moreStoriesButton.setOnClickListener(this);
      // The info button and the button row below use opposite visibility, so exactly one of them
      // is shown for a given build.
      moreStoriesButton.setVisibility(FlavorConfig.isFreeTrial ? View.VISIBLE : View.GONE);
    }

    View buttonLayout = findViewById(R.id.post_story_page_buttons);
    if (buttonLayout != null) {
      buttonLayout.setVisibility(FlavorConfig.isFreeTrial ? View.GONE : View.VISIBLE);
    }

    favoriteButton = (ImageButton) findViewById(R.id.button_favorite);
    if (favoriteButton != null) {
      favoriteButton.setOnClickListener(this);
    }

    ImageButton libraryButton = (ImageButton) findViewById(R.id.button_library);
    if (libraryButton != null) {
      libraryButton.setOnClickListener(this);
    }

    View startOverButton = findViewById(R.id.button_start_over);
    if (startOverButton != null) {
      startOverButton.setOnClickListener(this);
    }

    View closeButton = findViewById(R.id.button_close);
    if (closeButton != null) {
      closeButton.setOnClickListener(this);
    }

    this.book = (BookView) findViewById(R.id.book);
    if (this.book != null) {
      // The preview's full image is recycled in onRecycle.
      this.book.setStory(pageData.getStory(), storyRequest, 2);
      // Clicks on this preview reach onClick with the id book; they only do something in beta
      // builds.
      this.book.setOnClickListener(this);
    }

    View readingLevel = findViewById(R.id.cover_badge_layout);
    if (readingLevel != null) {
      ReaderLevels.bindBadge(readingLevel, pageData.getStory().getLetter(), getResources());
      readingLevel.setOnClickListener(this);
    }

    View moreInfoButton = findViewById(R.id.faz_button_more_info);
    if (moreInfoButton != null) {
      moreInfoButton.setOnClickListener(this);
    }

    // Listens for the recommendations the presenter requested for this story (none in free-trial
    // builds).
    if (!FlavorConfig.isFreeTrial) {
      // Registers this view as the ResultListener for a StoryLoader built from this story;
      // onRecycle undoes the registration.
      activity.getServiceContainer().getManagerRegistry().dispatch(StoryLoader.class, StoryLoader.of(pageData.getStory()), this);
    }

    TextView bookTitle = (TextView) findViewById(R.id.book_title);
    if (bookTitle != null) {
      bookTitle.setText(pageData.getStory().getTitle());
    }

    // Runs when isNotFlavorSubscription is false: the footer and its border are hidden.
    if (!FlavorConfig.isNotFlavorSubscription()) {

      View pageFooter = findViewById(R.id.footer);
      if (pageFooter != null) {
        pageFooter.setVisibility(View.GONE);
      }

      View footerBorder = findViewById(R.id.footer_border);
      if (footerBorder != null) {
        footerBorder.setVisibility(View.GONE);
      }

      if (side == PageLayout.PageSide.LEFT && buttonLayout != null && pageFooter != null) {
        // The cast requires the row's parent to supply MarginLayoutParams.
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) buttonLayout.getLayoutParams();
        // On the left page, the row's bottom margin is reduced by the footer's declared height,
        // e.g. a margin of 40 with a 24 footer becomes 16.
        layout.setMargins(layout.leftMargin, layout.topMargin, layout.rightMargin, layout.bottomMargin - pageFooter.getLayoutParams().height);
      }
    }
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    activity.getServiceContainer().getManagerRegistry().removeListener(this);
    if (this.book != null) {
      recycleImage(book.getFullImage());
    }
    if (favoriteButton != null) {
      // Clears the reference that onShown handed to the presenter, so a recycled page's button is
      // not kept.
      actions.setFavoriteButton(null);
    }
  }

  @Override
  protected int getLeftLayout() {
    return R.layout.pageview_post_story_page_left;
  }

  @Override
  protected int getRightLayout() {
    return R.layout.pageview_post_story_page_right;
  }

  @Override
  protected int getPortraitLayout() {
    return R.layout.pageview_post_story_page;
  }

  @Override
  public void onClick(View view) {
    // Only BookViews other than this page's own preview open a story; the preview is handled by
    // the beta check further down.
    if (view instanceof BookView && view.getId() != R.id.book) {
      BookView clickedBook = (BookView) view;
      showStory(clickedBook.getStoryInfo());
    }
    if (view.getId() == R.id.button_favorite) {
      actions.toggleFavorite();
    }
    if (view.getId() == R.id.button_start_over) {
      actions.restartStory();
    }
    if (view.getId() == R.id.button_library) {
      ((ReaderActivity)activity).finishWithResult(this, true);
    }
    if (view.getId() == R.id.button_close) {
      ((ReaderActivity)activity).onExitTouched(this);
    }
    if (view.getId() == R.id.cover_badge_layout || view.getId() == R.id.faz_button_more_info) {
      actions.exitReader();
    }
    if (view.getId() == R.id.book && FlavorConfig.isBetaBuild) {
      actions.restartStory();
    }
    if (view.getId() == R.id.button_info) {
      // The promo activity is named by class within this app's package, and the extra asks for it
      // to open fullscreen.
      Intent infoIntent = new Intent()
          .setComponent(new ComponentName(activity.getPackageName(), "com.dorlero.farfaria.onebook.OneBookPromoActivity"));
      infoIntent.putExtra("fullscreen", true);
      activity.startActivity(infoIntent);
    }
  }

  @Override
  public void onSuccess(StoryLoader itemData, StoryList result) {

    // The recommendation list is not read here; success only triggers the activity's online check.
    activity.ensureOnline();
  }

  @Override
  public void onError(StoryLoader itemData, Exception ex) {
    Log.w("PSPV", "Couldn't get recommended books");
  }

  /**
   * Free-trial builds open the story directly through StoryLauncher. Other builds go through the
   * activity's book selection, tagged EOB_RECOMMENDED.
   */
  public void showStory(RecentItem storyInfo) {

    if (FlavorConfig.isFreeTrial) {
      StoryLauncher.openStory(activity, storyInfo);
    }
    else {
      activity.onBookSelected(storyInfo, AnalyticsTracker.StorySelectLocation.EOB_RECOMMENDED, null, null);
    }
  }

  @Override
  public void onShown() {
    super.onShown();
    if (favoriteButton != null) {
      // From here until onRecycle, the presenter holds this button.
      actions.setFavoriteButton(favoriteButton);
    }
  }

  @Override
  public boolean isFlippable() {
    // Returns false so that callers which check isFlippable keep this page from flipping.
    return false;
  }
}
