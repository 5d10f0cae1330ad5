/*
 * Adapts Volley's HttpStack to OkHttp. performRequest copies the Volley request's URL, headers,
 * method and body into an OkHttp request and runs it synchronously. It wraps the reply as an
 * Apache HttpResponse, the form Volley's network layer reads. setMethodAndBody maps each Volley
 * method code to an OkHttp call, and createBody supplies the body for POST, PUT and PATCH.
 */
package app.billing;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley's HTTP stack over OkHttp. Each request runs on a clone of the shared client that carries
 * the request's own timeout.
 */
public class OkHttpStack implements HttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // The timeouts below are set on the clone, so the shared client is untouched and
        // concurrent requests with different timeouts do not overwrite each other's.
        OkHttpClient callClient = client.clone();
        // The single Volley timeout serves the connect, read and write phases alike. For example,
        // 2500 ms allows up to 2500 ms for each phase.
        int timeoutMs = request.getTimeoutMs();
        callClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // These are applied after the request's own headers, and header() replaces an existing
        // value, so an additional header with the same name wins.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // execute blocks the calling thread until the response headers arrive.
        Response response = callClient.newCall(builder.build()).execute();

        // Only HTTP/1.0 maps to 1.0; every other protocol OkHttp reports, HTTP/2 included, is
        // presented to Volley as 1.1.
        BasicHttpResponse result = new BasicHttpResponse(new BasicStatusLine(
                response.protocol() == Protocol.HTTP_1_0 ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1,
                response.code(), response.message()));
        ResponseBody body = response.body();
        BasicHttpEntity entity = new BasicHttpEntity();
        // The body stream is handed over unread, so nothing is buffered here; reading it is left
        // to Volley.
        entity.setContent(body.byteStream());
        // OkHttp reports -1 when the length is unknown, and the entity passes that on as an
        // unknown length.
        entity.setContentLength(body.contentLength());
        entity.setContentType(response.header("Content-Type"));
        result.setEntity(entity);
        // Iterating by index keeps every header line, including repeated names such as several
        // Set-Cookie lines.
        for (int i = 0; i < response.headers().size(); i++) {
            result.addHeader(response.headers().name(i), response.headers().value(i));
        }
        return result;
    }

    private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        // An unrecognised method code reaches the default case and throws before any request is
        // sent.
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // The old form: a POST when the request has a body, otherwise a GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.POST:
                builder.post(createBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request));
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request));
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /** OkHttp needs a body for these methods, so a request without one sends an empty body. */
    private static RequestBody createBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]);
    }
}
