/*
 * Callbacks for a tween's start, for each scheduler update, and for its end.
 */
package app.animation;

public interface TweenListener {
	void onAnimationUpdate(double fraction, double interpolated);
	void onAnimationStart();
	void onAnimationEnd();
}
