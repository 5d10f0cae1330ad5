package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.farfaria.R;

import analytics.AuthenticationManager;

/**
 * The sign-in form: e-mail, password, an error line and a submit button. A form with an empty
 * field is refused here and never reaches the listener.
 */
public class LoginContentView extends LinearLayout implements View.OnClickListener {

  private LoginListener listener;

  public LoginContentView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The status, when given, is shown as the error, e.g. after a refused sign-in.
   */
  public static LoginContentView create(final Activity activity,
                                        final AuthenticationManager.AuthStatus status) {
    LoginContentView view = (LoginContentView) activity.getLayoutInflater()
      .inflate(R.layout.modal_content_view_login, null);
    view.findViewById(R.id.button_login).setOnClickListener(view);
    if (status != null) {
      view.showError(status.getMessage(activity));
    }
    return view;
  }

  public void setListener(final LoginListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(final View v) {
    String email = ((TextView) findViewById(R.id.edittext_email)).getText().toString();
    String password = ((TextView) findViewById(R.id.edittext_password)).getText().toString();
    if (email.isEmpty() || password.isEmpty()) {
      showError(getContext().getText(R.string.login_invalid_email_or_passwords_entered));
    } else {
      listener.onLoginEntered(this, new AuthenticationManager.Credentials(email, password));
    }
  }

  private void showError(final CharSequence message) {
    TextView error = (TextView) findViewById(R.id.text_error);
    error.setText(message);
    error.setVisibility(VISIBLE);
  }
}
