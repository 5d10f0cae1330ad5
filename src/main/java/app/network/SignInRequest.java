/*
 * Signs in an existing user by posting the email, password and device through UserAuthRequest to
 * users/sign_in.json.
 */
package app.network;

import com.android.volley.Response;

import app.model.User;

public class SignInRequest extends UserAuthRequest {
    public SignInRequest(String email, String password, String device, boolean subscribed, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(email, password, device, subscribed, listener, errorListener, "users/sign_in.json");
    }
}
