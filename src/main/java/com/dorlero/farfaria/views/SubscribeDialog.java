package com.dorlero.farfaria.views;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import app.library.SubscriptionSku;

/**
 * The subscribe offer shown after a story. The subscribe button closes it and runs the given
 * action; the close button and Back cancel it.
 */
public class SubscribeDialog extends ModalDialog
  implements View.OnClickListener, DialogInterface.OnCancelListener {

  private final Runnable onSubscribe;

  /**
   * The product is null while no price is known; the layout's price label then stays as it is.
   */
  public SubscribeDialog(final FarFariaActivity activity, final Runnable onSubscribe,
                         final SubscriptionSku product) {
    super(activity);
    this.onSubscribe = onSubscribe;

    View layout = activity.getLayoutInflater().inflate(R.layout.popup_psp_promo, null);
    if (product != null) {
      TextView price = (TextView) layout.findViewById(R.id.popup_psp_promo_price_label);
      price.setText(product.getLabel());
    }
    layout.findViewById(R.id.button_subscribe).setOnClickListener(this);
    layout.findViewById(R.id.button_close).setOnClickListener(this);
    setOnCancelListener(this);
    setContentView(layout);
  }

  @Override
  public void show() {
    super.show();
    AnalyticsTracker.INSTANCE.trackPspPopupViewed();
  }

  @Override
  public void onClick(final View v) {
    if (v.getId() == R.id.button_subscribe) {
      dismiss();
      onSubscribe.run();
    } else {
      cancel();
    }
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    AnalyticsTracker.INSTANCE.trackPspPopupClosed();
  }
}
