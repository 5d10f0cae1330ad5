package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view for the subscription promo page. Mode names the reader's takeover page in portrait or
 * landscape; Style names how the Subscribe tab shows it.
 */
public class PromoWebView extends WebView {

  public enum Mode {
    TAKEOVER_PORTRAIT,
    TAKEOVER_LANDSCAPE
  }

  /** NORMAL: the page above the products, as in the portrait takeover. */
  public enum Style {
    NORMAL
  }

  public PromoWebView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // The cached promo page is a local file (PromoCacheLoader), which newer targets block by
    // default.
    getSettings().setAllowFileAccess(true);
  }
}
