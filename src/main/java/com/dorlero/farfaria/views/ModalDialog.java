/*
 * Base for full-screen dialogs with no title bar, a transparent background, no dimming behind and
 * the app's modal animations. Subclasses supply the content, and the window is stretched to fill
 * its parent once the dialog is created.
 */
package com.dorlero.farfaria.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dorlero.farfaria.R;

public abstract class ModalDialog extends Dialog {

  public ModalDialog(final Context context) {
    super(context);
    // A window feature must be requested before any content is set, so this happens here, ahead of
    // a subclass's setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Window window = getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    window.getAttributes().windowAnimations = R.style.ModalDialogAnimations;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    // Copying the current attributes first keeps the constructor's flags and animation style, so
    // only the size changes.
    params.copyFrom(window.getAttributes());
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    params.height = WindowManager.LayoutParams.FILL_PARENT;
    window.setAttributes(params);
  }

}
