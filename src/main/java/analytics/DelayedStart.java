/*
 * Starts a prepared player when its delay runs out, or earlier when resume runs it.
 */
package analytics;

import android.util.Log;

class DelayedStart implements Runnable {
    final PreparedListener preparedListener;

    DelayedStart(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void run() {
        // Cleared first so that pause and resume stop treating this start as pending.
        preparedListener.audioPlayer.pendingStart = null;
        Log.i("SAM", "[Runnable] Starting playback");
        // A player replaced by a later play or stop is released instead of started.
        if (preparedListener.player != preparedListener.audioPlayer.mediaPlayer) {
            preparedListener.player.release();
        } else {
            // Gives getPlaybackPosition its base time; listeners get onPlaybackResumed here
            // because play already sent onPlaybackStarted.
            preparedListener.audioPlayer.playbackStartTime = System.currentTimeMillis();
            preparedListener.player.start();
            for (AudioPlayer.Listener listener : preparedListener.audioPlayer.listeners) {
                listener.onPlaybackResumed(preparedListener.page);
            }
        }
    }
}
