/*
 * Tracks whether the app has a signed-in user and runs sign-in over Volley. authenticate clears
 * state, then either signs in with the access and refresh tokens kept in shared preferences
 * (startAuthentication) or sends a sign-up request built from the device id. Both paths pass the
 * returned User through checkSubscription, then on to onAuthSucceeded or handleFailure. The
 * started, authenticating, token and lastError fields are the shared state that
 * ensureAuthenticated, isReady and notifyListener read. Registered listeners get onCleared on each
 * reset and a status or onAuthenticated after each outcome; runWhenReady callbacks wait in a queue
 * until a success runs them.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.billing.FlavorConfig;
import app.core.AppContext;
import app.model.User;
import app.network.SignInRequest;
import app.network.SignUpRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AuthenticationManager {
    /**
     * Outcome reported to listeners; classifyFailure produces the failure values from an
     * AuthFailure.
     */
    public static enum AuthStatus {
        NOT_STARTED,
        STILL_AUTHENTICATING,
        SERVER_NOT_REACHABLE,
        SERVER_DECLINED,
        UNKNOWN_AUTHENTICATION_FAILURE,
        EMAIL_OR_PASSWORD_INCORRECT,
        USER_NOT_SUBSCRIBED_ON_SERVER
        ;


        /**
         * UNKNOWN_AUTHENTICATION_FAILURE is the one value reaching default. NOT_STARTED,
         * STILL_AUTHENTICATING and the subscription case return fixed English text instead of a
         * string resource.
         */
        public String getMessage(Context context) {
            switch (this) {
                case NOT_STARTED:
                    return "Authentication hasn't begun yet.";
                case STILL_AUTHENTICATING:
                    return "Authentication is not complete.";
                case SERVER_NOT_REACHABLE:
                    return context.getString(R.string.authentication_failure_message_server_unreachable);
                case EMAIL_OR_PASSWORD_INCORRECT:
                    return context.getString(R.string.authentication_failure_message_incorrect_email_or_password);
                case USER_NOT_SUBSCRIBED_ON_SERVER:
                    return "You need a subscription to log in. Please purchase a subscription at storybooks.example.";
                case SERVER_DECLINED:
                    return context.getString(R.string.authentication_failure_message_server_denied_access);
                default:
                    return context.getString(R.string.authentication_failure_message_unknown_error);
            }
        }
    }

    /**
     * notifyListener calls onStatus for any failure or unfinished state, and onAuthenticated only
     * once a token is held; onCleared comes from setStarted.
     */
    public interface AuthListener {
        public void onStatus(AuthStatus status);
        public void onAuthenticated();
        public void onCleared();
    }

    /**
     * Unchecked error thrown by ensureAuthenticated; its message is the status name or the
     * failure's toString.
     */
    public class AuthenticationException extends RuntimeException {
        public AuthenticationException(AuthStatus status) {
            super(status.toString());
        }

        public AuthenticationException(AuthFailure authFailure) {
            super(authFailure.toString());
        }
    }

    public static class Credentials {
        public final String accessToken;
        public final String refreshToken;

        public Credentials(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    /**
     * Base failure type; classifyFailure tells failures apart by subclass, and a plain instance
     * classifies as UNKNOWN_AUTHENTICATION_FAILURE.
     */
    public class AuthFailure {

    }

    /**
     * Wraps the Volley error so classifyFailure can inspect its subtype and cause.
     */
    public class NetworkFailure extends AuthFailure {
        private final VolleyError error;

        public NetworkFailure(VolleyError error) {
            this.error = error;
        }

        public VolleyError getError() {
            return error;
        }
    }

    /**
     * Returned by checkSubscription for an expired user; it classifies as
     * USER_NOT_SUBSCRIBED_ON_SERVER.
     */
    public class SubscriptionRequired extends AuthFailure {

        public SubscriptionRequired() {
        }
    }

    private final AppContext appContainer;
    /**
     * Null until a success in the current run; isReady, ensureAuthenticated and notifyListener
     * treat null as not signed in.
     */
    private String token;
    private String userId;
    private boolean started = false;
    /**
     * True from the start of an attempt until onAuthSucceeded or handleFailure ends it.
     */
    private boolean authenticating;
    /**
     * Only the sign-up error path sets this; success and setStarted clear it.
     */
    private AuthFailure lastError;
    private List<AuthListener> listeners;
    /**
     * Callbacks from runWhenReady waiting for the next success; failures and resets leave them
     * queued.
     */
    private List<Runnable> pendingActions;

    public AuthenticationManager(AppContext appContainer) {
        this.appContainer = appContainer;
        listeners = new ArrayList<AuthListener>();
        pendingActions = new ArrayList<Runnable>();
    }

    /**
     * authenticating is cleared and the token set before the queued actions run, so each action
     * sees a finished state. The null passed to notifyAllFailure makes notifyListener report the
     * current state, which is onAuthenticated when the user carried a non-null token.
     */
    public void onAuthSucceeded(User user) {
        userId = user.getId();
        token = user.getAuthenticationToken();
        lastError = null;

        authenticating = false;
        appContainer.getSessionManager().saveCreatedAt(user.getCreatedAt());
        appContainer.getSessionManager().setSessionStart(user.getSubscriptionExpiration());
        appContainer.getSessionManager().startSession();
        AnalyticsTracker.INSTANCE.trackUserLoaded(user);
        appContainer.getSubscriptionManager().refreshSubscription();

        for (Runnable pending : pendingActions) {
            pending.run();
        }
        // Cleared after the loop so that each queued action runs once.
        pendingActions.clear();
        notifyAllFailure(null);
    }

    public void removeListener(AuthListener authListener) {
        listeners.remove(authListener);
    }

    /**
     * Throws AuthenticationException instead of returning a value unless the last attempt finished
     * without an error.
     */
    public String getUserId() {
        ensureAuthenticated();
        return userId;
    }

    /**
     * True only after a success in the current run, because reset and failures leave the token
     * null.
     */
    public boolean isReady() {
        return started && token != null;
    }

    /**
     * True once a started attempt has ended, whether it succeeded or failed.
     */
    public boolean isSettled() {
        return started && !authenticating;
    }

    /**
     * True while the device has a connected network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContainer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isStarted() {
        return started;
    }

    public void reset() {
        setStarted(false);
    }

    /**
     * Removes the three keys that storeCredentials writes, so the next authenticate takes the
     * sign-up path.
     */
    public void clearStoredCredentials() {
        SharedPreferences.Editor editor = SessionManager.getPreferences(appContainer).edit();
        editor.remove("MM");
        editor.remove("rR");
        editor.remove("Sx");
        editor.apply();
    }

    public void authenticate() {
        // Resetting first drops any token or error from a previous run, and listeners get
        // onCleared before the new attempt starts.
        reset();
        started = true;
        authenticating = true;

        Credentials credentials = loadStoredCredentials();
        if (credentials != null) {
            startAuthentication(credentials);
        } else {
            // Sign-up sends the device id and the paid-subscription flag. On success only
            // onAuthSucceeded runs; nothing is written to the stored credentials.
            Request request = new SignUpRequest(appContainer.getDeviceIdentityManager().getDeviceId(),
                    appContainer.getSubscriptionManager().isPaidSubscription(),
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User user) {
                            AuthFailure authFailure = checkSubscription(user);
                            if (authFailure == null) {
                                onAuthSucceeded(user);
                            } else {
                                handleFailure(authFailure);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Because only this path records lastError, a sign-up network error
                            // makes ensureAuthenticated throw with that failure rather than with a
                            // generic status.
                            lastError = new NetworkFailure(error);
                            handleVolleyError(error);
                        }
                    }
            );
            Log.e("AuthenticationManager", "uri: " + request.getUrl());
            // getHeaders and getBody may throw AuthFailureError; it is caught here so that the
            // request is still queued.
            try {
                Log.e("AuthenticationManager", "headers: " + request.getHeaders());
                Log.e("AuthenticationManager", "body: " + new String(request.getBody()));
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            appContainer.getNetworkManager().getRequestQueue().add(request);
        }
    }

    public Credentials loadStoredCredentials() {
        SharedPreferences prefs = SessionManager.getPreferences(appContainer);
        // Missing keys read as empty strings, so an absent or blank value in either key gives
        // null.
        String accessToken = prefs.getString("MM", "");
        String refreshToken = prefs.getString("rR", "");

        if (accessToken.length() > 0 && refreshToken.length() > 0) {
            return new Credentials(accessToken, refreshToken);
        } else {
            return null;
        }
    }

    public void addListener(AuthListener authListener) {
        listeners.add(authListener);
    }

    /**
     * Runs the callback at once when ready, otherwise holds it until onAuthSucceeded.
     */
    public void runWhenReady(Runnable callback) {
        if (isReady()) {
            callback.run();
        } else {
            pendingActions.add(callback);
        }
    }

    /**
     * Also records the subscription end time as epoch milliseconds. The session is started once,
     * by onAuthSucceeded. This is reached only after checkSubscription passed.
     */
    private void storeCredentials(Credentials credentials, DateTime subscriptionEndTime) {
        SharedPreferences.Editor editor = SessionManager.getPreferences(appContainer).edit();
        editor.putString("MM", credentials.accessToken);
        editor.putString("rR", credentials.refreshToken);
        editor.putLong("Sx", subscriptionEndTime.getMillis());
        editor.apply();
    }

    /**
     * Ends the attempt and passes the failure to every listener. For subscription or credential
     * failures it also removes the stored subscription end time, leaving the tokens in place.
     */
    public void handleFailure(AuthFailure failure) {
        Log.e("AuthenticationManager", "Error while authenticating: " + failure);
        authenticating = false;

        AuthStatus status = classifyFailure(failure);
        if (status == AuthStatus.USER_NOT_SUBSCRIBED_ON_SERVER || status == AuthStatus.EMAIL_OR_PASSWORD_INCORRECT) {
            SharedPreferences.Editor editor = SessionManager.getPreferences(appContainer).edit();
            editor.remove("Sx");
            editor.apply();
        }

        notifyAllFailure(failure);
    }

    /**
     * Wipes the per-run fields whatever flag is passed; listeners and pendingActions survive.
     */
    public void setStarted(boolean started) {
        lastError = null;
        userId = null;
        token = null;
        this.started = started;

        for (AuthListener authListener : listeners) {
            authListener.onCleared();
        }
    }

    public void notifyAllFailure(AuthFailure failure) {
        for (AuthListener authListener : listeners) {
            notifyListener(authListener, failure);
        }
    }

    /**
     * Lets a listener added late learn the current outcome: the stored sign-up error if there is
     * one, otherwise the state fields.
     */
    public void notifyListenerOfState(AuthListener authListener) {
        notifyListener(authListener, lastError);
    }

    public String getToken() {
        ensureAuthenticated();
        return token;
    }

    /**
     * Unlike authenticate, this does not call reset, so fields from an earlier run stay until this
     * attempt ends.
     */
    public void startAuthentication(final Credentials credentials) {
        started = true;
        authenticating = true;

        Log.e("AuthenticationManager", "startauthenticationCredentials");
        SignInRequest request = new SignInRequest(credentials.accessToken, credentials.refreshToken,
                appContainer.getDeviceIdentityManager().getDeviceId(),
                appContainer.getSubscriptionManager().isPaidSubscription(),
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        AuthFailure authFailure = checkSubscription(user);
                        if (authFailure == null) {
                            // Saves the tokens that were sent, with the user's subscription
                            // expiry, only after the subscription check has passed.
                            storeCredentials(credentials, user.getSubscriptionExpiration());
                            onAuthSucceeded(user);
                        } else {
                            handleFailure(authFailure);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // lastError is not set here, so when this runs after authenticate,
                        // ensureAuthenticated reports UNKNOWN_AUTHENTICATION_FAILURE, because the
                        // token is null.
                        handleVolleyError(error);
                    }
                }
        );
        appContainer.getNetworkManager().getRequestQueue().add(request);
    }

    public void handleVolleyError(VolleyError error) {
        handleFailure(new NetworkFailure(error));
    }

    /**
     * The branches are tried in order: an explicit failure, then an attempt in progress, then a
     * missing token, then success. For example, after a sign-in NetworkError the listener gets
     * SERVER_NOT_REACHABLE, even though lastError stays null.
     */
    public void notifyListener(AuthListener authListener, AuthFailure failure) {
        if (failure != null) {
            authListener.onStatus(classifyFailure(failure));
        } else if (authenticating) {
            authListener.onStatus(AuthStatus.STILL_AUTHENTICATING);
        } else if (token == null) {
            authListener.onStatus(AuthStatus.UNKNOWN_AUTHENTICATION_FAILURE);
        } else {
            authListener.onAuthenticated();
        }
    }

    public AuthFailure checkSubscription(User user) {
        // Unpaywalled builds skip the check; otherwise an expiry already in the past gives
        // SubscriptionRequired.
        if (!FlavorConfig.isUnpaywalled() && user.getSubscriptionExpiration().isBeforeNow()) {
            return new SubscriptionRequired();
        } else {
            return null;
        }
    }

    /**
     * Same order of checks as notifyListener, except that the stored lastError stands in for an
     * explicit failure.
     */
    private void ensureAuthenticated() {
        if (!started) {
            throw new AuthenticationException(AuthStatus.NOT_STARTED);
        } else if (authenticating) {
            throw new AuthenticationException(AuthStatus.STILL_AUTHENTICATING);
        } else if (lastError != null) {
            throw new AuthenticationException(lastError);
        } else if (token == null) {
            throw new AuthenticationException(AuthStatus.UNKNOWN_AUTHENTICATION_FAILURE);
        }
    }

    public static AuthStatus classifyFailure(AuthFailure authFailure) {
        if (authFailure instanceof NetworkFailure) {
            VolleyError error = ((NetworkFailure) authFailure).getError();
            if (error instanceof NetworkError) {
                Throwable throwable = error.getCause();
                if (throwable != null) {
                    String message = throwable.getMessage();
                    // A NetworkError whose cause has exactly this message counts as bad
                    // credentials; any other NetworkError means the server is unreachable.
                    if (message != null && message.equals("No authentication challenges found")) {
                        return AuthStatus.EMAIL_OR_PASSWORD_INCORRECT;
                    }
                }
                return AuthStatus.SERVER_NOT_REACHABLE;
            } else if (error instanceof ServerError) {
                return AuthStatus.SERVER_DECLINED;
            } else if (error instanceof AuthFailureError) {
                return AuthStatus.EMAIL_OR_PASSWORD_INCORRECT;
            } else {
                // Volley errors of other subtypes have no specific status.
                return AuthStatus.UNKNOWN_AUTHENTICATION_FAILURE;
            }
        } else if (authFailure instanceof SubscriptionRequired) {
            return AuthStatus.USER_NOT_SUBSCRIBED_ON_SERVER;
        } else {
            return AuthStatus.UNKNOWN_AUTHENTICATION_FAILURE;
        }
    }
}
