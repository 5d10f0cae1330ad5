package com.dorlero.farfaria.views.modal;

import analytics.AuthenticationManager;

/**
 * Receives the e-mail and password a LoginContentView's form submits.
 */
public interface LoginListener {
  void onLoginEntered(LoginContentView view, AuthenticationManager.Credentials credentials);
}
