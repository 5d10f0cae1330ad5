/*
 * Builds a sign-up request by handing UserAuthRequest values derived from one email string.
 */
package app.network;

import com.android.volley.Response;

import app.model.User;

public class SignUpRequest extends UserAuthRequest {
    public SignUpRequest(String email, boolean subscribed, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        // Email fills three arguments, the first with "@users.example" appended, and "users.json"
        // is passed last.
        super(email + "@users.example", email, email, subscribed, listener, errorListener, "users.json");
    }
}
