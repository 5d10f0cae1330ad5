/*
 * Asks for stories recommended after the given book, as a StoryList. The URL carries the book id,
 * the auth token, "per" set to the limit (a limit of 6 sends per=6) and v=2. PublishedRequest then
 * appends the published filter, and ApiRequest joins the common parameters with "&" because a
 * query is already present.
 */
package app.network;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.Book;

import app.model.StoryList;

public class RecommendedStoriesRequest extends PublishedRequest<StoryList> {
    public RecommendedStoriesRequest(Book book, String authToken, int limit, Response.Listener<StoryList> listener, Response.ErrorListener errorListener) {
        super(ApiRequest.getBaseUri().buildUpon()
                .appendEncodedPath("stories/recommend.json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(limit))
                .appendQueryParameter("story_id", book.getId())
                .appendQueryParameter("v", "2"),
                StoryList.class, null, listener, errorListener);
    }
}
