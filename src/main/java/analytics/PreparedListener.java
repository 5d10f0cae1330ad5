package analytics;

import android.media.MediaPlayer;
import android.util.Log;

import app.library.MediaItem;

/**
 * Carries the state of one play call until the player is prepared.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    final AudioPlayer audioPlayer;
    final MediaPlayer player;
    final long startAtMillis;
    final MediaItem page;

    PreparedListener(AudioPlayer audioPlayer, MediaPlayer player, long startAtMillis, MediaItem page) {
        this.audioPlayer = audioPlayer;
        this.player = player;
        this.startAtMillis = startAtMillis;
        this.page = page;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Superseded by a newer play or stop before preparing finished.
        if (player != audioPlayer.mediaPlayer) {
            player.release();
            return;
        }
        long now = System.nanoTime() / 1000000L;
        long delay = startAtMillis - now;
        // Set even while paused, so a later resume can run it.
        audioPlayer.pendingStart = new DelayedStart(this);
        // Posts only the remaining time. A 500 ms delay with 200 ms spent preparing posts after
        // 300 ms.
        if (audioPlayer.paused) {
            Log.i("SAM", "Playback suppressed because SAM is paused");
        } else if (delay > 0) {
            Log.i("SAM", "Delayed playback posted");
            audioPlayer.handler.postDelayed(audioPlayer.pendingStart, delay);
        } else {
            Log.i("SAM", "Starting playback immediately");
            audioPlayer.pendingStart.run();
        }
        player.setOnCompletionListener(new CompletionListener(this));
    }
}
