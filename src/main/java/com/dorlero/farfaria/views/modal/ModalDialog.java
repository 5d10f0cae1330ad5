/*
 * A dialog is put together from settings collected on its Builder. build inflates the full-screen
 * frame and fills its content container in one of two ways: with a view made by a
 * ModalContentView.Builder, when one is set, or otherwise with a ready-made view. build then
 * applies cancelability and the dismiss callback, and shows the dialog. show and build do the same
 * work, so each call creates and shows a new dialog.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.R;

/**
 * A modal dialog put together by its Builder: a centred content view over the full screen.
 */
public class ModalDialog extends com.dorlero.farfaria.views.ModalDialog {

  public ModalDialog(final Context context) {
    super(context);
  }

  public static class Builder {
    private final Context context;
    /**
     * Dialogs can be cancelled by default, e.g. with the back key.
     */
    private boolean cancelable = true;
    private ModalContentView.Builder content;
    /**
     * This view is used only when no content builder is set. Exactly one of the two must be
     * supplied before build.
     */
    private View contentView;
    private Runnable onDismiss;

    public Builder(final Context context) {
      this.context = context;
    }

    public Builder setCancelable(final boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setContent(final ModalContentView.Builder content) {
      this.content = content;
      return this;
    }

    public Builder setContentView(final View contentView) {
      this.contentView = contentView;
      return this;
    }

    public Builder setOnDismiss(final Runnable onDismiss) {
      this.onDismiss = onDismiss;
      return this;
    }

    /**
     * Creates the dialog and shows it.
     */
    public ModalDialog build() {
      ModalDialog dialog = new ModalDialog(context);
      View layout = LayoutInflater.from(context).inflate(R.layout.modal_view, null);
      ViewGroup container = (ViewGroup) layout.findViewById(R.id.modal_content_container);
      // A content builder takes precedence over a ready-made view when both are set.
      if (content != null) {
        // The dialog is created first because the content's buttons need it in order to dismiss
        // it.
        container.addView(content.build(dialog, container));
      } else {
        container.addView(contentView);
      }
      dialog.setContentView(layout);
      dialog.setCancelable(cancelable);
      // The dismiss listener just runs the runnable. It fires whenever the dialog closes, whether
      // by a button, by cancelling or by dismiss.
      if (onDismiss != null) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(final DialogInterface dialog) {
            onDismiss.run();
          }
        });
      }
      // build already shows the dialog, so callers only keep the returned dialog to dismiss it
      // later.
      dialog.show();
      return dialog;
    }

    public ModalDialog show() {
      // This is an alias: it builds and shows the dialog exactly as build does.
      return build();
    }
  }
}
