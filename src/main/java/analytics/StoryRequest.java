/*
 * Asks the application's manager registry to run a MultiSourceLoader for one story URI. One
 * overload feeds a PlaybackTracker and reports progress whether loading succeeds or fails. The
 * other passes the caller's listener through unchanged.
 */
package analytics;

import app.core.AppContext;
import app.library.ContentUri;
import app.loader.MultiSourceLoader;
import app.loader.Params;
import app.loader.ResultListener;
import image.cache.ImageSource;
import image.cache.ImageSourceChain;

@Deprecated
public class StoryRequest {
    private final AppContext application;
    private final ImageSource repository;

    public StoryRequest(AppContext application, ImageSource repository) {
        this.application = application;
        this.repository = repository;

    }

    // ----------------------------------------------------
    // Stories
    // ----------------------------------------------------

    public void request(ContentUri story, final PlaybackTracker tracker) {
        application.getManagerRegistry().dispatch(MultiSourceLoader.class,
                new Params(story),
                new ResultListener<MultiSourceLoader, ImageSourceChain>() {
                    @Override
                    public void onSuccess(MultiSourceLoader dataSource, ImageSourceChain imageSourceChain) {
                        // Progress is reported on success and on error alike, so the tracker
                        // advances once per request whatever the outcome.
                        tracker.reportProgress();
                    }

                    @Override
                    public void onError(MultiSourceLoader dataSource, Exception error) {
                        tracker.reportProgress();
                    }
                });
    }

    /**
     * The caller's listener receives the loader's result or error directly.
     */
    public void request(ContentUri story, ResultListener<MultiSourceLoader, ImageSourceChain> listener) {
        application.getManagerRegistry().dispatch(
                MultiSourceLoader.class,
                new Params(story),
                listener);
    }
}
