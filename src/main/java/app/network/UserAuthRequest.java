/*
 * Shared form-encoded POST for sign-in and sign-up. Each subclass passes its endpoint, and this
 * class builds the user fields Volley sends as the body, then decodes the reply as a User. Besides
 * the credentials, the body carries the time zone offset, platform, flavor, device maker and
 * model, and subscription state.
 */
package app.network;

import android.os.Build;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import app.billing.DateUtils;
import app.core.AppStrings;
import app.model.User;

public abstract class UserAuthRequest extends GsonRequest<User> {

    protected String device;
    protected String email;
    protected String password;
    protected boolean subscribed;

    public UserAuthRequest(String email, String password, String device, boolean subscribed, Response.Listener<User> listener, Response.ErrorListener errorListener, String endpoint) {
        super(Method.POST,
                ApiRequest.getBaseUri().buildUpon().appendEncodedPath(endpoint).toString(),
                User.class, null, listener, errorListener);
        this.device = device;
        this.password = password;
        this.email = email;
        this.subscribed = subscribed;
    }

    private String getTimeZoneOffset() {
        // Sent as a plain decimal string of seconds; an offset of 3600 seconds is sent as "3600".
        return Integer.toString(DateUtils.getTimezoneOffsetSeconds());
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String,String> params = new HashMap<String,String>();
        params.put("[user][device]", device);
        params.put("[user][email]", email);
        params.put("[user][password]", password);
        params.put("[user][tz]", getTimeZoneOffset());
        params.put("[user][platform]", "android");
        String flavor = AppStrings.EMPTY_VALUE;
        // When AppStrings.EMPTY_VALUE is null, "onebook" is sent in its place.
        params.put("[user][flavor]", flavor != null ? flavor : "onebook");
        params.put("[user][manufacturer]", Build.MANUFACTURER);
        params.put("[user][model]", Build.MODEL);
        // The server receives "1" or "0" in place of true or false.
        params.put("[subscription_is_active]", subscribed ? "1" : "0");
        return params;
    }

}
