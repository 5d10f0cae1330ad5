/*
 * Subscribes an email address to the newsletter with a form-encoded POST to users/newsletter.json.
 * The response is read with org.json rather than Gson, because the "email" field is either the
 * accepted address or an array of error messages. An accepted address reaches the listener as an
 * EmailAddress. A rejection reaches the error listener as a NewsletterError carrying the first
 * message.
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.EmailAddress;

public class NewsletterRequest extends GsonRequest<EmailAddress> {

    private final String userId;
    private final String device;
    private final String email;
    private final String authToken;

    public NewsletterRequest(String userId, String device, String email, String authToken, Response.Listener<EmailAddress> listener, Response.ErrorListener errorListener) {
        super(Method.POST,
                ApiRequest.getBaseUri().buildUpon().appendEncodedPath("users/newsletter.json").toString(),
                EmailAddress.class, null, listener, errorListener);
        this.userId = userId;
        this.device = device;
        this.email = email;
        this.authToken = authToken;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map as the POST body; the bracketed keys nest the values under
        // "user" on the server side, with auth_token at the top level.
        Map<String,String> params = new HashMap<>();
        params.put("[user][id]", userId);
        params.put("[user][device]", device);
        params.put("[user][email]", email);
        params.put("auth_token", authToken);
        params.put("[user][platform]", "android");
        return params;
    }

    @Override
    protected Response<EmailAddress> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObj = new JSONObject(json);
            // org.json throws JSONException when the key is absent, so a response without "email"
            // ends as a ParseError.
            Object errorObj = jsonObj.get("email");
            if (errorObj instanceof String) {
                return Response.success(new EmailAddress((String) errorObj),
                        HttpHeaderParser.parseCacheHeaders(response));
            } else if (errorObj instanceof JSONArray) {
                // Only the first message is kept; an empty array makes get(0) throw JSONException,
                // which also ends as a ParseError.
                String error = (String) ((JSONArray) errorObj).get(0);
                return Response.error(new NewsletterError(error));
            } else {
                throw new JSONException("'email' key maps to neither a string nor an array.");
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    public class NewsletterError extends VolleyError {
        public NewsletterError(String error) { super(error); }
    }
}
