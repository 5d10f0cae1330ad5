/*
 * Runs a chain of up to two modal dialogs around two preference flags. DUE marks the prompt as
 * waiting to be shown; ANSWERED marks that the user rated or said no. showRatingPrompt opens the
 * first dialog, and its buttons lead on to askToRate or askForFeedback. scheduleRatingPrompt sets
 * DUE only while ANSWERED is unset, and callers read and clear DUE with isRemindLaterDue and
 * clearRemindLater.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalStyle;

import analytics.AnalyticsTracker;
import analytics.SessionManager;

/**
 * The "Enjoying the app?" prompt. Yes asks for a store rating (or a reminder later); no offers to
 * contact us. A due prompt is shown by the welcome screen; once the user has rated or said no,
 * scheduling it does nothing.
 */
public final class RatingPrompt {

	/**
	 * Set by scheduleRatingPrompt and by "Remind me later"; removed only through clearRemindLater.
	 */
	private static final String DUE = "rating_prompt_due";
	/**
	 * Set by the Rate and "Not really" buttons and never cleared here, so once it is set,
	 * scheduleRatingPrompt has no effect.
	 */
	private static final String ANSWERED = "rating_prompt_answered";

	private RatingPrompt() {
	}

	public static void showRatingPrompt(final FarFariaActivity activity) {
		new ModalDialog.Builder(activity).setContent(new ModalContentView.Builder()
				.setImage(R.drawable.pop_up_image_ratings_intro)
				.setTitle("Enjoying the app?")
				.addButton("Yes!", ModalStyle.ButtonStyle.EXPLORE, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfLoveItTapped();
						// "Yes!" alone does not set ANSWERED; only Rate does. Choosing "Remind me
						// later" after it therefore leaves the prompt schedulable.
						askToRate(activity);
					}
				})
				.addButton("Not really", ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfNoTapped();
						// Saying no counts as an answer before the feedback dialog opens, so
						// closing that dialog with Okay still stops future prompts.
						setAnswered(activity);
						askForFeedback(activity);
					}
				})).show();
	}

	private static void askToRate(final FarFariaActivity activity) {
		new ModalDialog.Builder(activity).setContent(new ModalContentView.Builder()
				.setImage(R.drawable.pop_up_image_ratings_happy)
				.setTitle("Great!")
				.setMessage("Would you rate us in the store?")
				.addButton("Rate", ModalStyle.ButtonStyle.EXPLORE, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfRateTapped();
						setAnswered(activity);
						// The store link is built from the running package name, so it points at
						// whichever package is installed.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.addButton("Remind me later", ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfClosed();
						// Puts DUE straight back, without scheduleRatingPrompt's ANSWERED check,
						// so the prompt is due again.
						SessionManager.getPreferences(activity).edit().putBoolean(DUE, true).apply();
					}
				})).show();
	}

	private static void askForFeedback(final FarFariaActivity activity) {
		new ModalDialog.Builder(activity).setContent(new ModalContentView.Builder()
				.setImage(R.drawable.pop_up_image_ratings_unhappy)
				.setTitle("Sorry to hear that")
				.setMessage("Tell us how we can do better.")
				.addButton("Contact us", ModalStyle.ButtonStyle.EXPLORE, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfContactUsTapped();
						// The feedback subject comes from a string resource; sending is left to
						// the support-info service.
						activity.getServiceContainer().getSupportInfo()
								.sendFeedback(activity, activity.getString(R.string.feedback_email_subject));
					}
				})
				.addButton("Okay", ModalStyle.ButtonStyle.NORMAL, ModalStyle.ButtonAction.DISMISS, new Runnable() {
					@Override
					public void run() {
						AnalyticsTracker.INSTANCE.trackEfOkayTapped();
					}
				})).show();
	}

	private static void setAnswered(Context context) {
		SessionManager.getPreferences(context).edit().putBoolean(ANSWERED, true).apply();
	}

	public static boolean isRemindLaterDue(Context context) {
		return SessionManager.getPreferences(context).getBoolean(DUE, false);
	}

	public static void clearRemindLater(Context context) {
		SessionManager.getPreferences(context).edit().remove(DUE).apply();
	}

	/** Makes the prompt due, unless the user has already rated or said no. */
	public static void scheduleRatingPrompt(FarFariaActivity activity) {
		// The ANSWERED check comes first, so a user who rated or said no is never made due again
		// through this method.
		if (!SessionManager.getPreferences(activity).getBoolean(ANSWERED, false)) {
			SessionManager.getPreferences(activity).edit().putBoolean(DUE, true).apply();
		}
	}
}
