/*
 * Holds the timing state of one animation that runs from 0 to 1. start() resets the elapsed time,
 * records the wall-clock start and registers the tween with the shared TweenScheduler. On each
 * pass the scheduler calls setElapsed, then reads getFraction and getInterpolatedValue to feed the
 * listeners. Restarting a running tween removes it first, so it is never scheduled twice.
 */
package app.animation;

import java.util.ArrayList;

import app.easing.Interpolator;
import app.easing.LinearInterpolator;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class Tween {

	// In milliseconds, because the scheduler compares it with differences of
	// System.currentTimeMillis.
	private double duration = 500;
	// Despite its name, holds the milliseconds elapsed since startTime, which the scheduler caps
	// at duration.
	private double start;
	private double startTime;
	private Interpolator interpolator;
	private ArrayList<TweenListener> listeners = new ArrayList<TweenListener>();

	public Tween() {
		this.interpolator = LinearInterpolator.DEFAULT;
	}

	public void setInterpolator(Interpolator interpolator) {
		// A null argument falls back to the linear default, so getInterpolatedValue always has an
		// interpolator to call.
		this.interpolator = interpolator != null ? interpolator : LinearInterpolator.DEFAULT;
	}

	public void setElapsed(double elapsed) {
		this.start = elapsed;
	}

	public double getFraction() {
		return start / duration;
	}

	public double getStartTime() {
		return startTime;
	}

	public ArrayList<TweenListener> getListeners() {
		return listeners;
	}

	public void start() {
		stop();

		this.start = 0;
		this.startTime = System.currentTimeMillis();

		for (TweenListener listener : listeners) {
			listener.onAnimationStart();
		}

		TweenScheduler.getInstance().addAnimation(this);
	}

	public void stop() {
		TweenScheduler.getInstance().removeAnimation(this);
	}

	public double getInterpolatedValue() {
		// Uses a range of 0 to 1, so with the linear default a tween 250 ms into a 500 ms duration
		// returns 0.5.
		return interpolator.interpolate(start, 0, 1, duration);
	}

	public void addListener(TweenListener listener) {
		listeners.add(listener);
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
}
