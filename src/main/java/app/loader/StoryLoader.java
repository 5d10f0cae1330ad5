/*
 * Loads a StoryList for the Book held as the primary parameter, sending a
 * RecommendedStoriesRequest with that book, the token key, a fixed 12 and this loader as listener.
 */
package app.loader;

import com.android.volley.Request;
import com.dorlero.farfaria.data.json.Book;

import app.model.StoryList;
import app.network.RecommendedStoriesRequest;

public class StoryLoader extends VolleyLoader<StoryList> {
    public static Params of(Book section) {
        return new Params(section);
    }

    @Override
    protected Request createRequest(String key) {
        Book section = (Book)getParams().getPrimary();
        return new RecommendedStoriesRequest(section, key, 12, this, this);
    }
}
