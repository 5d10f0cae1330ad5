/*
 * A single tracker builds named analytics events, each carrying a JSON set of properties. Every
 * public track method picks an event name and fills an EventProperties with event-specific fields.
 * Each event then passes through sendEvent, which increments a shared counter and appends common
 * fields: flavor, days since install, subscription status and type, and user id. It also shows a
 * toast when showToasts is on. init must run before any event, because sendEvent and
 * trackUserLoaded read the AppContext stored there. Enum properties are stored as the string their
 * label method returns.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.FlavorConfig;
import app.billing.SupportInfo;
import app.core.AppContext;
import app.library.ProductCatalog;
import app.model.User;
import app.network.StoriesRequest;
import com.dorlero.farfaria.data.json.Book;

public final class AnalyticsTracker {

    /**
     * Labels are the constant name lowercased with underscores turned to spaces, so MAP_FOOTER
     * becomes "map footer" and PSP_POPUP becomes "psp popup". Locale.US keeps the result the same
     * on devices whose locale changes case rules.
     */
    public enum SubscribeLocation implements Labeled {
        MAP_FOOTER, END_OF_STORY, TAKEOVER, CAROUSEL, DEEP_LINK, NONE, WELCOME, PSP_POPUP;

        @Override public String label() {
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Same label rule as SubscribeLocation, so END_OF_STORY becomes "end of story".
     */
    public enum SubscriptionSource implements  Labeled {
        UNKNOWN, PROMO, TAKEOVER, END_OF_STORY;
        @Override public String label() {
            return toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Read once, when the class is first loaded, from the flavor configuration.
     */
    public static final String analyticsKey = FlavorConfig.getApiKey();
    // Change to true in order to receive a toast notification each time an event fires
    public static boolean showToasts = false;
    /**
     * Created eagerly by the private constructor; it has no application until init is called on
     * it.
     */
    public static AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private AppContext application;
    /**
     * Incremented once per sendEvent call; trackAppOpened reads it to detect events sent before
     * "App Opened".
     */
    private int eventCount;

    /**
     * RECENT has a fixed label; every other constant follows the lowercase rule, for example
     * EOB_RECOMMENDED becomes "eob recommended".
     */
    public enum StorySelectLocation implements Labeled {
        FARFOODLE, LAND, EOB_RECOMMENDED, FAVORITES, FEATURED, SPOTLIGHT,
        URL, SEARCH, RECENT, NOTIFICATION, ONEBOOK_HOME;

        @Override public String label() {
            if (this == RECENT) {
                return "homepage section - Recently Read";
            }
            return this.toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }

    /**
     * Labels are "app" and "book".
     */
    public static enum ShareType implements Labeled {
        APP, BOOK;

        @Override public String label() {
            return this.toString().toLowerCase(Locale.US).replace("_", " ");
        }
    }


    /**
     * Fluent wrapper over a JSONObject: each put returns this so calls chain. A JSONException is
     * printed and swallowed, so one bad value does not stop the rest of the event being built.
     */
    private class EventProperties {
        private JSONObject json = new JSONObject();

        /**
         * A null string is stored as "-", so the key is still present in the event.
         */
        public EventProperties put(String key, String value) {
            try {
                json.put(key, value == null ? "-" : value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public EventProperties put(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The char is stored as a one-character string, so 'C' becomes "C".
         */
        public EventProperties put(String key, char value) {
            try {
                json.put(key, Character.toString(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Used for days_since_install, since getStandardDays returns a long.
         */
        public EventProperties put(String key, long value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * A null enum is stored as "-"; otherwise its label goes through the String overload.
         */
        public EventProperties put(String key, Labeled value) {
            return put(key, value == null ? "-" : value.label());
        }

    }

    private AnalyticsTracker() {
    }

    /**
     * app must not be null, since getInstallDate is called on it a few lines below; the first log
     * line records which case occurred.
     */
    public void init(AppContext app) {

        Log.e("Analytics", app == null ? "application null" : "application not null");

        this.application = app;

        DateTime installDate = application.getInstallDate();
        DateTime installDateUtc = new DateTime(installDate, DateTimeZone.UTC);
        installDateUtc.withTimeAtStartOfDay();
    }

    public void trackAppInstalled() {
        track("App Installed");
    }

    /**
     * Warns, but still sends, when eventCount is above zero, meaning some event was sent before
     * this one in the process.
     */
    public void trackAppOpened() {
        if (eventCount > 0)
            Log.w("Analytics", "Analytics events were tracked before App Opened");
        track("App Opened");
    }

    public void trackIntroViewed() {
        track("Viewed Intro Screen");
    }

    public void trackEmailCaptured() {
        // The capture method is a fixed value; the address itself is not recorded.
        sendEvent("E-mail captured", new EventProperties().put("email_capture_method", "entered email address"));
    }


    public void trackEmailCaptureCanceled() {
        track("Canceled e-mail capture dialog");
    }

    public void trackEmailCaptureViewed() {
        track("Viewed e-mail capture dialog");
    }

    public void trackSearchOpened() {
        track("Search opened");
    }

    /**
     * A null query is stored as "-".
     */
    public void trackSearch(String query) {
        sendEvent("Search made", new EventProperties().put("query", query));
    }

    public void trackHomeViewed() {
        track("Viewed Home Page");
    }

    public void trackFavoritesViewed() {
        track("Viewed Favorites section");
    }

    /**
     * Midpoint, start, finish and exit events all record the same three book fields; exit adds the
     * percentage.
     */
    public void trackReadMidpoint(Book book) {
        sendEvent("Read - Midpoint", new EventProperties()
                .put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLetter())
        );
    }

    public void trackPushNotificationTapped(String url) {
        sendEvent("Tapped push notification", new EventProperties().put("url", url));
    }

    public void trackBookshelfViewed(String land) {
        sendEvent("Viewed bookshelf", new EventProperties().put("land", land));
    }

    public void trackPspPopupViewed() {
        track("Viewed PSP subscription popup");
    }

    public void trackPspPopupClosed() {
        track("Closed PSP subscription popup");
    }

    public void trackPrivacyViewed() {
        track("PM - Viewed Privacy & Legal");
    }

    public void trackBlogViewed() {
        track("PM - Viewed FarFaria Blog");
    }

    public void trackEnjoyingAppViewed() {
        track("PM - Enjoying FarFaria Viewed");
    }

    public void trackReadingLevelsViewed() {
        track("PM - Viewed Reading Levels");
    }

    public void trackReadStart(Book book) {
        sendEvent("Read - Start", new EventProperties()
                .put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLetter())
        );
    }

    public void trackEasterEgg(String egg) {
        sendEvent("Easter egg activated",
                new EventProperties().put("egg", egg));
    }

    /**
     * Sends an event with only the common properties that sendEvent appends.
     */
    private void track(String name) {
        sendEvent(name, new EventProperties());
    }

    public void onProgress(int progress, int total) {
    }

    /**
     * Counts the event first, then adds shared fields to props. days_since_install counts whole
     * days: an install at 10:00 three days ago, checked at 09:00, gives 2 days 23 hours, which
     * getStandardDays truncates to 2.
     */
    private void sendEvent(String name, EventProperties props) {
        eventCount++;

        // Depends on init having set application.
        DateTime installDate = application.getInstallDate();

        // subscriber_status is "subscribed" only when isPaidSubscription is true, otherwise
        // "none".
        props.put("flavor", SupportInfo.getFlavor())
                .put("days_since_install", new Duration(installDate, new DateTime()).getStandardDays())
                .put("subscriber_status", application.getSubscriptionManager().isPaidSubscription() ? "subscribed" : "none")
                .put("subscriber_type", application.getSubscriptionManager().getSubscriptionType());
        AuthenticationManager auth = application.getAuthenticationManager();
        // When authentication is not ready, null is passed in place of the user id.
        props.put("user_id", auth.isReady() ? auth.getUserId() : null);

        // A debug aid that shows the event name on screen.
        if (showToasts) {
            Toast.makeText(application, name, Toast.LENGTH_SHORT).show();
        }
    }

    public void reset() {
    }

    /**
     * Uses the boolean "uK" in the session preferences as a first-load flag. The editor is only
     * opened while the flag is unset, so later calls write nothing. apply writes asynchronously.
     */
    public void trackUserLoaded(User user) {
        SharedPreferences prefs = SessionManager.getPreferences(application);
        // flag set once the user has been loaded for the first time
        String key = "uK";
        if (!prefs.getBoolean(key, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }

        new Duration(user.getCreatedAt(), new DateTime()).getStandardDays();
    }

    /**
     * Always sends "Story selected"; a selection from FAVORITES also sends a second event, so
     * eventCount rises by two.
     */
    public void trackStorySelected(String storyId, String title, StorySelectLocation location, String land) {
        sendEvent("Story selected", new EventProperties()
                .put("story_id", storyId)
                .put("title", title)
                .put("select_location", location)
                .put("land", land)
        );

        if (location == StorySelectLocation.FAVORITES) {
            sendEvent("Clicked on Favorited book", new EventProperties()
                    .put("story_id", storyId)
                    .put("title", title)
            );
        }
    }

    public void trackReadToMeChosen(Book book, ReaderPresenter.ReadingMode mode) {
        sendEvent("Read - Choose Read To Me type", new EventProperties()
                .put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLetter())
                .put("read_to_me_type", mode)
        );
    }

    public void trackReadFinished(Book book) {
        sendEvent("Read - Finish", new EventProperties()
                .put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLetter())
        );
    }

    /**
     * percentComplete is stored as given, with no range check.
     */
    public void trackReadExited(Book book, int percentComplete) {
        sendEvent("Read - Story exit", new EventProperties()
                .put("story_id", book.getId())
                .put("title", book.getTitle())
                .put("az_level", book.getLetter())
                .put("percentage", percentComplete)
        );
    }

    /**
     * The six EF events here carry only the common properties.
     */
    public void trackEfClosed() {
        track("EF - Closed");
    }

    public void trackEfContactUsTapped() {
        track("EF - Contact Us Tapped");
    }

    public void trackEfLoveItTapped() {
        track("EF - Love It Tapped");
    }

    public void trackEfNoTapped() {
        track("EF - No Tapped");
    }

    public void trackEfOkayTapped() {
        track("EF - Okay Tapped");
    }

    public void trackEfRateTapped() {
        track("EF - Rate Tapped");
    }

    // ----------------------------------------------------
    // Subscription events
    // ----------------------------------------------------

    public void trackSubscribeButtonClicked(SubscribeLocation location) {
        // A null location is stored as "-".
        sendEvent("Clicked subscribe button", new EventProperties()
                .put("subscribe_btn_location", location)
        );
    }

    public void trackSubscriptionPromoClosed() {
        track("Clicked Close Subscription Promo");
    }

    public void trackSubscriptionPageViewed(SubscriptionSource source) {
        sendEvent("Viewed subscription page", new EventProperties()
                .put("subscribe_view_source", source)
        );
    }

    /**
     * Reads the catalog's current product for the subscription kind and sku.
     */
    public void trackSubscriptionTypeClicked(ProductCatalog productCatalog) {
        ProductCatalog.ProductInfo product = productCatalog.getProduct();
        SubscriptionManager.SubscriptionType kind = product.getKind();
        sendEvent("Clicked subscription type", new EventProperties()
                .put("subscription_type", kind)
                .put("sku", product.getSku())
        );
    }

    public void trackSubscribed(Context context, ProductCatalog productCatalog, JSONObject json) {
        ProductCatalog.ProductInfo product = productCatalog.getProduct();
        SubscriptionManager.SubscriptionType kind = product.getKind();
        // Records the same type and sku pair as a subscription-type click, under the success event
        // name.
        sendEvent("Successfully subscribed", new EventProperties()
                .put("subscription_type", kind)
                .put("sku", product.getSku())
        );
    }

    public void trackSortTypeChosen(StoriesRequest.SortOrder sort) {
        sendEvent("Chose new sort type", new EventProperties()
                .put("sort_type", sort)
        );
    }

    /**
     * With no book, only share_type is sent. With a book, its three fields and the percentage are
     * added, so percentage is dropped when book is null.
     */
    public void trackShareStarted(ShareType type, Book book, int percentage) {
        EventProperties props = new EventProperties()
                .put("share_type", type);
        if (book != null) {
            props.put("story_id", book.getId())
                    .put("title", book.getTitle())
                    .put("az_level", book.getLetter())
                    .put("percentage", percentage);
        }
        sendEvent("Share - Started", props);
    }

    /**
     * Supplies the string stored for enum-valued properties.
     */
    public static interface Labeled {
        String label();
    }

}
