/*
 * Lets the user pick the story sort order from four rows. A static SparseArray maps each row's
 * view id to a StoriesRequest.SortOrder. onCreateView selects and bolds the row whose order
 * matches the host's current mode. A click on a mapped row passes its order to the host, closes
 * the fragment and logs the choice, and the back button only closes it.
 */
package app.bookshelf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import app.network.StoriesRequest;
import app.player.SortController;

public class SortFragment extends FarFariaFragment {

    /**
     * Static and filled once; row ids are resolved against this map both when building the view
     * and on click.
     */
    private static final SparseArray<StoriesRequest.SortOrder> sortOptions = new SparseArray<>();

    static {
        sortOptions.put(R.id.sort_row_most_popular, StoriesRequest.SortOrder.POPULARITY);
        sortOptions.put(R.id.sort_row_newest, StoriesRequest.SortOrder.PUBLISHED);
        sortOptions.put(R.id.sort_row_reading_level, StoriesRequest.SortOrder.READING_LEVEL);
        sortOptions.put(R.id.sort_row_title_a_z, StoriesRequest.SortOrder.TITLE);
    }

    private SortController sortListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // sortListener stays null unless the host implements SortController. onClick and
        // onCreateView call it without a check, so the host must implement it.
        if (activity instanceof SortController) {
            sortListener = (SortController) activity;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_back) {
            closeListener.onCloseRequested(this);
        } else {
            // Ids not in the map return null and are ignored, so clicks on unmapped views do
            // nothing.
            StoriesRequest.SortOrder sortOrder = sortOptions.get(view.getId());
            if (sortOrder != null) {
                sortListener.setMode(sortOrder);
                closeListener.onCloseRequested(this);
                AnalyticsTracker.INSTANCE.trackSortTypeChosen(sortOrder);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sort, container, false);
        assert view != null;

        setClickListenerById(view, R.id.button_back);

        for (int i = 0; i < sortOptions.size(); i++) {
            int id = sortOptions.keyAt(i);
            Button button = view.findViewById(id);
            // Enum identity comparison; only one row can match the current mode.
            if (sortOptions.get(id) == sortListener.getMode()) {
                button.setSelected(true);
                button.setTypeface(null, Typeface.BOLD);
            }
            setRequiredClickListener(button);
        }

        return view;
    }
}
