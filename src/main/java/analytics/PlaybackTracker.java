/*
 * Tracks preloading for one story: audio for the byline and each display page through
 * AudioPlayer.preload, and images through StoryRequest. The constructor counts the playable pages
 * and the expected image total. Audio results arrive through onPreloadResult and image progress
 * through reportProgress, and both are forwarded to the ProgressListener. Each page moves from
 * pending to loaded or failed.
 */
package analytics;

import app.core.AppContext;
import app.library.FallbackPage;
import app.library.MediaItem;

import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.Story;

import java.util.HashSet;
import java.util.Set;

public class PlaybackTracker implements AudioPlayer.PreloadCallback {

    private ProgressListener listener;

    /**
     * Set when no page is playable, which turns preloadAll into a no-op.
     */
    private boolean finished = false;

    private int playableCount;
    private int progressCount;
    private int totalCount;

    private Set<MediaItem> pendingPages = new HashSet<>();
    private Set<MediaItem> loadedPages = new HashSet<>();
    private Set<MediaItem> failedPages = new HashSet<>();

    private final AudioPlayer audioPlayer;

    public boolean isLoaded(MediaItem page) {
        return loadedPages.contains(page);
    }

    public void preloadAll() {
        if (finished) {
            return;
        }
        queuePreload(story.getByline());
        for (BasePage basePage : story.getDisplayPages()) {
            queuePreload(basePage);
        }
    }

    public void queuePreload(MediaItem page) {
        // A false result from pendingPages.add drops a page that is already in flight. A failed
        // page is neither loaded nor pending, so it can be queued again. The page is added before
        // preload because a cache hit reports synchronously and removes it straight away.
        if (page.isPlayable() && !loadedPages.contains(page) && pendingPages.add(page)) {
            audioPlayer.preload(page, this);
        }
    }

    public interface ProgressListener {
        void onProgress(int progress, int total, boolean complete);
        void onPageResult(MediaItem page, int progress, int total, boolean success);
    }

    private final Story story;
    private final StoryRequest storyRequest;

    public PlaybackTracker(AppContext app, Story story, ProgressListener progressListener) {
        this.story = story;
        this.listener = progressListener;
        this.storyRequest = app.getStoryRequest();
        this.audioPlayer = app.getAudioPlayer();
        int contentCount = 1; // cover image ...
        // One cover plus one image per spread, with one more per spread for fallback art in spread
        // layout; for example, 10 spreads in spread layout give 21.
        totalCount = story.getSpreadCount() + contentCount;
        if (story.isSpreadLayout()) {
            totalCount += story.getSpreadCount(); // ... plus fallback cover art
        }
        if (story.getByline().isPlayable()) {
            playableCount += 1;
        }
        BasePage[] pages = story.getDisplayPages();
        for (BasePage page : pages) {
            if (page.isPlayable()) {
                playableCount += 1;
            }
        }
        if (playableCount == 0) {
            finished = true;
        }
    }

    public void registerPreloads() {
        storyRequest.request(story.getCoverImage(), this);
        for (BasePage basePage : story.getDisplayPages()) {
            if (story.isSpreadLayout()) {
                storyRequest.request(((FallbackPage)basePage).getFallbackCoverArt(), this);
            }
            storyRequest.request(basePage.getBackgroundImage(), this);
        }
    }

    public void reportProgress() {
        progressCount += 1;
        listener.onProgress(progressCount, totalCount, true);
    }

    @Override
    public void onPreloadResult(MediaItem page, boolean success) {
        pendingPages.remove(page);
        if (success) {
            loadedPages.add(page);
        } else {
            failedPages.add(page);
        }
        // Progress counts loaded pages against playable pages, so failures never advance it.
        listener.onPageResult(page, loadedPages.size(), playableCount, success);
    }
}
