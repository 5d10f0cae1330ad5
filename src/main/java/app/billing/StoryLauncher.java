package app.billing;

import com.dorlero.farfaria.FarFariaActivity;

import analytics.AnalyticsTracker;
import app.library.RecentItem;

/**
 * How the free-trial (one-book) build opens a story: straight into the reader, tracked as a
 * one-book selection, not as a favorite.
 */
public final class StoryLauncher {

    private StoryLauncher() {
    }

    public static void openStory(FarFariaActivity activity, RecentItem story) {
        activity.openReader(story.getId(), story.getTitle(),
                AnalyticsTracker.StorySelectLocation.ONEBOOK_HOME, null, false);
    }
}
