package com.dorlero.farfaria.views.modal;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import app.library.SubscriptionSku;

/**
 * The first-run welcome: subscribe, or go on with one free book a day.
 */
public class WelcomeContentView {

  /**
   * The sku is null while no price is known; the texts then name no price.
   */
  public static ModalContentView.Builder create(final HomeActivity activity,
                                                final SubscriptionSku sku,
                                                final Runnable onSubscribe) {
    CharSequence message = activity.getText(R.string.welcome_enrich_text_no_price);
    CharSequence subscribe = activity.getText(R.string.welcome_subscribe_now);
    if (sku != null) {
      message = activity.getString(R.string.welcome_enrich_text, sku.getLabel());
      subscribe = activity.getString(R.string.welcome_subscribe_now) + " " + sku.getLabel();
    }

    return new ModalContentView.Builder()
      .setImage(R.drawable.pop_up_image_welcome)
      .setTitle(activity.getText(R.string.welcome_welcome_to_farfaria))
      .setMessage(message)
      // NONE: leaving the welcome page closes the dialog, and a close first would send its
      // dismissal to the map ahead of the subscribe page.
      .addButton(subscribe, ModalStyle.ButtonStyle.SUBSCRIBE, ModalStyle.ButtonAction.NONE,
        onSubscribe)
      // Closing is all it does: WelcomeFragment goes on to the map when the dialog closes.
      .addButton(activity.getText(R.string.welcome_try_one_free_book_a_day),
        ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.DISMISS, null);
  }
}
