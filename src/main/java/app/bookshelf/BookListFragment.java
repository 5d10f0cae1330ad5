/*
 * Runs the paged story list that its subclasses fill, using Volley requests that each subclass
 * builds in createRequest. loadPage queues the request for a page, and onResponse or
 * onErrorResponse handle the outcome on the listener side. Results that arrive while the fragment
 * is paused are held and replayed on resume. totalCount holds a page count that starts at
 * Integer.MAX_VALUE, meaning unknown, and loadSource resets it, together with the error flag,
 * before a new load.
 */
package app.bookshelf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.R;

import analytics.AuthenticationManager;
import analytics.AnalyticsTracker;
import app.core.AppContext;
import app.model.StoryList;
import app.network.StoriesRequest;

public abstract class BookListFragment extends BookshelfFragment implements Response.Listener<StoryList>, Response.ErrorListener {

    private RequestQueue requestQueue;
    protected AuthenticationManager apiConfig;
    private Request currentRequest;
    /**
     * A page count, not a story count: it stays Integer.MAX_VALUE until the first response
     * arrives, so getPageCount puts no limit on paging before then.
     */
    protected int totalCount = Integer.MAX_VALUE;
    protected boolean errorShown;
    private boolean paused = false;
    /**
     * Only the latest response received while paused is kept, because each new one overwrites the
     * last; errors are never deferred this way.
     */
    private StoryList pendingResponse = null;

    @Override
    public void onResponse(StoryList storyList) {
        if (paused) {
            pendingResponse = storyList;
            return;
        }
        getProgressBar().setVisibility(View.GONE);
        hideLoadingIndicator();
        // The divisor 21 matches the page size that the subclasses pass to StoriesRequest; float
        // division plus ceil rounds up, for example 45 stories give ceil(2.14) = 3 pages, 21 give
        // 1 and 0 give 0.
        totalCount = (int) Math.ceil((float) storyList.getCount() / 21.0f);
        // Subclasses get the raw story count here, not the page count stored just above.
        onResultCountChanged(storyList.getCount());
        appendBooks(storyList.getStories());
    }

    @Override
    protected void loadPage(int page) {
        Log.d("SBF", "Loading page " + page);
        // Once the error dialog has been shown, further page loads send no request and only clear
        // the loading indicator, until loadSource resets errorShown.
        if (errorShown) {
            hideLoadingIndicator();
        } else {
            // The returned request is kept so that loadSource can cancel it if it is still in
            // flight.
            currentRequest = requestQueue.add(createRequest(page));
        }
    }

    protected abstract Request createRequest(int page);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext appComponent = getAppComponent();
        if (appComponent == null) {
            throw new RuntimeException("Couldn't get FarFariaApplication in SBF#onCreate()");
        }
        requestQueue = appComponent.getNetworkManager().getRequestQueue();
        apiConfig = appComponent.getAuthenticationManager();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e("SBF", "VolleyError: " + volleyError);
        getProgressBar().setVisibility(View.GONE);
        hideLoadingIndicator();
        // Cleanup of the indicators happens even when detached, but the dialog needs an attached
        // activity.
        if (getActivity() == null) {
            return;
        }

        if (!errorShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.bookshelf_load_failed_message));
            // The dialog can't be cancelled, so the only way out is the button, which closes this
            // fragment through closeListener.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    closeListener.onCloseRequested(BookListFragment.this);
                }
            });
            builder.show();
            errorShown = true;
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        if (pendingResponse != null) {
            // The replay happens before super.onResume, so the list is already updated when the
            // base class resumes.
            onResponse(pendingResponse);
            pendingResponse = null;
        }
        super.onResume();
    }

    protected void onResultCountChanged(int totalCount) {
        // Override if there is other important behavior associated with knowing
        // the size of the result set (e.g. indicating to the user).
    }

    @Override
    protected AnalyticsTracker.StorySelectLocation getSourceType() {
        return AnalyticsTracker.StorySelectLocation.LAND;
    }

    @Override
    public int getPageCount() {
        return totalCount;
    }

    @Override
    public void loadSource(StoriesRequest.SortOrder order) {
        if (currentRequest != null) {
            // Cancelling stops a stale response for the old sort order from being appended to the
            // new list.
            currentRequest.cancel();
        }
        totalCount = Integer.MAX_VALUE;
        errorShown = false;
        super.loadSource(order);
    }
}
