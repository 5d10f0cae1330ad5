/*
 * Runs the sign-in screen: it drives the shared authentication manager and finishes with a result
 * code for the activity that launched it. onStart decides whether to retry stored credentials or
 * open the login dialog, and attemptLogin shows the progress bar and starts authentication. The
 * manager answers through onAuthenticated or onStatus, which choose between finishing, retrying
 * silently, or showing the login, error or thank-you dialog. The activity listens only between
 * onResume and onPause, and onResume replays a settled state so an answer that arrived while
 * paused still reaches it. Every result path shown ends in finishActivity, which releases the
 * catalog latch and may hold the screen open for the flavor's minimum duration.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlero.farfaria.views.modal.LoginContentView;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.LoginListener;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalPrompts;
import com.dorlero.farfaria.views.modal.ModalStyle;

import analytics.AuthenticationManager;
import analytics.AuthenticationManager.AuthStatus;
import analytics.AuthenticationManager.Credentials;

import app.library.ProductCatalog;

import app.billing.FlavorConfig;
import app.billing.SupportInfo;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AuthenticationActivity extends FarFariaActivity
{

	/**
	 * The one modal currently tracked; each show method dismisses it before replacing it, so at
	 * most one dialog is left open by this class.
	 */
	private Dialog dialog;
	private AuthenticationManager authSession;
	private ProgressBar progressBar;
	/**
	 * Set on each onResume; finishActivity measures elapsed seconds from it.
	 */
	private long startTimeNanos;


	/**
	 * Does nothing before the first dialog is built, as when onStart goes straight to
	 * attemptLogin.
	 */
	private void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}


	/**
	 * Reached only from onAuthenticated for an unlicensed demo build; the dialog cannot be
	 * cancelled, so the user leaves through Exit, which returns RESULT_CANCELED.
	 */
	private void showThankYouDialog()
	{
		// Show the end of year dialog
		dismissDialog();
		ModalDialog.Builder dialogBuilder =
				new ModalDialog.Builder(this).setCancelable(false);

		ModalContentView.Builder contentBuilder = new ModalContentView.Builder()
				.setImage(R.drawable.pop_up_image_parental_gate_thank_you)
				.setTitle("Thank You!")
				.setMessage("We hope you have enjoyed FarFaria EDU for the 2014/2015 school year and " +
						"that your school year wrapped-up nicely. This version of the " +
						"FarFaria EDU app has stopped providing access to FarFaria stories as of " +
						"June 30, 2015.\n\n" +
						"If you have any feedback on your experience with FarFaria or questions " +
						"about next school year, please email us at schoolfeedback@support.example.")
				.addButton("Email us", ModalStyle.ButtonStyle.NORMAL,
						ModalStyle.ButtonAction.NONE, new Runnable()
						{
							@Override
							public void run()
							{
								// Feedback is sent only from the parental gate's success runnable,
								// so the email screen sits behind the gate.
								ModalPrompts.showParentalGate(AuthenticationActivity.this,
										new Runnable()
										{
											@Override
											public void run()
											{
												SupportInfo supportInfo =
														getServiceContainer()
																.getSupportInfo();
												supportInfo.sendFeedback(AuthenticationActivity.this,
														getString(R.string.feedback_email_subject));
											}
										});
							}
						});

		contentBuilder = contentBuilder.addButton(getText(R.string.button_exit), ModalStyle.ButtonStyle.SUBSCRIBE,
				ModalStyle.ButtonAction.NONE, new Runnable()
				{
					@Override
					public void run()
					{
						dismissDialog();
						setResult(Activity.RESULT_CANCELED);
						finishActivity();
					}
				});

		dialog = dialogBuilder.setContent(contentBuilder).build();
	}


	/**
	 * Chosen by the offline button of the error dialog and by any status in a free-trial flavor.
	 */
	private void finishWithCancelCode()
	{
		// Result code for continuing in offline mode
		setResult(5599619);
		finishActivity();
	}


	private void showLoginForm()
	{
		// Null makes attemptLogin fall back to the stored credentials instead of new ones.
		attemptLogin((Credentials) null);
	}


	@Override
	public void onAuthenticated()
	{
		// An unlicensed demo build drops the stored credentials and marks the session restricted,
		// which also hides the offline button in showErrorDialog; otherwise the restriction is
		// lifted and the caller gets RESULT_OK.
		if (FlavorConfig.isDemoBuild && !getServiceContainer().getLicenseManager().hasLicense())
		{
			authSession.clearStoredCredentials();
			getServiceContainer().getSessionManager().setRestricted(true);
			showThankYouDialog();
		}
		else
		{
			getServiceContainer().getSessionManager().setRestricted(false);
			setResult(RESULT_OK);
			finishActivity();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authentication);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		authSession = getServiceContainer().getAuthenticationManager();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops status callbacks while paused; onResume registers again and replays any settled
		// state.
		authSession.removeListener(this);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		authSession.addListener(this);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat((ViewGroup) findViewById(R.id.layout), "alpha", 0f, 1f);
		fadeIn.setDuration(1000);
		fadeIn.start();
		// The minimum-duration timer restarts on every resume, so it counts from the latest one.
		startTimeNanos = System.nanoTime();

		if (authSession.isSettled())
		{
			authSession.notifyListenerOfState(this);
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// The start_new extra forces a fresh login: it wipes stored credentials, resets the
		// manager, and also forces the branch below even when the manager had already started.
		if (getIntent().getBooleanExtra("start_new", false))
		{
			authSession.clearStoredCredentials();
			authSession.reset();
		}

		if (!authSession.isStarted() || getIntent().getBooleanExtra(
				"start_new", false))
		{
			// An unlocked flavor always retries through the manager; a locked one does so only
			// when stored credentials exist, and otherwise opens an empty login dialog.
			if (FlavorConfig.isNotLocked())
			{
				showLoginForm();
			}
			else if (authSession.loadStoredCredentials() != null)
			{
				showLoginForm();
			}
			else
			{
				showLoginDialog(null);
			}
		}
	}


	public void finishActivity()
	{
		DateTimeFormatter printTimeFormat = DateTimeFormat.forPattern("yyyyMMdd");
		String date = printTimeFormat.print(getServiceContainer().getCurrentDate());
		// The latch is released before any delay, so waiters on the catalog continue even while
		// the screen is held open.
		ProductCatalog.loadLatch.countDown();


		float dur = (System.nanoTime() - startTimeNanos) / 1000000000f;
		float minDur = FlavorConfig.getMinimumAuthDuration();
		// Example: a minimum of 3 s and 1.2 s elapsed gives a delay of 1.8 s, posted as 1800 ms; a
		// minimum of 0 always finishes at once.
		boolean runImmediately = minDur == 0 || dur > minDur;

		if (runImmediately)
		{
			finish();
		}
		else
		{
			float delay = minDur - dur;
			View layout = findViewById(R.id.layout);

			if (layout != null)
			{
				layout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				}, (long) (1000 * delay));
			}
			else
			{
				finish();
			}
		}
	}


	/**
	 * Try again retries stored credentials, the optional offline button finishes with the offline
	 * code, and Exit returns RESULT_CANCELED.
	 */
	private void showErrorDialog(AuthStatus status)
	{
		// Show the alert dialog
		dismissDialog();

		ModalContentView.Builder contentBuilder = new ModalContentView.Builder()
				.setImage(R.drawable.pop_up_image_error)
				.setTitle(getText(R.string.authentication_failure_title))
				.setMessage(status.getMessage(this));

		ModalContentView.Builder dialogContent = contentBuilder
				.addButton(getText(R.string.button_try_again),
						ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.NONE,
						new Runnable()
						{
							@Override
							public void run()
							{
								showLoginForm();
							}
						});

		if (!getServiceContainer().getSessionManager().isRestricted())
		{
			dialogContent.addButton(getText(R.string.button_offline_mode),
					ModalStyle.ButtonStyle.EXPLORE, ModalStyle.ButtonAction.NONE,
					new Runnable()
					{
						@Override
						public void run()
						{
							dismissDialog();
							finishWithCancelCode();
						}
					});
		}
		dialogContent.addButton(getText(R.string.button_exit), ModalStyle.ButtonStyle.SUBSCRIBE,
				ModalStyle.ButtonAction.NONE, new Runnable()
				{
					@Override
					public void run()
					{
						dismissDialog();
						setResult(Activity.RESULT_CANCELED);
						finishActivity();
					}
				});

		ModalDialog.Builder dialogBuilder = new ModalDialog.Builder(this).setCancelable(false)
				.setContent(dialogContent);

		dialog = dialogBuilder.build();
	}


	/**
	 * The status is null on the first show and carries the failure on later ones; entered
	 * credentials go to attemptLogin, which dismisses this dialog.
	 */
	private void showLoginDialog(AuthStatus status)
	{
		dismissDialog();
		LoginContentView loginContent = LoginContentView.create(this, status);
		dialog = new ModalDialog.Builder(this).setCancelable(false)
				.setContentView(loginContent).build();

		loginContent.setListener(new LoginListener()
		{
			@Override
			public void onLoginEntered(LoginContentView dialog,
						  Credentials credentials)
			{
				Log.d("TAG", "Login entered");

				attemptLogin(credentials);
			}
		});
	}


	@Override
	public void onStatus(AuthStatus status)
	{
		// This path leaves the progress bar visible because authentication restarts at once with
		// no dialog.
		if (status == AuthStatus.EMAIL_OR_PASSWORD_INCORRECT && FlavorConfig.isNotLocked())
		{
			// Drop the stored credentials and authenticate again
			authSession.clearStoredCredentials();
			showLoginForm();
			return;
		}

		progressBar.setVisibility(View.GONE);

		// In a free-trial flavor every status other than the silent retry above ends in offline
		// mode.
		if (FlavorConfig.isFreeTrial)
		{
			finishWithCancelCode();
			return;
		}

		// A locked flavor reopens the login form with the status for credential problems;
		// unreachable or declining servers, and any status in an unlocked flavor, get the error
		// dialog.
		if (!FlavorConfig.isNotLocked() && status != AuthStatus.SERVER_NOT_REACHABLE && status !=
				AuthStatus.SERVER_DECLINED)
		{
			showLoginDialog(status);
		}
		else
		{
			showErrorDialog(status);
		}
	}


	private void attemptLogin(Credentials credentials)
	{
		dismissDialog();
		// The bar stays visible until onStatus hides it or the activity finishes.
		progressBar.setVisibility(View.VISIBLE);

		if (credentials != null)
		{
			authSession.startAuthentication(credentials);
		}
		else
		{
			// No credentials were provided, use the stored ones
			authSession.authenticate();
		}
	}
}
