/*
 * Lists stories as a paged StoryList, either for a bookshelf section's theme or for a free-text
 * query. A SortOrder selects the server's order_by key, and per/page select the page.
 * PublishedRequest adds the published filter after these parameters.
 */
package app.network;

import com.android.volley.Response;

import java.util.HashMap;

import analytics.AnalyticsTracker;
import app.library.BookshelfSection;
import app.model.StoryList;

public class StoriesRequest extends PublishedRequest<StoryList> {
    /**
     * Each constant's label() supplies the text used for analytics; the "error" branch cannot be
     * reached with the four constants declared.
     */
    public enum SortOrder implements AnalyticsTracker.Labeled {
        PUBLISHED, TITLE, READING_LEVEL, POPULARITY;

        @Override
        public String label() {
            switch (this) {
                case PUBLISHED:
                    return "newest";
                case TITLE:
                    return "title a-z";
                case READING_LEVEL:
                    return "reading level";
                case POPULARITY:
                    return "most popular";
                default:
                    return "error";
            }
        }
    }

    /**
     * Maps each sort order to its order_by value. TITLE maps to an empty string, so a title sort
     * sends order_by with no value.
     */
    private static HashMap<SortOrder,String> orderKeys = new HashMap<SortOrder,String>();
    static {
        orderKeys.put(SortOrder.TITLE, "");
        orderKeys.put(SortOrder.PUBLISHED, "published_at");
        orderKeys.put(SortOrder.READING_LEVEL, "az_level");
        orderKeys.put(SortOrder.POPULARITY, "read_count");
    }

    /**
     * Browses a section by its theme. For example, POPULARITY with per 20 and page 2 sends
     * order_by=read_count&per=20&page=2.
     */
    public StoriesRequest(BookshelfSection section, SortOrder order, String authToken, int per, int page,
                          Response.Listener<StoryList> listener, Response.ErrorListener errorListener) {
        super(ApiRequest.getBaseUri().buildUpon()
                .appendPath("stories.json")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("theme", section.getTheme())
                .appendQueryParameter("order_by", orderKeys.get(order))
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(per))
                .appendQueryParameter("page", Integer.toString(page)),
                StoryList.class, null, listener, errorListener);
    }

    /**
     * Same request as the section constructor, except that the free-text query is sent in place of
     * the theme.
     */
    public StoriesRequest(String query, SortOrder order, String authToken, int per, int page,
                          Response.Listener<StoryList> listener, Response.ErrorListener errorListener) {
        super(ApiRequest.getBaseUri().buildUpon()
                .appendPath("stories.json")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("query", query)
                .appendQueryParameter("order_by", orderKeys.get(order))
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("per", Integer.toString(per))
                .appendQueryParameter("page", Integer.toString(page)),
                StoryList.class, null, listener, errorListener);
    }
}
