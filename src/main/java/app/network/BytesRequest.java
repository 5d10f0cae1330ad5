/*
 * Fetches the URL of a ContentUri with GET and hands the raw response body, undecoded, to the
 * listener; ApiRequest adds the common parameters and headers.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.library.ContentUri;

public class BytesRequest extends ApiRequest<byte[]> {
    private final Response.Listener<byte[]> listener;

    public BytesRequest(ContentUri url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url.getOriginal(), errorListener);
        this.listener = listener;
        // Volley's response cache is turned off, so each request for the same content goes to the
        // network.
        this.setShouldCache(false);
    }

    @Override
    protected void deliverResponse(byte[] bytes) { listener.onResponse(bytes); }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
