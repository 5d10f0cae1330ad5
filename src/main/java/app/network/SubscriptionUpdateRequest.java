/*
 * Posts a subscription event to the path named by the event's label. getBody builds the form body
 * by hand, so getParams is not used.
 */
package app.network;

import com.android.volley.Response;

import analytics.SubscriptionManager;

import app.billing.FlavorConfig;
import app.event.Event;
import app.model.SubscriptionUpdateResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SubscriptionUpdateRequest extends GsonRequest<SubscriptionUpdateResponse> {
    private final SubscriptionManager.SubscriptionType subscription;
    private final String authToken;
    private final Event payload;

    public SubscriptionUpdateRequest(Event payload, String authToken, SubscriptionManager.SubscriptionType subscription, Response.Listener<SubscriptionUpdateResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, ApiRequest.getBaseUri().buildUpon()
                        .appendPath(payload.getLabel())
                        .toString(),
                SubscriptionUpdateResponse.class, null, listener, errorListener);
        this.subscription = subscription;
        this.authToken = authToken;
        this.payload = payload;
    }

    @Override
    public byte[] getBody() {
        try {
            // Only the token is URL-encoded. For example, on the Google build a paid subscription
            // gives "auth_token=abc&is_subscribed_user=true&" followed by the payload.
            String body = "auth_token="+URLEncoder.encode(authToken, "UTF-8");
            if (FlavorConfig.isGoogleBuild) {
                body += "&is_subscribed_user=";
                body += subscription.isPaid() ? "true" : "false";
            }
            // The event's payload is appended as it is, with no encoding here.
            body += "&"+payload.getPayload();
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this wrapper only satisfies the checked exception.
            throw new RuntimeException(e);
        }
    }
}
