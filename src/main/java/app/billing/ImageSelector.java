package app.billing;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Picks the image variant for this display. Read once from the display metrics: high density
 * (xhdpi, 2.0, and above) takes the "retina" images; the shorter side in dp gives the device class
 * (phone below 600, 7-inch below 720, tablet from 720).
 */
public final class ImageSelector {

	private static final int PHONE = 0;
	private static final int SEVEN_INCH = 1;
	private static final int TABLET = 2;

	private static boolean retina;
	private static int deviceClass = PHONE;

	private ImageSelector() {
	}

	public static void initFromDisplay(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		retina = metrics.density >= 2.0f;
		float shortSideDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
		deviceClass = shortSideDp >= 720 ? TABLET : shortSideDp >= 600 ? SEVEN_INCH : PHONE;
	}

	/**
	 * The file name of the density variant: "retina_" + name on high-density displays, the plain
	 * name otherwise. For example, "cover.jpg" becomes "retina_cover.jpg" at xhdpi.
	 */
	public static String withPrefix(String fileName) {
		return retina ? "retina_" + fileName : fileName;
	}

	/**
	 * The variant for this display's density and class. When it is missing, the other classes of
	 * the same density are tried (phone, 7-inch, tablet), then those of the other density. Null
	 * when all six are null.
	 */
	public static String chooseBestImage(String mdpiIphone, String mdpi7inch, String mdpiIpad,
										 String xhdpiIphone, String xhdpi7inch, String xhdpiIpad) {
		String[] mdpi = { mdpiIphone, mdpi7inch, mdpiIpad };
		String[] xhdpi = { xhdpiIphone, xhdpi7inch, xhdpiIpad };
		String best = pick(retina ? xhdpi : mdpi);
		return best != null ? best : pick(retina ? mdpi : xhdpi);
	}

	private static String pick(String[] variants) {
		if (variants[deviceClass] != null) {
			return variants[deviceClass];
		}
		for (String variant : variants) {
			if (variant != null) {
				return variant;
			}
		}
		return null;
	}
}
