/*
 * The body of a modal dialog is built in two steps. The Builder collects an image, a title, a
 * message and button specs. ModalDialog.Builder then calls build with the dialog and its content
 * container. build inflates the layout, fills the three views and adds one button per ModalStyle.
 * Each build call inflates a new view from the same collected values, so one Builder can fill
 * several dialogs.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a modal dialog: an image, a title, a message and a column of buttons.
 */
public class ModalContentView extends LinearLayout {

  public ModalContentView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Collects the content. The view itself is made when the dialog builds, because the buttons
   * need the dialog they close.
   */
  public static class Builder {
    private CharSequence title;
    private CharSequence message;
    /**
     * This stays 0 unless setImage is called, and build passes it to setImageResource as it is. A
     * title or message that was never set is likewise passed on as null.
     */
    private int image;
    /**
     * The buttons are kept in the order they were added. build adds them to the container in that
     * same order.
     */
    private final List<ModalStyle> buttons = new ArrayList<ModalStyle>();

    public Builder setTitle(final CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(final CharSequence message) {
      this.message = message;
      return this;
    }

    public Builder setImage(final int drawableRes) {
      this.image = drawableRes;
      return this;
    }

    public Builder addButton(final CharSequence label, final ModalStyle.ButtonStyle style,
                             final ModalStyle.ButtonAction action, final Runnable runnable) {
      // This is shorthand for add with a new ModalStyle built from the four values.
      return add(new ModalStyle(label, style, action, runnable));
    }

    public Builder add(final ModalStyle button) {
      buttons.add(button);
      return this;
    }

    /**
     * ModalDialog.Builder calls this after the dialog exists. Inflating against the parent with
     * attachToRoot false lets the layout's own params resolve against the container, while the
     * caller adds the view itself.
     */
    ModalContentView build(final Dialog dialog, final ViewGroup parent) {
      ModalContentView view = (ModalContentView) LayoutInflater.from(parent.getContext())
        .inflate(R.layout.modal_content_view, parent, false);
      ((ImageView) view.findViewById(R.id.modal_content_image)).setImageResource(image);
      ((TextView) view.findViewById(R.id.modal_content_title)).setText(title);
      ((TextView) view.findViewById(R.id.modal_content_message)).setText(message);

      ViewGroup container = (ViewGroup) view.findViewById(R.id.modal_content_button_container);
      for (ModalStyle button : buttons) {
        // Every button is handed the dialog, so a DISMISS button can close it when clicked.
        container.addView(button.createButton(dialog, container));
      }
      return view;
    }
  }
}
