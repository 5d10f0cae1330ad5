/*
 * loadImage records whether to fade, then starts the NetworkImageView load. When a non-null bitmap
 * is set while fading is on, the view's alpha drops to 0 and then animates back to 1 over
 * FADE_DURATION milliseconds.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView whose bitmap can fade in when it arrives.
 */
public class FadingNetworkImageView extends NetworkImageView {

  private static final int FADE_DURATION = 300;

  private boolean fade;

  public FadingNetworkImageView(final Context context) {
    super(context);
  }

  public FadingNetworkImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadImage(final String url, final ImageLoader loader, final boolean fade) {
    // Set before setImageUrl, because a cached bitmap may be delivered during that call.
    this.fade = fade;
    setImageUrl(url, loader);
  }

  @Override
  public void setImageBitmap(final Bitmap bm) {
    super.setImageBitmap(bm);
    // A null bitmap, as when the image is cleared, is set without a fade.
    if (fade && bm != null) {
      setAlpha(0f);
      animate().alpha(1f).setDuration(FADE_DURATION);
    }
  }

}
