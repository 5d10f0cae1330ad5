/*
 * Shows either the log-in form or the log-out form, depending on whether credentials are stored.
 * Its buttons start an e-mail log-in or clear the credentials. The form is rebuilt when the
 * authentication manager reports a result. The listener is registered only between onResume and
 * onPause, so results that arrive while paused are not shown; showForm also runs when the view is
 * created, to set the first state.
 */
package app.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.farfaria.R;

import analytics.AuthenticationManager;

/**
 * Log-in overlay. With stored credentials it shows the signed-in e-mail and a log-out button,
 * otherwise e-mail and password fields with a log-in button.
 */
public class LoginFragment extends MenuFragment {
    private AuthenticationManager authenticationManager;
    private ViewGroup view;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Every status but the in-progress one becomes a toast. Both onAuthenticated and onCleared
     * redraw the form so it flips between log-in and log-out.
     */
    private final AuthenticationManager.AuthListener authListener = new AuthenticationManager.AuthListener() {
        @Override
        public void onStatus(AuthenticationManager.AuthStatus status) {
            if (status != AuthenticationManager.AuthStatus.STILL_AUTHENTICATING) {
                Toast.makeText(getActivity(), status.getMessage(getActivity()), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAuthenticated() {
            showForm();
        }

        @Override
        public void onCleared() {
            showForm();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.fragment_more_login, container, false);
        // Must be fetched before showForm below, which reads stored credentials through it.
        authenticationManager = getAppComponent().getAuthenticationManager();
        emailField = (EditText) view.findViewById(R.id.edittext_email);
        passwordField = (EditText) view.findViewById(R.id.edittext_password);
        // Both buttons end up in onClick below, which tells them apart by id.
        setClickListenerById(view, R.id.button_login);
        setClickListenerById(view, R.id.button_logout);
        showForm();

        super.setupBackHandling(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        authenticationManager.addListener(authListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        authenticationManager.removeListener(authListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_login) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // Only emptiness is checked: any non-empty pair, such as "a" and "b", is sent on.
            if (email.length() == 0 || password.length() == 0) {
                Toast.makeText(getActivity(), R.string.login_invalid_email_or_passwords_entered, Toast.LENGTH_LONG).show();
                return;
            }
            hideKeyboard();
            // The outcome arrives through authListener.
            authenticationManager.startAuthentication(new AuthenticationManager.Credentials(email, password));
        } else if (v.getId() == R.id.button_logout) {
            // Without stored credentials the app signs in by device again.
            authenticationManager.clearStoredCredentials();
            // The credentials are cleared first, so the restarted authentication finds none
            // stored.
            getFarFariaActivity().restartAuthentication();
        }
    }

    /**
     * The stored access token of an e-mail log-in is the e-mail address.
     */
    private void showForm() {
        AuthenticationManager.Credentials stored = authenticationManager.loadStoredCredentials();
        // The two forms are exclusive: exactly one is VISIBLE and the other GONE.
        view.findViewById(R.id.form_login).setVisibility(stored == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.form_logout).setVisibility(stored == null ? View.GONE : View.VISIBLE);
        if (stored != null) {
            // The subscription counts as active only while the web expiry lies in the future; an
            // expiry already past picks the expired text.
            boolean subscribed = getAppComponent().getSubscriptionManager().getWebExpiry().isAfterNow();
            TextView message = (TextView) view.findViewById(R.id.text_message);
            // The stored access token fills the placeholder in whichever string is chosen.
            message.setText(getString(subscribed
                    ? R.string.login_text_logged_in_with_subscription
                    : R.string.login_text_logged_in_with_expired_subscription, stored.accessToken));
        }
    }
}
