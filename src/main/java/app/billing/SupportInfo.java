/*
 * Builds the diagnostic text attached to support email: user id, version label, OS, a plan
 * description read from the subscription manager, and the install date. The constructor reads the
 * package version into static fields that getVersionLabel later formats, so a SupportInfo must
 * exist before that label is meaningful. sendFeedback opens an email chooser with the given
 * subject and this footer as the body.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import analytics.AuthenticationManager;
import analytics.SubscriptionManager;
import app.core.AppContext;

import java.util.Locale;

public class SupportInfo {
    /**
     * Static, and overwritten by each construction; until the first instance exists they hold null
     * and 0.
     */
    public static String versionName;
    public static int versionCode;

    private final AppContext host;

    public SupportInfo(AppContext host) {
        this.host = host;
        // A missing entry for the app's own package is treated as unrecoverable and rethrown
        // unchecked.
        try {
            PackageInfo packageInfo = requirePackageManager().getPackageInfo(host.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private PackageManager requirePackageManager() {
        PackageManager pm = host.getPackageManager();
        if (pm == null) {
            throw new RuntimeException("Cannot get package manager from application object - it returned null!");
        }
        return pm;
    }

    public void sendFeedback(Context context, String subject) {
        Intent send;
        send = new Intent(Intent.ACTION_SENDTO);
        String emailAddress = FlavorConfig.isDemoBuild ? "schoolfeedback@app.example" : "feedback@app.example";
        // Subject and body are URI-encoded so that line breaks and separators in the footer
        // survive inside the mailto query string.
        String intentUri = String.format(Locale.getDefault(), "mailto:%s?subject=%s&body=%s", emailAddress, Uri.encode(subject), Uri.encode(getSupportFooter()));
        send.setData(Uri.parse(intentUri));
        context.startActivity(Intent.createChooser(send, "Send Email"));
    }

    /**
     * Returns the formatted install date followed by "(*)".
     */
    public String getInstallDate() {
        return DateUtils.formatDateTime(host.getInstallDate()) + "(*)";
    }

    public String getOsInfo() {
        return "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    /** Gets a description of the subscription plan interpreted from live user/subscription data. */
    public String getPlanDescription() {
        SubscriptionManager sm = host.getSubscriptionManager();
        SubscriptionManager.SubscriptionType type = sm.getSubscriptionType();
        // Monthly and yearly store subscriptions share one label. Kinds without a case fall back
        // to the label() text.
        switch (type) {
            case NO_SUBSCRIPTION:
                return "Plan: story/day";
            case GOOGLE_PLAY_MONTHLY_SUBSCRIPTION:
            case GOOGLE_PLAY_YEARLY_SUBSCRIPTION:
                return "Subscribed (IAP)";
            case GOOGLE_PLAY_LIFETIME_SUBSCRIPTION:
                return "Subscribed (Lifetime)";
            case WEB_SUBSCRIPTION: {
                AuthenticationManager.Credentials credentials = host.getAuthenticationManager().loadStoredCredentials();
                // A missing stored credential shows 'unknown' instead of failing.
                return "Web (" + (credentials != null ? credentials.accessToken : "unknown") + "), exp: " + DateUtils.formatDateTime(sm.getWebExpiry());
            }
            case PROMO_SUBSCRIPTION:
                return "Promo (" + sm.getSubscriptionId() + "), exp: " + DateUtils.formatDateTime(sm.getSubscriptionStart());
            case TEMPORARY_SUBSCRIPTION:
                return "Pass (exp: " + DateUtils.formatDateTime(sm.getTemporaryExpiry()) + ")";
            default:
                return "Plan: " + type.label();
        }
    }

    public String getSupportFooter() {
        return "\n\n\n" +
                "The following information is to help us support you better:\n" +
                getDiagnostics();
    }

    public String getDiagnostics() {
        AuthenticationManager am = host.getAuthenticationManager();
        // Before authentication is ready, a fixed marker replaces the user id and getUserId is
        // never called.
        String userId = am.isReady() ? am.getUserId() : "NOT AUTHENTICATED";
        return String.format(Locale.getDefault(),
                "%s | %s | %s | %s | Installed: %s",
                userId,
                getVersionLabel(),
                getOsInfo(),
                getPlanDescription(),
                getInstallDate());
    }

    /**
     * Reads the version afresh from the package manager instead of using the static field.
     */
    public String getVersionName() {
        try {
            PackageInfo packageInfo = requirePackageManager().getPackageInfo(host.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String getVersionLabel() {
        // Locale.US keeps the version code in ASCII digits. The result is the name, the code in
        // parentheses, then the flavor.
        return String.format(Locale.US, "%s (%d) %s",
                versionName,
                versionCode,
                getFlavor());
    }

    /** Gets a short flavor name. */
    public static String getFlavor() {
        // Checks run in this order and the first true flag wins, so a build with several flags set
        // reports the earliest one. With no flag set the result is 'FL?'.
        if (FlavorConfig.isGoogleBuild) {
            return "BASE";
        } else if (FlavorConfig.isDemoBuild) {
            return "EDU";
        } else if (FlavorConfig.isAmazonBuild) {
            return "KINDLE";
        } else if (FlavorConfig.isBetaBuild) {
            return "FP";
        } else if (FlavorConfig.isFreeTrial) {
            return "OB";
        }
        else if (FlavorConfig.isFableBuild) {
            return "FABLE";
        } else if (FlavorConfig.isPaywalled) {
            return "CHROME";
        } else if (FlavorConfig.isFlavorSubscription) {
            return "MILK";
        } else {
            return "FL?";
        }
    }
}
