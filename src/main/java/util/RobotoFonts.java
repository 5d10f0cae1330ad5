package util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces from the app's font assets, each loaded once.
 */
public class RobotoFonts {

  private static Typeface black;

  public static Typeface blackTypeface(final Context context) {
    if (black == null) {
      black = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
    }
    return black;
  }

}
