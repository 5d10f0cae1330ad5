/*
 * Shows the subscription takeover layout on every side, and reports the page as not flippable.
 */
package com.dorlero.farfaria.views.book;

import android.content.Context;

import com.dorlero.farfaria.R;

import app.bookshelf.PageLayout;
import app.library.BookItem;

public class SubscriptionTakeoverPageView extends BasePageView {

  public SubscriptionTakeoverPageView(final Context context, BookItem bookData, PageLayout.PageSide side) {
    super(context, side);
  }

  @Override
  protected int getLeftLayout() {
    return R.layout.pageview_subscription_takeover;
  }

  @Override
  protected int getRightLayout() {
    return R.layout.pageview_subscription_takeover;
  }

  @Override
  protected int getPortraitLayout() {
    return R.layout.pageview_subscription_takeover;
  }

  @Override
  public boolean isFlippable() {
    return false;
  }
}
