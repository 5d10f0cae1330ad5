/*
 * Fetches by adding the subclass's createRequest to the Volley request queue. Because it is both
 * response and error listener, each reply becomes deliverResult or deliverError.
 */
package app.loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class VolleyLoader<T> extends StringLoadTask<T>
        implements Response.Listener<T>, Response.ErrorListener {
    @Override
    protected void fetch(String key) {
        getDataSource().getNetworkManager().getRequestQueue().add(createRequest(key));
    }

    protected abstract Request createRequest(String key);

    @Override
    public void onErrorResponse(VolleyError error) {
        deliverError(error);
    }

    @Override
    public void onResponse(T result) {
        deliverResult(result);
    }
}
