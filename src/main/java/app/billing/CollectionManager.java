/*
 * Decides whether to offer the e-mail dialog and shows it. shouldCollect reads a preference flag
 * and the reading history. promptCollection sets that flag before the dialog appears. The collect
 * button passes the typed text to sendAddress, which waits for authentication and then queues a
 * NewsletterRequest on the shared Volley queue.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.modal.ModalDialog;

import analytics.AnalyticsTracker;
import analytics.ReadingHistoryStore;
import analytics.SessionManager;
import app.core.AppContext;
import app.model.EmailAddress;
import app.network.NewsletterRequest;

/**
 * The parent e-mail capture before a story opens. It is offered once, from the second story on
 * (when the reading history already holds a story), and the story opens whatever the answer.
 */
public class CollectionManager {

	/**
	 * Preference key of the flag that marks the dialog as offered; nothing in this class clears
	 * it.
	 */
	private static final String ASKED = "email_capture_asked";

	private final AppContext app;

	public CollectionManager(AppContext app) {
		this.app = app;
	}

	/**
	 * Both conditions must hold: never asked, and history not empty. For the very first story the
	 * history is empty, so this returns false.
	 */
	public boolean shouldCollect() {
		return !SessionManager.getPreferences(app).getBoolean(ASKED, false)
				&& !new ReadingHistoryStore(app).getHistory().isEmpty();
	}

	/** Asks for the address; onDone runs when the dialog closes, sent or skipped. */
	public void promptCollection(Activity activity, Runnable onDone) {
		// The flag is written before the dialog shows, so a later shouldCollect returns false
		// however this dialog ends.
		SessionManager.getPreferences(app).edit().putBoolean(ASKED, true).apply();
		AnalyticsTracker.INSTANCE.trackEmailCaptureViewed();

		final View form = activity.getLayoutInflater().inflate(R.layout.modal_content_view_email_address, null);
		// The dialog is not cancelable, so only the two buttons below can close it. onDone runs
		// from the dismiss listener on both paths.
		final ModalDialog dialog = new ModalDialog.Builder(activity).setCancelable(false).setContentView(form)
				.setOnDismiss(onDone).build();

		form.findViewById(R.id.button_email_collection_collect_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.INSTANCE.trackEmailCaptured();
				sendAddress(((TextView) form.findViewById(R.id.edittext_email)).getText().toString());
				// Dismissing right after queuing the send lets the story open without waiting for
				// the network reply.
				dialog.dismiss();
			}
		});
		form.findViewById(R.id.button_email_collection_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.INSTANCE.trackEmailCaptureCanceled();
				dialog.dismiss();
			}
		});
	}

	/** Waits until authentication is ready. The outcome is only logged. */
	private void sendAddress(final String email) {
		// The user id, device id and token are read inside the runnable, so they are the values
		// current once authentication is ready, not those at tap time.
		app.getAuthenticationManager().runWhenReady(new Runnable() {
			@Override
			public void run() {
				NewsletterRequest request = new NewsletterRequest(
						app.getAuthenticationManager().getUserId(),
						app.getDeviceIdentityManager().getDeviceId(),
						email,
						app.getAuthenticationManager().getToken(),
						new Response.Listener<EmailAddress>() {
							@Override
							public void onResponse(EmailAddress address) {
								Log.d("CollectionManager", "E-mail address sent.");
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.w("CollectionManager", "Failed to send the e-mail address: " + error);
							}
						});
				// Volley runs the request off the main thread and calls one of the two listeners
				// above with the outcome.
				app.getNetworkManager().getRequestQueue().add(request);
			}
		});
	}
}
