/*
 * Derives the user's subscription type from dates and purchase data in the session preferences and
 * stores it by ordinal. refreshSubscription picks a type from the promo, web and temporary dates,
 * falling back to a free trial or the flavor's type. setTemporaryExpiry and setPurchase call it,
 * and setSubscriptionType notifies listeners on each real change. applyPurchase sets the type from
 * a purchased product and sends its receipt to the server once authentication is ready.
 */
package analytics;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import app.billing.DateUtils;
import app.billing.FlavorConfig;
import app.core.AppContext;
import app.library.SkuProduct;
import app.model.ReceiptVerifyResponse;
import app.network.ReceiptVerifyRequest;

public class SubscriptionManager {
    private final SharedPreferences prefs;
    private final AppContext app;
    /**
     * A plain list: a listener added twice is notified twice, and calls run synchronously inside
     * setSubscriptionType.
     */
    private final ArrayList<SubscriptionListener> listeners = new ArrayList<>();

    /**
     * Stored by ordinal, so the order of the values matters.
     */
    public enum SubscriptionType implements AnalyticsTracker.Labeled {
        NO_SUBSCRIPTION, // must remain at 0
        GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, // 1
        GOOGLE_PLAY_YEARLY_SUBSCRIPTION, // 2
        PROMO_SUBSCRIPTION, // 3
        WEB_SUBSCRIPTION, // 4
        FREE_TRIAL, // 5
        GOOGLE_PLAY_LIFETIME_SUBSCRIPTION, // 6
        TEMPORARY_SUBSCRIPTION, // 7
        FLAVOR_SUBSCRIPTION; // 8

        /** The label for this enum value. */
        @Override
        public String label() {
            // FLAVOR_SUBSCRIPTION has no case here and falls through to "error".
            switch (this) {
                case NO_SUBSCRIPTION:
                    return "none";
                case FREE_TRIAL:
                    return "trial";
                case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
                    return "monthly";
                case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
                    return "yearly";
                case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
                    return "lifetime";
                case TEMPORARY_SUBSCRIPTION:
                    return "pass";
                case PROMO_SUBSCRIPTION:
                    return "promo";
                case WEB_SUBSCRIPTION:
                    return "web";
            }
            return "error";
        }

        /** If true, then this user will be allowed access to the app. */
        public boolean hasAccess() {
            // Every paid type, the flavor type included, plus the free trial.
            return isPaid() || this == FREE_TRIAL;
        }

        /** If true, then this is a recurring Google Play subscription. */
        public boolean isGooglePlay() {
            // Only the recurring plans; lifetime is excluded.
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION;
        }

        /** If true, then this is a paid subscription. */
        public boolean isPaid() {
            return this == GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                    || this == GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                    || this == GOOGLE_PLAY_LIFETIME_SUBSCRIPTION
                    || this == TEMPORARY_SUBSCRIPTION
                    || this == PROMO_SUBSCRIPTION
                    || this == WEB_SUBSCRIPTION
                    || this == FLAVOR_SUBSCRIPTION;
        }
    }

    /**
     * Set after the first receipt send in applyPurchase, so later calls not started by the user do
     * not send again.
     */
    private boolean upgradePending = false;

    private boolean purchaseRestored = false;

    private SubscriptionType computeDefaultType() {
        if (getTrialEnd().isAfterNow()) {
            return SubscriptionType.FREE_TRIAL;
        }
        return FlavorConfig.getSubscriptionType();
    }

    /**
     * With zero days, the trial ends exactly at the stored session start.
     */
    private Duration trialLength = Duration.standardDays(0);

    private int allowedDevices = 1;

    public int getAllowedDevices() {
        return allowedDevices;
    }

    public String getSubscriptionId() {
        return prefs.getString("mI", "?");
    }

    public DateTime getSubscriptionStart() {
        // An unset date reads as 0, the epoch, which is never after now, so missing dates select
        // nothing in refreshSubscription.
        return new DateTime(prefs.getLong("Cg", 0));
    }

    public SubscriptionType getSubscriptionType() {
        // A missing value reads as 0, NO_SUBSCRIPTION; the index depends on the enum order.
        return SubscriptionType.values()[prefs.getInt("Tc", 0)];
    }

    public DateTime getTemporaryExpiry() {
        return new DateTime(prefs.getLong("bt", 0));
    }

    public DateTime getTrialEnd() {
        return app.getSessionManager().getSessionStart().plus(trialLength);
    }

    public long getTrialDaysRemaining() {
        // For example, a trial end 5 hours away gives 6, and an end already passed gives the floor
        // of 1.
        return Math.max(DateUtils.hoursBetween(DateTime.now(), getTrialEnd()) + 1, 1);
    }

    public DateTime getWebExpiry() {
        return new DateTime(prefs.getLong("Sx", 0));
    }

    public boolean isPaidSubscription() {
        return getSubscriptionType().isPaid();
    }

    /**
     * The branch order sets priority: a subscription start in the future selects promo, then an
     * unexpired web date, then an unexpired temporary date. Without any of these, promo,
     * temporary, web and unpaid types revert to the default, while Google Play and flavor types
     * are kept.
     */
    public void refreshSubscription() {
        DateTime subStart = getSubscriptionStart();
        DateTime tempEnd = getTemporaryExpiry();
        DateTime webEnd = getWebExpiry();
        if (subStart.isAfterNow()) {
            setSubscriptionType(SubscriptionType.PROMO_SUBSCRIPTION);
        } else if (webEnd.isAfterNow()) {
            setSubscriptionType(SubscriptionType.WEB_SUBSCRIPTION);
        } else if (tempEnd.isAfterNow()) {
            setSubscriptionType(SubscriptionType.TEMPORARY_SUBSCRIPTION);
        } else {
            SubscriptionType type = getSubscriptionType();
            if (type == SubscriptionType.PROMO_SUBSCRIPTION
                    || type == SubscriptionType.TEMPORARY_SUBSCRIPTION
                    || type == SubscriptionType.WEB_SUBSCRIPTION
                    || !type.isPaid()) {
                setSubscriptionType(computeDefaultType());
            }
        }
    }

    public void setWebExpiry(DateTime end) {
        // A null end clears the web expiry; this does not refresh, so the type changes on the next
        // refreshSubscription.
        long timestamp = end != null ? end.getMillis() : 0;
        prefs.edit().putLong("Sx", timestamp).apply();
    }

    public void setTemporaryExpiry(DateTime end) {
        SharedPreferences.Editor editor = prefs.edit();
        // end must not be null here.
        editor.putLong("bt", end.getMillis());
        editor.apply();
        refreshSubscription();
    }

    public boolean canUseApp() {
        // For example, with allowedDevices at 1, a user without access may use the app only while
        // SessionManager's weekly count is 0.
        return getSubscriptionType().hasAccess()
                || app.getSessionManager().getSessionsThisWeek() < allowedDevices;
    }

    private void setSubscriptionType(SubscriptionType subscriptionType) {
        // Skipping an unchanged type keeps listeners from hearing repeats.
        if (subscriptionType == getSubscriptionType()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Tc", subscriptionType.ordinal());
        editor.apply();
        for (SubscriptionListener listener : listeners) {
            listener.onSubscriptionChanged(subscriptionType);
        }
    }

    public void removeListener(SubscriptionListener subscriptionListener) {
        listeners.remove(subscriptionListener);
    }

    public void setPurchase(String orderId, DateTime start) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("Cg", start.getMillis());
        editor.putString("mI", orderId);
        editor.apply();
        refreshSubscription();
    }

    public void applyPurchase(SkuProduct skuProduct, boolean userPressedBuy) {
        refreshSubscription();
        // A restored, missing or no-subscription product leaves no Google Play type in place:
        // monthly, yearly and lifetime revert to the default, while promo, web and temporary stay
        // as the refresh set them.
        if (purchaseRestored || skuProduct == null || skuProduct.getProduct().getKind() == SubscriptionType.NO_SUBSCRIPTION) {
            SubscriptionType type = getSubscriptionType();
            if (type == SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION
                    || type == SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION
                    || type == SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {
                setSubscriptionType(computeDefaultType());
            }
            return;
        }
        setSubscriptionType(skuProduct.getProduct().getKind());
        // A user's tap always sends the receipt; other calls send it only when none has been sent
        // yet.
        if (userPressedBuy || !upgradePending) {
            sendReceipt(skuProduct);
            upgradePending = true;
        }
    }

    public SubscriptionManager(AppContext app) {
        this.app = app;
        this.prefs = SessionManager.getPreferences(app);
        // The refresh may read the trial end through app.getSessionManager(), so that manager must
        // already be usable here.
        refreshSubscription();
    }

    private void sendReceipt(final SkuProduct skuProduct) {
        // The request waits until authentication is ready; its response and error are only logged,
        // and nothing retries.
        app.getAuthenticationManager().runWhenReady(new Runnable() {
            @Override
            public void run() {
                ReceiptVerifyRequest request = new ReceiptVerifyRequest(
                        app.getAuthenticationManager().getUserId(),
                        app.getAuthenticationManager().getToken(),
                        app.getDeviceIdentityManager().getDeviceId(),
                        skuProduct,
                        new Response.Listener<ReceiptVerifyResponse>() {
                            @Override
                            public void onResponse(ReceiptVerifyResponse response) {
                                Log.d("SubscriptionManager", "Receipt sent to server successfully.");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("SubscriptionManager", "Failed to send receipt to server.");
                            }
                        });
                app.getNetworkManager().getRequestQueue().add(request);
            }
        });
    }

    public void addListener(SubscriptionListener subscriptionListener) {
        listeners.add(subscriptionListener);
    }

    public interface SubscriptionListener {
        void onSubscriptionChanged(SubscriptionType subscriptionType);
    }
}
