/*
 * Shows one book's cover image, center-cropped to fill the frame, and reports a tap on that image
 * to the home fragment along with the book most recently bound. One view can be rebound to new
 * books through bind.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorlero.farfaria.data.json.SectionItem;

import app.bookshelf.HomeFragment;

@SuppressWarnings("unused")
public class BookCoverView extends FrameLayout implements View.OnClickListener {

  private final HomeFragment listener;
  private SectionItem book;
  private NetworkImageView coverImage;

  public BookCoverView(final Context context, final HomeFragment listener) {
    super(context);
    this.listener = listener;

    coverImage = new FadingNetworkImageView(context);
    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // The listener is on the image child rather than the frame, so taps on the cover reach
    // onClick.
    coverImage.setOnClickListener(this);
    addView(coverImage);
  }

  public void bind(final SectionItem book, final ImageLoader loader) {
    this.book = book;
    coverImage.setImageUrl(book.getImage().pickBestUrl(), loader);
  }

  @Override
  public void onClick(final View v) {
    // Before any bind call, book is still null, and that null is what gets passed.
    listener.handleSectionItemClick(this.book);
  }

}
