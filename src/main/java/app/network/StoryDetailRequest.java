/*
 * Fetches one story by id from stories/<id>.json with timings_format=pinspot and decodes it as a
 * Story. The id and ".json" form a single encoded path segment.
 */
package app.network;

import com.android.volley.Response;
import com.dorlero.farfaria.data.json.Story;

public class StoryDetailRequest extends GsonRequest<Story> {
    public StoryDetailRequest(String id, String authToken, Response.Listener<Story> listener, Response.ErrorListener errorListener) {
        super(ApiRequest.getBaseUri().buildUpon()
                .appendPath("stories").appendPath(id + ".json")
                .appendQueryParameter("timings_format", "pinspot")
                .appendQueryParameter("auth_token", authToken)
                .toString(),
                Story.class, null, listener, errorListener);
    }
}
