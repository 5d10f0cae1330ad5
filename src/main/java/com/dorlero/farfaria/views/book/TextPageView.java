/*
 * Shows one story page's artwork and text and highlights the text in step with audio playback. A
 * FallbackPage requested for the left side is built with the right layout and uses its fallback
 * art and fallback text. The view registers with the AudioPlayer. While this page is the player's
 * current page, updateHighlight posts a self-rescheduling Runnable that colors the text segment
 * for the current playback position. Playback callbacks stop or restart that loop through
 * resetText. When the text is hidden, a repeat button that toggles playback is shown instead.
 */
package com.dorlero.farfaria.views.book;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.AudioPlayer;
import analytics.ReaderPresenter;
import analytics.StoryRequest;

import app.billing.LayoutUtils;
import app.billing.ViewUtils;
import app.bookshelf.PageLayout;
import app.library.ContentUri;
import app.library.FallbackPage;
import app.library.MediaItem;
import app.library.SegmentTime;
import app.loader.MultiSourceLoader;
import app.loader.ResultListener;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.BasePage;

import image.cache.ImageSourceChain;

public class TextPageView extends BasePageView implements AudioPlayer.Listener, View.OnClickListener {

  private final ImageView pageArtwork;
  private final TextView pageText;
  private final View repeatButton;
  private final BasePage pageData;
  private final AudioPlayer playback;
  private final ReaderPresenter controller;

  private final String text;

  /**
   * The currently posted highlight loop, or null; resetText cancels and clears it so that no more
   * than one loop runs.
   */
  private Runnable highlightTask;

  /**
   * Opaque orange used for the segment being spoken.
   */
  private static final int HIGHLIGHT_COLOR = Color.argb(0xFF, 0xF1, 0x5E, 0x22);

  public TextPageView(final Activity activity, final BasePage pageData, final StoryRequest storyRequest,
                      AudioPlayer audio, final float textScale, final ReaderPresenter controller,
                      PageLayout.PageSide side) {

    // The side must be resolved before super, because the base constructor picks the layout from
    // it.
    super(activity, resolveSide(pageData, side));

    this.pageData = pageData;
    this.playback = audio;
    this.controller = controller;

    pageArtwork = (ImageView) findViewById(R.id.page_artwork);
    if (pageArtwork != null) {

      // The original side, not the resolved one, decides whether the fallback art applies.
      ContentUri artSource = isLeftForced(pageData, side)
          ? ((FallbackPage) pageData).getFallbackCoverArt()
          : pageData.getBackgroundImage();

      storyRequest.request(artSource, new ResultListener<MultiSourceLoader, ImageSourceChain>() {
        @Override
        public void onSuccess(MultiSourceLoader loader, ImageSourceChain image) {
          pageArtwork.setImageDrawable(new BitmapDrawable(activity.getResources(), image.decodeSampled()));
        }

        @Override
        public void onError(MultiSourceLoader loader, Exception ex) {
          // load failures are ignored
        }
      });
    }

    repeatButton = findViewById(R.id.button_repeat);

    pageText = (TextView) findViewById(R.id.page_text);
    if (pageText != null) {

      Resources resources = getResources();
      if (resources != null) {
        pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pageview_page_text_overlay_textsize) * textScale);
      }

      if (isLeftForced(pageData, side)) {

        String fallbackText = ((FallbackPage) pageData).getFallbackText();
        // Only trailing whitespace is stripped, so character offsets into the text are unchanged.
        if (fallbackText != null) fallbackText = fallbackText.replaceAll("\\s+$", "");

        text = fallbackText;
      }
      else {
        text = pageData.getText();
      }

      // Text is hidden only on the right side of a page that is not a FallbackPage. A forced
      // FallbackPage still shows text, because side here is the original LEFT.
      Boolean showText = side == PageLayout.PageSide.RIGHT && !isReadAlong(pageData) ? false : true;

      if (text == null || text.length() <= 0 || !showText) {

        pageText.setVisibility(View.GONE);

        if (repeatButton != null) {
          repeatButton.setVisibility(View.VISIBLE);
          repeatButton.setOnClickListener(this);
          // Shown selected unless the reading mode is READ_MYSELF.
          repeatButton.setSelected(controller.getReadingMode() != ReaderPresenter.ReadingMode.READ_MYSELF);
        }
      }
      else {
        pageText.setVisibility(View.VISIBLE);
        pageText.setText(text);

        if (repeatButton != null) {
          repeatButton.setVisibility(View.GONE);
        }
      }
    }
    else {
      // With no text view, text stays null, and updateHighlight then does nothing.
      text = null;
    }

    // Background
    View background = findViewById(R.id.background);

    if (background != null) {

      Point layoutSize = LayoutUtils.getDisplaySize(activity);

      background.setBackgroundColor(Color.RED);
      ViewUtils.setBackground(background, LayoutUtils.createDefaultGradient(layoutSize.x / 4, layoutSize.y / 4));
    }

    // Registers for playback callbacks, then tries highlighting at once in case this page is
    // already playing.
    audio.addListener(this);
    updateHighlight();
  }

  public void updateHighlight() {

    // Identity comparison: only the page the player currently has can highlight.
    if (playback.getCurrentPage() != pageData) return;

    if (pageText != null && text != null) {

      SegmentTime[] segments = pageData.getHotspots();
      // A page with no hotspots keeps its plain text.
      if (segments.length == 0) return;

      // A loop still scheduled from an earlier resume is cancelled first.
      resetText(false);
      highlightTask = new Runnable() {

        int index = 0;

        @Override
        public void run() {

          // index persists between runs, so each run resumes from the last segment reached.
          SegmentTime segment = segments[index];

          long playbackMillis = playback.getPlaybackPosition();

          // A negative position ends the loop and restores the plain text.
          if (playbackMillis < 0) {
            resetText(true);
            return;
          }

          // skip to current position if we're behind
          if (playbackMillis >= segment.millis) {

            // E.g. with segments at 0, 800 and 1500 ms and a position of 1600, index advances to
            // the 1500 segment before highlighting.
            while (index + 1 != segments.length && playbackMillis >= segments[index + 1].millis) {
              segment = segments[++index];
            }

            // The segment's seconds field is used as the character offset and its frames field as
            // the length.
            int segmentOffset = segment.seconds;
            int segmentLength = segment.frames;

            // Clamps the span to the text, e.g. text length 20, offset 18 and length 5 give length
            // 2, so the span end never passes the text.
            if (segmentOffset >= text.length()) {
              segmentOffset = text.length();
            }
            if (segmentOffset + segmentLength >= text.length()) {
              segmentLength = text.length() - segmentOffset;
            }

            Spannable spannableText = new SpannableString(text);
            spannableText.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), segmentOffset, segmentOffset + segmentLength, 0);
            pageText.setText(spannableText);

            // After the last segment the loop stops, and resetText(false) leaves that final
            // highlight showing.
            if (++index >= segments.length) {
              resetText(false);
              return;
            }
          }

          // schedule next check.

          long delay = segments[index].millis - playbackMillis;
          // When highlighting happened, this waits for the next segment; when the position is
          // still before the current segment, it waits for that one. Either way the delay is
          // positive.
          postDelayed(this, delay);
        }
      };
      // The first run is posted to this view's queue, not called directly.
      post(highlightTask);
    }
  }

  @Override
  protected int getLeftLayout() {
    return R.layout.pageview_page_left;
  }

  @Override
  protected int getRightLayout() {
    return R.layout.pageview_page_right;
  }

  @Override
  protected int getPortraitLayout() {
    return R.layout.pageview_page;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.button_repeat) {
      controller.togglePlayback(true);
    }
  }

  private static PageLayout.PageSide resolveSide(BasePage pageData, PageLayout.PageSide side) {
    // LEFT on a FallbackPage becomes RIGHT; every other side passes through unchanged.
    if (isLeftForced(pageData, side)) {
      return PageLayout.PageSide.RIGHT;
    }
    return side;
  }

  private static boolean isLeftForced(BasePage pageData, PageLayout.PageSide side) {
    return isReadAlong(pageData) && side == PageLayout.PageSide.LEFT;
  }

  @Override
  public void onPlaybackResumed(MediaItem item) {
    updateHighlight();
    // The repeat button is only marked selected when the resumed item is this page.
    if (item == pageData && repeatButton != null) {
      repeatButton.setSelected(true);
    }
  }

  @Override
  public void onPlaybackCompleted(MediaItem item) {

  }

  @Override
  public void onPlaybackPaused(MediaItem item) {
    // The highlight stays where the voice stopped.
    resetText(false);
  }

  @Override
  public void onRecycle() {
    recycleImage(pageArtwork);
    super.onRecycle();
  }

  public static boolean isReadAlong(BasePage pageData) {
    return pageData instanceof FallbackPage;
  }

  /**
   * With updateUI true the plain text is restored; with false, whatever highlight is on screen
   * stays.
   */
  public void resetText(boolean updateUI) {

    if (highlightTask != null) {
      removeCallbacks(highlightTask);
      highlightTask = null;
    }

    if (updateUI && pageText != null) {
      pageText.setText(text);
    }
  }

  @Override
  public void onPlaybackStarted(MediaItem item) {
    // Starting playback clears any highlight and any loop still posted.
    resetText(true);
  }
}
