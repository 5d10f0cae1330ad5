/*
 * Builds and caches the set of stories from two sources: JSON files written under the app's
 * files/stories directory and JSON scripts bundled in assets under preload_library/scripts.
 * getStories loads both once and keeps the set in memory, where findStoryById, markAccessed and
 * getStoryCount read it. markAccessed stamps a story with the current time on disk and in memory.
 * downloadPendingStories fetches the stories marked '?' through the ManagerRegistry and sets a
 * preference flag once they have all arrived.
 */
package analytics;

import android.content.res.AssetManager;

import app.billing.CacheStoreTask;
import app.billing.FileUtils;
import app.core.AppContext;
import app.loader.ItemLoader;
import app.loader.ResultListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorlero.farfaria.data.json.Story;

import image.cache.ImageSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class StoryLibrary implements Response.ErrorListener, Response.Listener<Story> {
    private HashMap<String, CacheStoreTask> pendingStores = new HashMap<String, CacheStoreTask>();
    private final AppContext context;
    private final ImageSource storeCache;
    private final ImageSource imageCache;
    private Set<Story> cachedStories;
    private final ManagerRegistry manageRegistry;

    public StoryLibrary(AppContext context) {
        this.context = context;
        this.storeCache = context.getStoreCache();
        this.imageCache = context.getImageCache();
        this.manageRegistry = context.getManagerRegistry();
        // Makes sure the stories directory exists before any story file is listed or written.
        this.getStoriesDirectory().mkdirs();
    }


    /**
     * The time goes through setFileSize, the same value that loadDownloadedStories fills from the
     * file's lastModified, so memory and disk stay in step.
     */
    public void markAccessed(Story story) {
        long now = new DateTime().getMillis();

        // Update file timestamp
        File storyFile = this.getStoryFile(story);
        if (storyFile.exists()) {
            storyFile.setLastModified(now);
        }

        // Update in-memory timestamp
        Set<Story> stories = getStories();
        // Updates the set's own equal instance, which can be a different object from the argument.
        if (stories.contains(story)) {
            for (Story s : stories) {
                if (s.equals(story)) {
                    s.setFileSize(now);
                }
            }
        }

        // Update given object
        story.setFileSize(now);
    }

    private Set<Story> loadAllStories() {
        Set<Story> list = loadDownloadedStories();
        // Downloaded stories go in first; addAll does not replace an equal element already in a
        // HashSet, so for an equal preload story the downloaded copy wins.
        list.addAll(loadPreloadStories());
        return list;
    }

    private Set<Story> loadPreloadStories() {
        HashSet<Story> stories = new HashSet<Story>();
        try {
            AssetManager am = context.getAssets();
            // Non-JSON assets are skipped; an IOException ends the scan and returns the stories
            // read so far.
            for (String fileName : am.list("preload_library/scripts")) {
                if (fileName.endsWith(".json")) {
                    InputStream in = am.open("preload_library/scripts/" + fileName);
                    String json = FileUtils.readStream(in);
                    Story story = parseStory(json);
                    stories.add(story);
                }
            }
        } catch (IOException e) { }
        return stories;
    }

    private Set<Story> loadDownloadedStories() {
        HashSet<Story> stories = new HashSet<Story>();
        File[] files = getStoriesDirectory().listFiles();

        if (files != null) {
            for (File file : files) {
                Story story = parseStory(FileUtils.readFile(file));
                // Each file's lastModified seeds the timestamp that markAccessed later updates.
                story.setFileSize(file.lastModified());
                stories.add(story);
            }
        }
        return stories;
    }

    public int getStoryCount() {
        // Before the cache is loaded, counts directory entries plus all asset names without
        // parsing, so the figure can differ from the loaded set's size: non-JSON assets count, and
        // equal stories are not merged.
        if (cachedStories == null) {
            String[] downloadedStoryNames = getStoriesDirectory().list();
            int downloadedCount = downloadedStoryNames == null ? 0 : downloadedStoryNames.length;
            int preloadedCount = 0;

            try {
                preloadedCount = context.getAssets().list("preload_library/scripts").length;
            } catch (IOException e) {}

            return downloadedCount + preloadedCount;
        } else {
            return cachedStories.size();
        }
    }

    private Story parseStory(String json) {
        Gson gson = new Gson();
        Story story = gson.fromJson(json, Story.class);
        // The story keeps the raw JSON text.
        story.onResult(json);
        return story;
    }

    public File getStoryFile(Story story) {
        return new File(getStoriesDirectory(), story.getId());
    }

    public File getStoriesDirectory() {
        File cache = new File(context.getFilesDir(), "stories");
        return cache;
    }

    public Story findStoryById(String id) {
        Set<Story> stories = getStories();
        for (Story story : stories) {
            // Linear search of the cached set; gives null when no id matches.
            if (story.getId().equals(id)) {
                return story;
            }
        }
        return null;
    }

    public Set<Story> getStories() {
        if (cachedStories == null) {
            cachedStories = loadAllStories();
        }
        return cachedStories;
    }

    public void downloadPendingStories() {
        // A one-element array so that the anonymous listener can change the count.
        final int[] pending = {0};
        Set<Story> stories = getStories();
        for (Story story : stories) {
            // Only stories in the '?' state are fetched here.
            if (story.getDownloadState() == '?') {
                pending[0]++;

                context.getManagerRegistry().dispatch(ItemLoader.class, ItemLoader.of(story.getId()), new ResultListener<ItemLoader, Story>() {
                    @Override
                    public void onSuccess(ItemLoader resource, Story story) {
                        new CacheStoreTask(story, storeCache, manageRegistry, StoryLibrary.this, null).touchFile();

                        // The flag is set when the last dispatched load succeeds; onError never
                        // decrements, so a single failure leaves the flag unset.
                        if (--pending[0] == 0) {
                            SessionManager.getPreferences(context).edit().putBoolean("MQ", true).apply();
                        }
                    }

                    @Override
                    public void onError(ItemLoader resource, Exception exception) {

                    }
                });
            }
        }

        // With nothing to fetch, the flag is set at once.
        if (pending[0] == 0) {
            SessionManager.getPreferences(context).edit().putBoolean("MQ", true).apply();
        }
    }

    /**
     * Both Volley callbacks do nothing; no state changes on a story response or error.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(Story response) {

    }
}
