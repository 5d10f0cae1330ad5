package app.billing;

import analytics.SubscriptionManager;

/**
 * The build-flavor switchboard. This is the Google consumer build ("BASE"): only isGoogleBuild is
 * set. The flags exclude each other, and every method below is worked out from them. Nothing here
 * needs a Context, so it is usable while other classes initialise.
 */
public final class FlavorConfig {

    public enum StoreType {
        NONE, GOOGLE, AMAZON
    }

    public static boolean isGoogleBuild = true;
    public static boolean isDemoBuild = false;
    public static boolean isAmazonBuild = false;
    public static boolean isBetaBuild = false;
    public static boolean isFreeTrial = false;
    public static boolean isFableBuild = false;
    public static boolean isPaywalled = false;
    public static boolean isFlavorSubscription = false;

    private FlavorConfig() {
    }

    /** No analytics backend is configured. */
    public static String getApiKey() {
        return "";
    }

    public static StoreType getStore() {
        if (isGoogleBuild) return StoreType.GOOGLE;
        if (isAmazonBuild) return StoreType.AMAZON;
        return StoreType.NONE;
    }

    public static boolean isGoogleStore() {
        return getStore() == StoreType.GOOGLE;
    }

    /** The store builds, which show the Share row. */
    public static boolean isStandardBuild() {
        return isGoogleBuild || isAmazonBuild;
    }

    /** A paywalled build needs a web subscription at sign-in. */
    public static boolean isUnpaywalled() {
        return !isPaywalled;
    }

    /** A locked build asks for credentials before anything else. */
    public static boolean isNotLocked() {
        return !isPaywalled;
    }

    public static boolean isNotFlavorSubscription() {
        return !isFlavorSubscription;
    }

    /** The flavor-subscription build hides the Home tab and sends it to the map. */
    public static boolean isNotSubscriptionGated() {
        return !isFlavorSubscription;
    }

    /** The flavor-subscription build hides the More tab. */
    public static boolean isNotFlavorBilled() {
        return !isFlavorSubscription;
    }

    /** The shortest time the sign-in screen stays up, in seconds; 0 finishes at once. */
    public static float getMinimumAuthDuration() {
        return 0f;
    }

    /** The plan a user has when no trial runs. */
    public static SubscriptionManager.SubscriptionType getSubscriptionType() {
        return isFlavorSubscription ? SubscriptionManager.SubscriptionType.FLAVOR_SUBSCRIPTION
                : SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION;
    }
}
