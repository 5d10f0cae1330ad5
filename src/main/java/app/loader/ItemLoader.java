/*
 * Loads one Story by the id held as the primary parameter. It falls back to the local story
 * library when the device is offline or when the request fails with a network error.
 */
package app.loader;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.data.json.Story;

import app.network.StoryDetailRequest;

public class ItemLoader extends VolleyLoader<Story> {
    public static Params of(String id) {
        return new Params(id);
    }

    public String getKey() {
        return (String) getParams().getPrimary();
    }

    @Override
    protected Request createRequest(String key) {
        return new StoryDetailRequest(getKey(), key, this, this);
    }

    @Override
    protected boolean isExpired() {
        // A cached story also counts as expired while it is unpublished. After an error, super
        // returns true first, so getResult() is dereferenced only when a story is present.
        return super.isExpired() || !getResult().isPublished();
    }

    // When offline, serve the locally stored story instead of fetching
    @Override
    protected boolean hasLocalResult() {
        if (!getDataSource().getAuthenticationManager().isOnline()) {
            Story story = loadFromCache();
            if (story != null) {
                deliverResult(story);
                // Returning true tells StringLoadTask.load to skip the network fetch.
                return true;
            }
        }

        return false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only network errors fall back to the cache; other errors, or a cache miss, reach
        // deliverError through super.
        if (error instanceof NetworkError) {
            Story story = loadFromCache();
            if (story != null) {
                deliverResult(story);
                return;
            }
        }

        super.onErrorResponse(error);
    }

    private Story loadFromCache() {
        return getDataSource().getStoryLibrary().findStoryById(getKey());
    }
}
