package com.dorlero.farfaria.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

import analytics.NetworkManager;
import analytics.PromoCacheLoader;
import analytics.SubscriptionManager;
import app.billing.BillingProvider;
import app.billing.PurchaseCallback;
import app.library.BillingState;
import app.library.SubscriptionSku;

/**
 * The subscription offer: the promo page that PromoCacheLoader caches, in a web view, and a
 * subscribe button per store product (the monthly and yearly products), labelled with its price.
 * A paid user gets the subscribed message instead of buttons.
 */
public class PromoContentView extends LinearLayout implements PurchaseCallback {

  private static final long PRODUCTS_POLL_MS = 500;

  private final PromoWebView webView;
  private final TextView loadingText;
  // Holds loadingText first, then the buttons.
  private final LinearLayout productPanel;
  private Runnable onSubscribedRunnable;
  private SubscriptionManager subscriptionManager;
  private BillingProvider billing;

  // The billing state has one listener, which the welcome screen may hold, so it is polled while
  // the products are loading.
  private final Runnable showProductsWhenLoaded = new Runnable() {
    @Override
    public void run() {
      showProducts();
    }
  };

  public PromoContentView(final Context context) {
    super(context);
    setOrientation(VERTICAL);
    inflate(context, R.layout.subscription_promo, this);
    webView = (PromoWebView) findViewById(R.id.web_view);
    loadingText = (TextView) findViewById(R.id.loading_text);
    productPanel = (LinearLayout) loadingText.getParent();
  }

  public void setOnSubscribedRunnable(final Runnable onSubscribedRunnable) {
    this.onSubscribedRunnable = onSubscribedRunnable;
  }

  /**
   * The Subscribe tab's promo: the page that promoCache holds, in the given style (NORMAL, the
   * only one, keeps the layout's page above the products).
   */
  public void setup(final SubscriptionManager subscriptionManager, final BillingProvider billing,
                    final PromoCacheLoader promoCache, final PromoWebView.Style style) {
    show(subscriptionManager, billing, promoCache);
  }

  /**
   * The reader's takeover. The network manager goes unused: PromoCacheLoader already falls back to
   * the remote page until its copy is complete, and the web view fetches that page itself.
   */
  public void load(final SubscriptionManager subscriptionManager, final BillingProvider billing,
                   final NetworkManager networkManager, final PromoWebView.Mode mode) {
    if (mode == PromoWebView.Mode.TAKEOVER_LANDSCAPE) {
      // The buttons go beside the page, so the page keeps the full height.
      setOrientation(HORIZONTAL);
      webView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
      productPanel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
    FarFariaActivity activity = (FarFariaActivity) getContext();
    show(subscriptionManager, billing, activity.getServiceContainer().getPromoCacheLoader());
  }

  private void show(final SubscriptionManager subscriptionManager, final BillingProvider billing,
                    final PromoCacheLoader promoCache) {
    this.subscriptionManager = subscriptionManager;
    this.billing = billing;
    webView.loadUrl(promoCache.getIndexUri().toString());
    showProducts();
  }

  private void showProducts() {
    removeCallbacks(showProductsWhenLoaded);
    productPanel.removeViews(1, productPanel.getChildCount() - 1);
    loadingText.setVisibility(VISIBLE);
    if (subscriptionManager.isPaidSubscription()) {
      loadingText.setText(R.string.subscribed_promo_message);
      return;
    }
    BillingState state = billing.getState();
    if (state.isActive()) {
      loadingText.setText(R.string.loading_subscription_options);
      postDelayed(showProductsWhenLoaded, PRODUCTS_POLL_MS);
      return;
    }
    addProductButton(state.getMonthly());
    addProductButton(state.getYearly());
    if (productPanel.getChildCount() == 1) {
      // The store listed none of the products.
      loadingText.setText(R.string.purchase_not_available_message);
    } else {
      loadingText.setVisibility(GONE);
    }
  }

  private void addProductButton(final SubscriptionSku product) {
    if (product == null) {
      return;
    }
    Button button = new Button(getContext());
    button.setText(product.getLabel());
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // This view is the callback: the billing provider keeps only a weak reference to it.
        if (!billing.startPurchase(product, PromoContentView.this)) {
          new AlertDialog.Builder(getContext())
              .setTitle(R.string.purchase_not_available_title)
              .setMessage(R.string.purchase_not_available_message)
              .setPositiveButton(android.R.string.ok, null)
              .show();
        }
      }
    });
    productPanel.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  @Override
  public void onPurchaseCompleted() {
    if (onSubscribedRunnable != null) {
      onSubscribedRunnable.run();
    }
    showProducts();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    removeCallbacks(showProductsWhenLoaded);
  }
}
