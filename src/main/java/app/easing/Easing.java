/*
 * Named curves with the (t, b, c, d) signature, where the result runs from b to b + c. LINEAR
 * keeps the base formula. The quintic pair raise t/d, or its mirror, to the fifth power.
 */
package app.easing;

public abstract class Easing extends Interpolator {
	public static final Easing LINEAR = new Easing() {};
	public static final Easing EASE_IN_QUINTIC = new Easing() {
		@Override
		public double interpolate(double t, double b, double c, double d) {
			// At half time this gives 0.5^5 = 0.03125 of c.
			return c * Math.pow(t/d, 5) + b;
		}
	};
	public static final Easing EASE_OUT_QUINTIC = new Easing() {
		@Override
		public double interpolate(double t, double b , double c, double d) {
			return c * (1.0-Math.pow((1.0-t/d), 5)) + b;
		}
	};
}
