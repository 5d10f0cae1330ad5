/*
 * Generic JSON request: Volley calls parseNetworkResponse on its worker thread to decode the body
 * with Gson into responseType, then deliverResponse passes the object to the listener. Subclasses
 * mostly supply a URL, a method and form parameters. Encoding and syntax failures become
 * ParseError and reach the error listener instead.
 */
package app.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.library.Callback;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends ApiRequest<T> {
    private final Gson gson = new Gson();
    private final Class<T> responseType;
    private final Map<String,String> headers;
    private final Response.Listener<T> listener;

    /**
     * Shorthand for a GET request; the other constructor takes the HTTP method explicitly.
     */
    public GsonRequest(String url, Class<T> responseType, Map<String,String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Class<T> responseType, Map<String,String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.responseType = responseType;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) { listener.onResponse(response); }

    @Override
    public Map<String,String> getHeaders() {
        // Every subclass in this package passes null headers, so each of them falls back to the
        // app id and secret headers from ApiRequest.
        return (headers == null) ? super.getHeaders() : headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.e("GsonRequest", "parseNetworkResponse: "+  responseType.getSimpleName());
            T object = gson.fromJson(json, responseType);
            // A result type that implements Callback also receives the raw JSON text before the
            // object is delivered.
            if (object instanceof Callback) {
                ((Callback) object).onResult(json);
            }
            return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
