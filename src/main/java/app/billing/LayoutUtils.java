package app.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

/**
 * Screen-size helpers and the app's background gradients.
 */
public final class LayoutUtils {

    private static final int SKY_CENTER = 0xFF8FD3FF;
    private static final int SKY_EDGE = 0xFF2A6FBF;
    private static final int PAPER_TOP = 0xFFFFFFFF;
    private static final int PAPER_BOTTOM = 0xFFFFE8C2;

    private LayoutUtils() {
    }

    /**
     * A radial sky gradient from the centre of a w x h area to its corners, at the given opacity
     * (1.0 opaque, 0.75 lets what is behind show through).
     */
    public static GradientDrawable createBackgroundGradient(int width, int height, float alpha) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { SKY_CENTER, SKY_EDGE });
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setGradientRadius((float) Math.hypot(width, height) / 2);
        gradient.setAlpha(Math.round(alpha * 255));
        return gradient;
    }

    /** The page background: a light paper gradient, top to bottom, of the given size. */
    public static Drawable createDefaultGradient(int width, int height) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { PAPER_TOP, PAPER_BOTTOM });
        gradient.setSize(width, height);
        return gradient;
    }

    public static void applyGridBackground(GridView grid, int topColor, int bottomColor) {
        ViewUtils.setBackground(grid, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { topColor, bottomColor }));
    }

    /** Fills the parent RelativeLayout. */
    public static ViewGroup.LayoutParams createFullSizeParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** A phone: the shorter side is under 600 dp. */
    public static boolean isSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
