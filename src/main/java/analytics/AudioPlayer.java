/*
 * Plays one page's audio at a time from a MediaPlayer taken from local caches, and fetches audio
 * into those caches ahead of time. play releases any old player, stores the new one as mediaPlayer
 * and prepares it asynchronously. PreparedListener then schedules a DelayedStart on the handler,
 * and CompletionListener clears the player when it finishes. Those helpers compare their own
 * player with mediaPlayer to detect that a later play or stop has replaced it. pause and resume
 * share the paused flag and pendingStart, so a start that has not fired yet can be held and run
 * later.
 */
package analytics;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.billing.WeakSets;
import app.core.AppContext;
import app.library.ContentUri;
import app.library.MediaItem;
import app.library.ListItem;
import app.loader.MultiSourceLoader;
import app.loader.Params;
import app.loader.ResultListener;
import app.loader.Resource;
import image.cache.ImageSource;

public class AudioPlayer {

    public interface Listener {
        void onPlaybackPaused(MediaItem page);
        void onPlaybackCompleted(MediaItem page);
        void onPlaybackResumed(MediaItem page);
        void onPlaybackStarted(MediaItem page);
    }

    public interface PreloadCallback {
        void onPreloadResult(MediaItem page, boolean succeeded);
    }

    final Handler handler = new Handler();

    Set<Listener> listeners = WeakSets.newWeakSet(Listener.class);

    /**
     * Set by pause and cleared by resume; PreparedListener reads it to hold back a start when
     * preparation finishes while paused.
     */
    volatile boolean paused;
    /**
     * Start that is prepared but has not run yet; DelayedStart clears it when it runs, so non-null
     * means the current player has not begun.
     */
    volatile Runnable pendingStart;
    volatile MediaPlayer mediaPlayer;
    volatile long playbackStartTime;
    private volatile MediaItem currentPage;

    /**
     * Smoothed start latency in ms; a negative value means no sample has been taken yet.
     */
    private volatile double averageLatency = -1;

    private final ManagerRegistry preloadCache;

    /**
     * Caches searched in order (image, store, then asset) for downloaded audio; the first that
     * holds a page's uri wins.
     */
    private final List<ImageSource> preloadedPlayers = new ArrayList<>();

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public AudioPlayer(AppContext app) {
        preloadedPlayers.add(app.getImageCache());
        preloadedPlayers.add(app.getStoreCache());
        preloadedPlayers.add(app.getAssetCache());
        preloadCache = app.getManagerRegistry();
    }

    /**
     * A pending start is kept from firing by removing its callback, but pendingStart stays set so
     * resume can still run it; otherwise a playing player is paused and listeners are told.
     */
    public void pause() {
        paused = true;
        if (pendingStart != null) {
            Log.i("SAM", "Pausing by removing delay callback");
            handler.removeCallbacks(pendingStart);
        } else if (isPlaying()) {
            Log.i("SAM", "Pausing by pausing media player");
            try {
                mediaPlayer.pause();
                for (Listener listener : listeners) {
                    listener.onPlaybackPaused(currentPage);
                }
            } catch (IllegalStateException e) {
                Log.i("SAM", "Pausing failed: " + e);
            }
        }
    }

    /**
     * Clearing mediaPlayer makes any PreparedListener or DelayedStart for the old player release
     * it instead of starting it; listeners hear onPlaybackPaused only if it was playing.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                    for (Listener listener : listeners) {
                        listener.onPlaybackPaused(currentPage);
                    }
                } catch (IllegalStateException ignore) {
                }
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public MediaItem getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns true only when playback starts again. The page must be the same instance that play
     * received, since this is a reference comparison. A pending start runs at once, whatever is
     * left of its delay.
     */
    public boolean resume(ListItem page) {
        paused = false;
        if (mediaPlayer == null) {
            Log.i("SAM", "Ignoring resume - no media player");
            return false;
        }
        if (page != currentPage) {
            Log.i("SAM", "Ignoring resume - page mismatch");
            return false;
        }
        if (mediaPlayer.isPlaying()) {
            Log.i("SAM", "Ignoring resume - already playing");
            return false;
        }
        if (pendingStart != null) {
            Log.i("SAM", "Resuming by calling delay callback");
            pendingStart.run();
            return true;
        }
        Log.i("SAM", "Resuming by unpausing media player");
        try {
            mediaPlayer.start();
            for (Listener listener : listeners) {
                listener.onPlaybackResumed(currentPage);
            }
        } catch (IllegalStateException e) {
            Log.i("SAM", "Resuming failed: " + e);
            return false;
        }
        return true;
    }

    /**
     * Latency is the reported position minus the wall time since start. For example, a first
     * sample of 200 sets the average to 200, a later sample of 100 gives (19*200+100)/20 = 195,
     * and a reported 1000 then returns 805. Samples of zero or less leave the average alone, the
     * result never drops below 0, and -1 means there is no player.
     */
    public long getPlaybackPosition() {
        if (mediaPlayer != null) {
            long elapsed = System.currentTimeMillis() - playbackStartTime;
            long portion = mediaPlayer.getCurrentPosition();
            long latency = portion - elapsed;
            // Keep a running average of the start latency and subtract it from the reported position.
            if (latency > 0) {
                if (averageLatency < 0) {
                    averageLatency = latency;
                } else {
                    averageLatency = (19.0 * averageLatency + latency) / 20.0;
                }
            }
            return Math.max(0, portion - (long) averageLatency);
        }
        return -1;
    }

    /**
     * Reports success synchronously when any cache already holds the uri; otherwise the
     * MultiSourceLoader fetches the audio and its result is reported. A null callback is allowed.
     */
    public void preload(final MediaItem page, final PreloadCallback callback) {
        ContentUri uri = page.getUri();
        for (ImageSource imageSource : preloadedPlayers) {
            if (imageSource.contains(uri)) {
                Log.d("SAM", "Audio already preloaded for page " + page);
                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }
                return;
            }
        }
        preloadCache.dispatch(MultiSourceLoader.class, new Params(uri), new ResultListener<Resource, Object>() {
            @Override
            public void onSuccess(Resource content, Object presentation) {
                if (callback != null) {
                    callback.onPreloadResult(page, true);
                }
            }

            @Override
            public void onError(Resource resource, Exception error) {
                if (callback != null) {
                    callback.onPreloadResult(page, false);
                }
            }
        });
    }

    public MediaPlayer getPreparedPlayer(MediaItem page) {
        ContentUri uri = page.getUri();

        for (ImageSource imageSource : preloadedPlayers) {
            if (imageSource.contains(uri)) {
                return imageSource.openPlayer(uri);
            }
        }
        return null;
    }

    /**
     * On a cache miss nothing plays, though stop has already ended the earlier page. Times use
     * System.nanoTime in ms, so clock changes do not shift the start; for example, a 500 ms delay
     * requested at 1000 targets 1500.
     */
    public void play(final MediaItem page, int delayMillis) {
        stop();
        final MediaPlayer player = getPreparedPlayer(page);
        final long prepareMillis = System.nanoTime() / 1000000L;
        final long startAtMillis = prepareMillis + delayMillis;
        if (player != null) {
            Log.d("SAM", "Playing page " + page);
            // Set before preparing so the prepared callback can tell that this player is still
            // current.
            mediaPlayer = player;
            currentPage = page;
            for (Listener listener : listeners) {
                listener.onPlaybackStarted(page);
            }
            player.prepareAsync();
            player.setOnPreparedListener(new PreparedListener(this, player, startAtMillis, page));
        } else {
            Log.d("SAM", "Not playing page " + page + " (cache miss - audio not downloaded)");
        }
    }
}
