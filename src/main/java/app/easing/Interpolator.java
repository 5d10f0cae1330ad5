/*
 * Linear default: adds from to "to" scaled by currentTime/totalTime, so "to" is a change.
 */
package app.easing;

public abstract class Interpolator {
	public double interpolate(double currentTime, double from, double to, double totalTime) {
		return to * (currentTime / totalTime) + from;
	}
}
