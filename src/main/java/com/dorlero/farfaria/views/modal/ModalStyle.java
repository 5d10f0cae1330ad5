/*
 * Each instance describes one dialog button. createButton, called by
 * ModalContentView.Builder.build, inflates the Button and sets its label. It gives the button a
 * pressed/normal background from the style's drawable pair. Its click listener first closes the
 * dialog for DISMISS, then runs the optional runnable.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlero.farfaria.R;

/**
 * One button of a modal dialog: its label, colour, what it does to the dialog and the action it
 * runs.
 */
public class ModalStyle {

  /**
   * Each constant pairs a normal background drawable with a pressed one.
   */
  public enum ButtonStyle {
    NORMAL(R.drawable.menu_button, R.drawable.menu_button_pressed),
    EXPLORE(R.drawable.menu_button_green, R.drawable.menu_button_green_pressed),
    SUBSCRIBE(R.drawable.menu_button_red, R.drawable.menu_button_red_pressed);

    private final int background;
    private final int pressedBackground;

    ButtonStyle(final int background, final int pressedBackground) {
      this.background = background;
      this.pressedBackground = pressedBackground;
    }
  }

  /**
   * DISMISS closes the dialog before the runnable, if any, runs; NONE leaves it open.
   */
  public enum ButtonAction {
    NONE,
    DISMISS
  }

  private final CharSequence label;
  private final ButtonStyle style;
  private final ButtonAction action;
  private final Runnable runnable;

  public ModalStyle(final CharSequence label, final ButtonStyle style, final ButtonAction action,
                    final Runnable runnable) {
    this.label = label;
    this.style = style;
    this.action = action;
    this.runnable = runnable;
  }

  View createButton(final Dialog dialog, final ViewGroup parent) {
    Context context = parent.getContext();
    Button button = (Button) LayoutInflater.from(context)
      .inflate(R.layout.modal_content_view_button, parent, false);
    button.setText(label);

    // Order matters here. A StateListDrawable uses the first entry whose state set matches, and
    // the empty set matches every state. If the pressed entry were not added first, it would never
    // show.
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {android.R.attr.state_pressed},
      context.getDrawable(style.pressedBackground));
    background.addState(new int[0], context.getDrawable(style.background));
    button.setBackground(background);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Closing happens before the runnable runs. A runnable that opens another screen therefore
        // does so after this dialog's dismissal has started.
        if (action == ButtonAction.DISMISS) {
          dialog.dismiss();
        }
        // The runnable may be null, so a NONE button with no runnable does nothing when clicked.
        if (runnable != null) {
          runnable.run();
        }
      }
    });
    return button;
  }
}
