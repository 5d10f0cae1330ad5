/*
 * Builds a story's cover page. It inflates the cover layout for the side, then fills whichever
 * widgets that layout contains: cover art loaded asynchronously, the trimmed byline, the
 * reading-level badge and a gradient background. Each lookup is null-checked, because the left
 * layout and the right/portrait layout are different resources. Tapping the badge or its hitbox
 * exits the reader through the presenter, and onRecycle frees the cover bitmap.
 */
package com.dorlero.farfaria.views.book;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.ReaderPresenter;
import analytics.StoryRequest;

import app.billing.LayoutUtils;
import app.billing.ReaderLevels;
import app.billing.ViewUtils;
import app.bookshelf.PageLayout;
import app.loader.MultiSourceLoader;
import app.loader.ResultListener;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.StoryByline;

import image.cache.ImageSourceChain;

public class CoverPageView extends BasePageView implements View.OnClickListener {

  private final ReaderPresenter callbacks;
  private final ImageView coverArtwork;

  public CoverPageView(final Activity activity, final StoryRequest storyRequest, StoryByline storyByline,
                       final ReaderPresenter callbacks, PageLayout.PageSide side) {

    super(activity, side);
    this.callbacks = callbacks;

    // This lookup only works after super, which is where the layout is inflated.
    coverArtwork = (ImageView) findViewById(R.id.cover_artwork);
    if (coverArtwork != null) {
      storyRequest.request(storyByline.getCoverImage(), new ResultListener<MultiSourceLoader, ImageSourceChain>() {
        @Override
        public void onSuccess(MultiSourceLoader loader, ImageSourceChain image) {
          // This bitmap is the one recycleImage frees in onRecycle.
          coverArtwork.setImageDrawable(new BitmapDrawable(activity.getResources(), image.decodeSampled()));
        }

        @Override
        public void onError(MultiSourceLoader loader, Exception ex) {
          // load failures are ignored
        }
      });
    }

    TextView attribution = (TextView) findViewById(R.id.cover_attrib);
    if (attribution != null) {
      // Leading and trailing whitespace is trimmed before display.
      attribution.setText(storyByline.getBylineText().trim());
    }

    View readingLevel = findViewById(R.id.cover_badge_layout);
    if (readingLevel != null) {
      readingLevel.setOnClickListener(this);
      ReaderLevels.bindBadge(readingLevel, storyByline.getReadingLevel(), getResources());
    }

    // A separate hitbox view shares the badge's click handling, so taps near the badge also count.
    View badgeHitbox = findViewById(R.id.cover_badge_hitbox);
    if (badgeHitbox != null) {
      badgeHitbox.setOnClickListener(this);
    }

    // Background
    View background = findViewById(R.id.background);
    if (background != null) {

      Point layoutSize = LayoutUtils.getDisplaySize(activity);

      background.setBackgroundColor(Color.RED);
      // The gradient is sized to a quarter of the display in each dimension, e.g. a 1280x800
      // display gives 320x200.
      ViewUtils.setBackground(background, LayoutUtils.createDefaultGradient(layoutSize.x / 4, layoutSize.y / 4));
    }
  }

  @Override
  public void onRecycle() {
    super.onRecycle();
    recycleImage(coverArtwork);
  }

  @Override
  protected int getLeftLayout() {
    return R.layout.pageview_cover_left;
  }

  @Override
  protected int getRightLayout() {
    return R.layout.pageview_cover;
  }

  @Override
  protected int getPortraitLayout() {
    return R.layout.pageview_cover;
  }

  @Override
  public void onClick(View view) {
    // Both the badge and its hitbox lead to the same exit.
    if (view.getId() == R.id.cover_badge_layout || view.getId() == R.id.cover_badge_hitbox) {
      callbacks.exitReader();
    }
  }
}
