/*
 * Lets the user type a promotional code, sends it to the server with PromoCodeRedeemRequest and
 * shows the outcome. showPromoCodeDialog collects the text, submitPromoCode normalizes it and
 * rejects empty input, and validateCode shows a blocking progress dialog while the request is
 * queued. On success, the expiry of the first redemption goes to the subscription manager, and the
 * user is told whether it is still in the future. On error, the message is chosen by the Volley
 * error type.
 */
package analytics;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.model.PromoCodeList;
import app.network.PromoCodeRedeemRequest;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Redemption;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PromoCodeManager {
    private RequestQueue requestQueue;
    private FarFariaActivity activity;
    /**
     * Replaced on each validateCode call; the callbacks dismiss whichever dialog this field holds
     * when they run.
     */
    private ProgressDialog progressDialog;

    public PromoCodeManager(FarFariaActivity activity) {
        this.activity = activity;
        this.requestQueue = activity.getServiceContainer().getNetworkManager().getRequestQueue();
    }

    public void showPromoCodeDialog() {
        final EditText input = new EditText(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.promo_code_enter_code_title))
                .setPositiveButton(activity.getString(R.string.button_submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPromoCode(input);
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_cancel), null)
                .setView(input)
                .setCancelable(true)
                .create();
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so a hardware Enter counts only on key-down; for
                // SEARCH or DONE the event is never read.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Dismissed by hand because, unlike a dialog button, the keyboard action does
                    // not close the dialog.
                    dialog.dismiss();
                    submitPromoCode(input);
                    return true;
                }
                return false;
            }
        });
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void submitPromoCode(EditText input) {
        String code = "";
        if (input.getText() != null) {
            // Inner spaces are removed as well as outer whitespace, e.g. " AB 12 " becomes "AB12".
            code = input.getText().toString().trim().replace(" ", "");
        }

        if (code.length() == 0) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.promo_code_no_code_entered_title))
                    .setMessage(activity.getString(R.string.promo_code_no_code_entered_message))
                    .setPositiveButton(activity.getString(R.string.button_okay), null)
                    .show();
        } else {
            validateCode(code);
        }
    }

    public void validateCode(final String code) {
        Log.i("PromoCodeManager", "Validating code: " + code);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.promo_code_validating_message));
        // Not cancelable, so the user waits until one of the callbacks dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        requestQueue.add(new PromoCodeRedeemRequest(code, new Response.Listener<PromoCodeList>() {
            @Override
            public void onResponse(PromoCodeList response) {
                Log.i("PromoCodeManager", "Response: " + response);
                progressDialog.dismiss();
                // Only the first promo code in the response is used; an empty list redeems nothing.
                Redemption redemption = response.getFirstPromoCode();
                if (redemption == null) {
                    showRedemptionFailed(activity.getString(R.string.promo_code_redeem_failed_message_invalid_code));
                    return;
                }
                DateTime subscription = redemption.getExpiry();
                showRedemptionResult(code, subscription);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("PromoCodeManager", "Error: " + error);
                progressDialog.dismiss();
                String message = activity.getString(R.string.promo_code_redeem_failed_message_other_error);
                if (error instanceof ServerError) {
                    // A 404 means the code is unknown; other server statuses keep the generic
                    // message, as do error types not tested here.
                    int statusCode = ((ServerError) error).networkResponse.statusCode;
                    if (statusCode == 404) {
                        message = activity.getString(R.string.promo_code_redeem_failed_message_invalid_code);
                    }
                } else if (error instanceof NetworkError) {
                    // A NetworkError means no usable reply reached the app.
                    message = activity.getString(R.string.promo_code_redeem_failed_message_server_unreachable);
                }
                showRedemptionFailed(message);
            }
        }));
    }

    private void showRedemptionFailed(String message) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.promo_code_redeem_failed_title))
                .setMessage(message)
                .setNegativeButton(activity.getString(R.string.button_okay), null)
                .show();
    }

    private void showRedemptionResult(String code, DateTime subscription) {
        // The purchase is recorded before the expiry is checked, so an expired code is still
        // passed to setPurchase.
        activity.getServiceContainer().getSubscriptionManager().setPurchase(code, subscription);
        if (subscription.isAfterNow()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.promo_code_redeemed_title))
                    .setMessage(String.format(activity.getString(R.string.promo_code_redeemed_message), DateTimeFormat.forPattern("MMMM d, yyyy").print(subscription)))
                    .setPositiveButton(activity.getString(R.string.button_lets_go), null)
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("Expired")
                    .setMessage("Your promotional subscription has expired.")
                    .setPositiveButton(activity.getString(R.string.button_okay), null)
                    .show();
        }
    }
}
