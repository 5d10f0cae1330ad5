/*
 * Static one-line wrappers that forward background setting and global-layout listener removal to
 * the platform view APIs.
 */
package app.billing;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Thin wrappers around platform view calls.
 */
public class ViewUtils {
    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    public static void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener, View view) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
