/*
 * TextView that switches to the black Roboto typeface from RobotoFonts in each of its three
 * constructors, so it gets the font whether built in code or inflated from XML.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import util.RobotoFonts;

@SuppressWarnings("unused")
public class RobotoBlackTextView extends TextView {

  public RobotoBlackTextView(final Context context) {
    super(context);
    applyTypeface();
  }

  public RobotoBlackTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    applyTypeface();
  }

  public RobotoBlackTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface();
  }

  private void applyTypeface() {
    // Skipped in the layout editor preview, which keeps the default typeface there.
    if (isInEditMode()) return;
    setTypeface(RobotoFonts.blackTypeface(getContext()));
  }

}
