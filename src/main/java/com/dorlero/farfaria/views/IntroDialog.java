package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorlero.farfaria.R;

import app.billing.ReaderLevels;

/**
 * The one-time introduction to reading levels. Its next button closes it, and whoever opened it
 * continues from the dismiss listener.
 */
public class IntroDialog extends ModalDialog implements View.OnClickListener {

  public IntroDialog(final Context context) {
    super(context);

    View layout = LayoutInflater.from(context).inflate(R.layout.popup_faz_intro, null);
    layout.findViewById(R.id.faz_button_next).setOnClickListener(this);
    setContentView(layout);
  }

  /**
   * Once shown, it counts as seen, so ReaderLevels.isUnlocked stops asking for it.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ReaderLevels.markIntroSeen(getContext());
  }

  @Override
  public void onClick(final View v) {
    dismiss();
  }
}
