/*
 * Search screen over the paged story list. A query typed in the edit text is checked on the
 * keyboard's search action, saved to the recent searches and run through performSearch. Tapping a
 * recent or predefined suggestion button takes the same path, but skips validation and saving.
 * performSearch stores the query and calls loadSource, after which createRequest builds each
 * page's request from that query. The base class reports the story count to onResultCountChanged,
 * which toggles the no-results view and the count text. Recent searches live in shared preferences
 * as a JSON string list under key "CO", most recent first, with no duplicates and at most 8
 * entries.
 */
package app.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import analytics.SessionManager;
import app.billing.LayoutUtils;
import app.billing.ViewUtils;
import app.library.BookshelfSection;
import app.library.DefaultSearchTheme;
import app.network.StoriesRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchFragment extends BookListFragment implements TextView.OnEditorActionListener, TextWatcher {

    private final BookshelfSection theme = new DefaultSearchTheme();
    /**
     * find() accepts a query with at least one word character anywhere, so " a!" is valid and "
     * !!" or an empty string is not; \w already covers digits.
     */
    private final Pattern validQueryPattern = Pattern.compile("[\\w\\d]");
    /**
     * Stays -1 until the first onPageScrolled call records a baseline.
     */
    private int baseBottomPadding = -1;
    private EditText searchEditText;
    private View noResultsView;
    private View suggestionsView;
    private TextView resultCountView;
    private View clearButton;
    private ImageView maskView;
    private String query;

    public List<String> loadRecentSearches() {
        SharedPreferences preferences = SessionManager.getPreferences(getActivity());
        String encoded = preferences.getString("CO", null);

        // If there are no recent searches, the key is missing. Return an empty array list.
        if (encoded == null) {
            return new ArrayList<>();
        }

        // Gson needs the TypeToken to build a mutable ArrayList<String>, which addRecentSearch
        // then edits in place.
        Gson gson = new Gson();
        return gson.fromJson(encoded, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public void storeRecentSearches(List<String> searches) {
        Gson gson = new Gson();
        String encoded = gson.toJson(searches);
        SharedPreferences preferences = SessionManager.getPreferences(getActivity());
        preferences.edit().putString("CO", encoded).apply();
    }

    private void addRecentSearch(String recentSearch) {
        List<String> searches = loadRecentSearches();
        // remove(Object) drops the first entry equal to the query, matched exactly and
        // case-sensitively, so re-running a search moves it to the front instead of adding a copy.
        searches.remove(recentSearch);        // Don't store the same search more than once.
        searches.add(0, recentSearch);        // Add at the beginning.
        // For example, with 8 saved entries the new one makes 9, and the sublist keeps the first
        // 8, dropping the oldest; the sublist is serialized at once in storeRecentSearches.
        searches = searches.subList(0, Math.min(searches.size(), 8));     // Trim to max entries.
        storeRecentSearches(searches);
    }

    private boolean isValidQuery(String query) {
        return validQueryPattern.matcher(query).find();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void performSearch(String queryText) {
        suggestionsView.setVisibility(View.GONE);
        searchEditText.setText(queryText);
        // Moves the cursor to the end of the new text, posted 20 ms later rather than set straight
        // away.
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEditText.setSelection(searchEditText.getText().length());
            }
        }, 20);
        query = queryText;
        AnalyticsTracker.INSTANCE.trackSearch(query);
        hideKeyboard();

        // Initiate the request.
        noResultsView.setVisibility(View.GONE);
        // Search results always use popularity order; loadSource also cancels any request still in
        // flight and resets the paging state in BookListFragment.
        loadSource(StoriesRequest.SortOrder.POPULARITY);
    }

    @Override
    protected Request createRequest(int page) {
        // Page size 21 must match the divisor in BookListFragment.onResponse, or the page count
        // will be wrong.
        return new StoriesRequest(query, getCurrentSource(),
                apiConfig.getToken(), 21, page, this, this);
    }

    @Override
    protected void onResultCountChanged(int totalCount) {
        // A count of 0 shows the no-results view and hides the count line; 1 uses the singular
        // wording; a negative count hides both.
        noResultsView.setVisibility(totalCount == 0 ? View.VISIBLE : View.GONE);
        resultCountView.setVisibility(totalCount <= 0 ? View.GONE : View.VISIBLE);
        if (totalCount == 1) {
            resultCountView.setText("We found 1 STORY for \"" + query + "\"");
        } else {
            resultCountView.setText("We found " + totalCount + " STORIES for \"" + query + "\"");
        }
    }

    @Override
    public void onClick(View v) {
        // The suggestion check comes first, so any Button inside the suggestions panel runs a
        // search using its own label as the query.
        if (isSuggestionButton(v)) {
            Button b = (Button) v;
            performSearch(b.getText().toString());
        } else if (v.getId() == R.id.button_clear_text) {
            searchEditText.setText("");
            clearButton.setVisibility(View.GONE);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The background gradient is sized to the full display, not to this view.
        ViewUtils.setBackground(view, LayoutUtils.createBackgroundGradient(size.x, size.y, 1.0f));

        searchEditText = view.findViewById(R.id.edittext_search);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.addTextChangedListener(this);

        noResultsView = view.findViewById(R.id.search_no_results);
        noResultsView.setVisibility(View.GONE);
        suggestionsView = view.findViewById(R.id.suggestions);
        populateSuggestions(inflater);

        resultCountView = (TextView) view.findViewById(R.id.search_result_count);
        resultCountView.setVisibility(View.GONE);
        clearButton = view.findViewById(R.id.button_clear_text);
        clearButton.setVisibility(View.GONE);
        setRequiredClickListener(clearButton);

        // Show the home activity's blurred snapshot in the mask view.
        HomeActivity activity = (HomeActivity) getFarFariaActivity();
        maskView = view.findViewById(R.id.mask);
        maskView.setImageBitmap(activity.captureBlurredSnapshot());
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = searchEditText.getText().toString();
            if (isValidQuery(query)) {
                addRecentSearch(query);
                performSearch(query);
            }
            // The search action is consumed even when the query is invalid, so nothing else
            // handles it; other actions return false and pass through.
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before super.onPause marks the list as paused.
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.INSTANCE.trackSearchOpened();
        // Relies on onCreateView having already set searchEditText; focus is requested first so
        // that showSoftInput has a focused target.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected AnalyticsTracker.StorySelectLocation getSourceType() {
        return AnalyticsTracker.StorySelectLocation.SEARCH;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String currentText = searchEditText.getText().toString();
        // The clear button is visible only while the field holds text, including after setText
        // from performSearch.
        clearButton.setVisibility(currentText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected BookshelfSection getConfig() {
        return theme;
    }

    private void populateSuggestions(LayoutInflater inflater) {
        List<String> recentSearches = loadRecentSearches();
        suggestionsView.setVisibility(View.VISIBLE);
        ViewGroup recentButtons = (ViewGroup) suggestionsView.findViewById(R.id.recent_buttons);
        // Clearing first keeps repeated calls from stacking duplicate recent-search buttons.
        recentButtons.removeAllViews();

        if (recentSearches.size() == 0) {
            // With no recent searches, only the label is hidden; the empty button group stays in
            // place.
            suggestionsView.findViewById(R.id.recent_label).setVisibility(View.GONE);
        }

        // Populate the recent search entries.
        for (String recentSearch : recentSearches) {
            Button button = (Button) inflater.inflate(R.layout.recent_search_button, recentButtons, false);
            button.setText(recentSearch);
            button.setOnClickListener(this);
            recentButtons.addView(button);
        }

        // Register click handlers for pre-defined suggestions.
        ViewGroup suggestionsButtons = (ViewGroup) suggestionsView.findViewById(R.id.suggestion_buttons);
        for (int i = 0; i < suggestionsButtons.getChildCount(); i++) {
            View view = suggestionsButtons.getChildAt(i);
            if (view instanceof Button) {
                // Only direct Button children of the predefined group get the listener; other
                // child views are left alone.
                view.setOnClickListener(this);
            }
        }
    }

    private boolean isSuggestionButton(View view) {
        if (!(view instanceof Button)) {
            return false;
        }

        ViewParent parent = view.getParent();
        // Walks up every ancestor, so buttons nested at any depth under suggestionsView count,
        // which covers both the recent and the predefined groups.
        while (parent != null) {
            if (parent == suggestionsView) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    @Override
    public void onPageScrolled(int position) {
        Log.w("SBF", "onScrollPositionChanged " + position);
        if (baseBottomPadding < 0) {
            // The first call sets the baseline so that the padding equals the original value at
            // that position, for example padding 40 at position 10 gives a baseline of 50, and
            // position 30 then gives padding 20.
            baseBottomPadding = resultCountView.getPaddingBottom() + position;
        }

        // Left, top and right padding are forced to 0 on every call.
        resultCountView.setPadding(0, 0, 0, baseBottomPadding - position);
    }

    @Override
    public boolean supportsSorting() {
        // Search results come only in popularity order, set in performSearch.
        return false;
    }
}
