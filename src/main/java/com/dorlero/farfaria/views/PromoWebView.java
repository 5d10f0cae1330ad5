package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view for the subscription promo page. Mode names where the promo is shown: the promo
 * screen, or the reader's takeover page in portrait or landscape.
 */
public class PromoWebView extends WebView {

  public enum Mode {
    NORMAL,
    TAKEOVER_PORTRAIT,
    TAKEOVER_LANDSCAPE
  }

  public PromoWebView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // The cached promo page is a local file (PromoCacheLoader), which newer targets block by
    // default.
    getSettings().setAllowFileAccess(true);
  }
}
