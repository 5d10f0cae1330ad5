/*
 * Drives all running tweens from one Android Handler. addAnimation posts an UPDATE message. Each
 * handleMessage pass updates every registered tween and notifies its listeners, reposts while work
 * remains, and then drops the finished tweens. The instance is a lazily created singleton that
 * holds the shared list. The no-argument Handler constructor binds to the Looper of the creating
 * thread, so the first getInstance call must run on a thread that has one.
 */
package app.animation;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class TweenScheduler extends Handler {
	private static final int UPDATE = 1;
	private static TweenScheduler instance;
	private ArrayList<Tween> animations = new ArrayList<Tween>();

	public static TweenScheduler getInstance() {
		if (instance == null) {
			instance = new TweenScheduler();
		}

		return instance;
	}

	private boolean updateAnimation(Tween animation) {
		// Clamps the elapsed time to the duration so that a late frame still ends exactly at
		// fraction 1. For example, 620 ms since start with a duration of 500 gives 500.
		double elapsed = Math.min(System.currentTimeMillis() - animation.getStartTime(),
					animation.getDuration());
		animation.setElapsed(elapsed);

		double fraction = animation.getFraction();
		double interpolated = animation.getInterpolatedValue();

		for (TweenListener listener : animation.getListeners()) {
			listener.onAnimationUpdate(fraction, interpolated);
		}

		// Completion is judged on the clamped value, so onAnimationEnd follows the final update in
		// the same pass.
		boolean isComplete = elapsed >= animation.getDuration();
		if (isComplete) {
			for (TweenListener listener : animation.getListeners()) {
				listener.onAnimationEnd();
			}
		}

		return isComplete;
	}

	public void removeAnimation(Tween animation) {
		animations.remove(animation);
		// When the last tween is removed, pending updates are dropped so the handler stops
		// reposting.
		if (animations.size() == 0 && hasMessages(UPDATE)) {
			removeMessages(UPDATE);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		ArrayList<Tween> completeAnimations = new ArrayList<Tween>();

		boolean hasIncomplete = false;
		// A copy, so listeners may start or stop tweens during the pass.
		for (Tween tween : new ArrayList<Tween>(animations)) {
			boolean complete = updateAnimation(tween);
			if (!hasIncomplete && !complete) {
				hasIncomplete = true;
			}

			if (complete) {
				completeAnimations.add(tween);
			}
		}

		// containsAll also catches tweens that were added during this pass and have not been
		// updated yet.
		if (hasIncomplete || !completeAnimations.containsAll(animations)) {
			// Reposts immediately while any tween is unfinished or was started in this pass, with
			// no frame pacing.
			sendEmptyMessage(UPDATE);
		} else if (hasMessages(UPDATE)) {
			removeMessages(UPDATE);
		}

		// Runs after the repost decision, so only tweens that finished in this pass are dropped.
		animations.removeAll(completeAnimations);
	}

	public void addAnimation(Tween animation) {
		animations.add(animation);
		sendEmptyMessage(UPDATE);
	}
}
