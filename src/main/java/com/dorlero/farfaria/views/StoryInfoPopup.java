/*
 * Popup that shows a story's details: a web page set up with a rain bar, spinner and the style for
 * the story's reading level, plus score and word-count text. It also shows a cover image that is
 * fetched asynchronously and a level badge. The badge shows either a scaled, colored level label
 * or a tinted image, chosen by the level style. The cancel button dismisses the popup.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Story;
import com.dorlero.farfaria.views.rainbar.RainBar;

import image.cache.ImageSourceChain;
import app.loader.MultiSourceLoader;
import app.loader.ResultListener;
import analytics.StoryRequest;
import app.library.GradeStyle;
import app.billing.ReaderLevels;
import app.webview.WebPageLoader;

public class StoryInfoPopup extends ModalDialog implements View.OnClickListener {

  public StoryInfoPopup(final Context context, final Story story, final StoryRequest request) {
    super(context);

    LayoutInflater inflater =
      (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent root, so the root's layout params are not applied; ModalDialog
    // stretches the window to fill its parent on create.
    View layout = inflater.inflate(R.layout.popup_faz_story_info, null);
    setContentView(layout);

    View cancel = layout.findViewById(R.id.button_cancel);
    cancel.setOnClickListener(this);

    WebView frame = (WebView) layout.findViewById(R.id.faz_webview);
    ProgressBar spinner = (ProgressBar) layout.findViewById(R.id.faz_progress_bar);
    RainBar bar = (RainBar) layout.findViewById(R.id.rainbar);
    // The loader is not kept in a field; its constructor receives the bar, web view, spinner and
    // level style.
    new WebPageLoader(bar, frame, spinner, ReaderLevels.levelFor(story.getLetter()));

    TextView scoreValue = (TextView) layout.findViewById(R.id.faz_detail_score_value);
    TextView wordCountValue = (TextView) layout.findViewById(R.id.faz_detail_word_count_value);

    scoreValue.setText(story.getLexileText());
    wordCountValue.setText(story.getWordCountText());

    final ImageView coverImage = (ImageView) layout.findViewById(R.id.faz_book_cover);
    // The cover arrives through a callback, possibly after the popup is already shown; on error
    // the image view keeps whatever the layout set.
    request.request(story.getCoverImage(), new ResultListener<MultiSourceLoader, ImageSourceChain>() {
      @Override
      public void onSuccess(final MultiSourceLoader request, final ImageSourceChain chain) {
        Drawable drawable =
          new BitmapDrawable(getContext().getResources(), chain.decodeSampled());
        coverImage.setImageDrawable(drawable);
      }

      @Override
      public void onError(final MultiSourceLoader request, final Exception ex) {
      }
    });

    final char storyLevel = story.getLetter();
    GradeStyle levelStyle = ReaderLevels.levelFor(storyLevel);

    // These lookups go through the dialog, which searches the content view set above.
    ImageView coverBadge = (ImageView) findViewById(R.id.cover_badge);
    TextView coverLevel = (TextView) findViewById(R.id.cover_level);
    ImageView coverBadgeImage = (ImageView) findViewById(R.id.cover_badge_image);

    coverBadge.setColorFilter(levelStyle.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

    // A negative highlight color selects the text badge, with the label in the text color at the
    // bookshelf letter size times the style's scale, e.g. 20px at scale 1.5 gives 30px. Otherwise
    // the badge image is shown, tinted with the text color.
    if (levelStyle.getHighlightColor() < 0) {
      coverBadgeImage.setVisibility(View.GONE);

      Resources resources = context.getResources();
      float letterSize = resources.getDimension(R.dimen.cover_badge_bookshelf_letter_size);
      coverLevel.setText(ReaderLevels.labelFor(storyLevel));
      coverLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize * levelStyle.getScale());
      coverLevel.setTextColor(levelStyle.getTextColor());

    } else {
      coverLevel.setVisibility(View.GONE);

      coverBadgeImage.setColorFilter(levelStyle.getTextColor(), PorterDuff.Mode.MULTIPLY);
    }

  }

  @Override
  public void onClick(final View v) {
    // Only the cancel button is registered with this listener, so other ids are ignored.
    if (v.getId() == R.id.button_cancel) {
      dismiss();
    }
  }
}
