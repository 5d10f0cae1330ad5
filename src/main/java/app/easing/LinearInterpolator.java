/*
 * Supplies one shared linear instance; both copy fields refer to that same object.
 */
package app.easing;

public abstract class LinearInterpolator extends Interpolator {
	public static final LinearInterpolator DEFAULT = new LinearInterpolator() {};
	public static final LinearInterpolator DEFAULT_COPY = DEFAULT;
	public static final LinearInterpolator DEFAULT_COPY2 = DEFAULT_COPY;
}
