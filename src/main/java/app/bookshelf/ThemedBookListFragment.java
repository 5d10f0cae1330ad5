/*
 * Story list for one bookshelf theme, taken from the Parcelable "THEME" argument. The theme is
 * read lazily and cached in getConfig, and every page request is built from it with a page size of
 * 21. On resume the progress bar shows only while no response has arrived and no error has been
 * shown.
 */
package app.bookshelf;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;

import analytics.AnalyticsTracker;
import app.library.BookshelfSection;
import app.network.StoriesRequest;

public class ThemedBookListFragment extends BookListFragment {

    private BookshelfSection theme;

    @Override
    protected Request createRequest(int page) {
        return new StoriesRequest(getConfig(),
                getCurrentSource(), apiConfig.getToken(), 21, page, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // totalCount is still Integer.MAX_VALUE only before the first response or after a reset in
        // loadSource, so this shows the spinner just while a load is pending without an error.
        if (totalCount == Integer.MAX_VALUE && !errorShown) {
            getProgressBar().setVisibility(View.VISIBLE);
        } else {
            getProgressBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.INSTANCE.trackBookshelfViewed(getConfig().getTheme());
    }

    @Override
    protected BookshelfSection getConfig() {
        // Read once; both a missing argument bundle and a missing theme fail fast with a
        // RuntimeException.
        if (theme == null) {
            Bundle bundle = getArguments();
            if (bundle == null) {
                throw new RuntimeException("SBF created without arguments.");
            }
            theme = bundle.getParcelable("THEME");
            if (theme == null) {
                throw new RuntimeException("SBF created without parceled theme.");
            }
        }
        return theme;
    }
}
