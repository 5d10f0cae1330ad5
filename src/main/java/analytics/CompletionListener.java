/*
 * Handles the end of one player's playback: only while it is still AudioPlayer's current player is
 * mediaPlayer cleared and onPlaybackCompleted sent, but the finished player is released either
 * way.
 */
package analytics;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final PreparedListener preparedListener;

    CompletionListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (preparedListener.player == preparedListener.audioPlayer.mediaPlayer) {
            preparedListener.audioPlayer.mediaPlayer = null;
            for (AudioPlayer.Listener listener : preparedListener.audioPlayer.listeners) {
                listener.onPlaybackCompleted(preparedListener.page);
            }
        }
        preparedListener.player.release();
    }
}
