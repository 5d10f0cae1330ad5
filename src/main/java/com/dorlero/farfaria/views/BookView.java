package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.Story;

import analytics.StoryRequest;
import app.library.RecentItem;
import app.loader.MultiSourceLoader;
import app.loader.ResultListener;
import image.cache.ImageSourceChain;

/**
 * A book cover cell. The title shows until the cover image arrives and covers it.
 */
public class BookView extends FrameLayout {

  private final TextView title;
  private final ImageView fullImage;
  private RecentItem storyInfo;

  public BookView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    title = new TextView(context);
    title.setGravity(Gravity.CENTER);
    addView(title);

    fullImage = new ImageView(context);
    fullImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(fullImage);
  }

  /**
   * Loads the story's thumbnail through Volley.
   */
  public void bind(final RecentItem story, final ImageLoader loader) {
    show(story);
    loader.get(story.getUri().getOriginal(), ImageLoader.getImageListener(fullImage, 0, 0));
  }

  /**
   * Loads the cover through the story sources, decoded with the given sample factor.
   */
  public void bind(final Book story, final StoryRequest request, final int sampleFactor) {
    show(story);
    request.request(story.getCoverImage(), new ResultListener<MultiSourceLoader, ImageSourceChain>() {
      @Override
      public void onSuccess(MultiSourceLoader loader, ImageSourceChain image) {
        // A recycled cell may hold another story by now.
        if (storyInfo == story) {
          fullImage.setImageBitmap(image.getBitmap(sampleFactor));
        }
      }

      @Override
      public void onError(MultiSourceLoader loader, Exception ex) {
        // load failures leave the title in place
      }
    });
  }

  public void setStory(final Story story, final StoryRequest request, final int sampleFactor) {
    bind(story, request, sampleFactor);
  }

  /**
   * Null until bound.
   */
  public RecentItem getStoryInfo() {
    return storyInfo;
  }

  public ImageView getFullImage() {
    return fullImage;
  }

  private void show(final RecentItem story) {
    storyInfo = story;
    title.setText(story.getTitle());
    fullImage.setImageDrawable(null);
  }

}
