package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.joda.time.DateTime;

import app.core.AppContext;

/**
 * A helper class for accessing session info, stored in the "session" preferences.
 */
public class SessionManager {
    /**
     * The "session" file is shared: SubscriptionManager and EventTracker open the same file
     * through getPreferences.
     */
    private final SharedPreferences prefs;
    private final AppContext app;
    private boolean restricted;

    private static final String SESSION_START_KEY = "gZ";

    /**
     * Midnight in the default time zone. All the "today" checks in countSince compare against
     * this.
     */
    private static DateTime startOfToday() {
        return new DateTime().withTimeAtStartOfDay();
    }

    public int getTotalSessionCount() {
        return prefs.getInt("Jp", 0);
    }

    /**
     * Reads the count under "nQ" only while its timestamp "xE" is from today. Otherwise it returns
     * 0.
     */
    public int getSessionsToday() {
        return countSince("nQ", "xE");
    }

    /**
     * Returns the stored session start, or the epoch if none is stored.
     */
    public DateTime getSessionStart() {
        // readTimestamp gives null for a missing or non-positive value, so this returns the epoch
        // (0) instead and never returns null.
        DateTime time = readTimestamp(SESSION_START_KEY);

        if (time == null) {
            return new DateTime(0);
        } else {
            return time;
        }
    }

    public int getWeeklySessionCount() {
        return prefs.getInt("rA", 0);
    }

    /**
     * This uses the same countSince check as the daily count, so it also drops to 0 once "Ty" is
     * before the start of today.
     */
    public int getSessionsThisWeek() {
        return countSince("Bp", "Ty");
    }

    public int getSessionNumber() {
        return prefs.getInt("Ud", 0);
    }

    public int getSessionsInWindow() {
        return countSince("vR", "Tm");
    }

    public SessionManager(AppContext app) {
        this.prefs = getPreferences(app);
        this.app = app;
    }

	/**
	 * Read, increment, write. A stale daily count reads as 0, so the first session of a new day
	 * stores 1. For example, "nQ"=4 written yesterday becomes 1 today.
	 */
	public void recordSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Jp", getTotalSessionCount() + 1);
        editor.putInt("nQ", getSessionsToday() + 1);
        editor.putLong("xE", new DateTime().getMillis());
        editor.apply();
	}

    /**
     * Same pattern as recordSession. Bumps the running total and restarts the dated count when its
     * timestamp is from before today.
     */
    public void recordWeeklySession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rA", getWeeklySessionCount() + 1);
        editor.putInt("Bp", getSessionsThisWeek() + 1);
        editor.putLong("Ty", new DateTime().getMillis());
        editor.apply();
	}

    public boolean isTrackingEnabled() {
        return prefs.getBoolean("cF", false);
    }

    /**
     * Stops the session.
     */
    public void endSession() {
        Log.d("SessionManager", "[session] Session stopped.");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("Ne", new DateTime().getMillis());
        editor.apply();
    }

    /**
     * Starts the session, incrementing the appropriate statistics
     */
    public void startSession() {
        // A stored end time newer than 15 minutes ago counts as the same session, so nothing is
        // counted. An end at 10:00 resumes at 10:14 and starts fresh at 10:16.
        DateTime endTime = readTimestamp("Ne");

        // If the end time exists and it's after 15 minutes ago...
        // ... then we should resume a previous session. Otherwise, continue.
        if (endTime != null && endTime.isAfter(new DateTime().minusMinutes(15))) {
            Log.d("SessionManager", "[session] Session resumed (<15 minutes).");
            return;
        } else {
            Log.d("SessionManager", "[session] Session starting.");
        }

        int sessionNumber = getSessionNumber();
        DateTime sessionStart = new DateTime();
        long sessionStartMillis = sessionStart.getMillis();
        SharedPreferences.Editor editor = prefs.edit();

        // The first start stores the start time. SubscriptionManager.getTrialEnd measures the
        // trial from this value.
        if (sessionNumber == 0) {
            // Stores the start date of the first session.
            editor.putLong(SESSION_START_KEY, sessionStartMillis);
        } else if (getSessionStart() == null) {
            // Store the install date as the session start time.
            editor.putLong(SESSION_START_KEY, app.getInstallDate().getMillis());
        }

        // Also writes the window count. "Tm" is reset to now on every start, so "vR" counts the
        // sessions started today.
        sessionNumber++;

        // Stores the session number.
        editor.putInt("Ud", sessionNumber);

        // Stores the window number.
        editor.putInt("vR", getSessionsInWindow() + 1);

        // Stores the modified day.
        editor.putLong("Tm", sessionStartMillis);

        // apply updates the in-memory values at once, so the reads on the next line already see
        // the new numbers.
        editor.apply();

        AnalyticsTracker.INSTANCE.onProgress(getSessionNumber(), getSessionsInWindow());
        AnalyticsTracker.INSTANCE.trackAppOpened();
        app.getRunOnceTracker().runOnce("831809E9-D843-4251-8093-288B0CC82F9F", new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.INSTANCE.trackAppInstalled();
            }
        });
    }

    /**
     * Zero, negative or missing means "not set", so the epoch itself can never be read back as a
     * timestamp.
     */
    private DateTime readTimestamp(String key) {
        long millis = prefs.getLong(key, 0);
        if (millis > 0) {
            return new DateTime(millis);
        } else {
            return null;
        }
    }

    /**
     * Reads the supplied key if the given timestamp is from today or later.
     * @param key the key to return if the timestamp value is from today or later.
     * @param todayKey the name of the timestamp key to compare against.
     * @return the value of key if the date is after or equal to today, else 0.
     */
    private int countSince(String key, String todayKey) {
        DateTime modifiedDate = readTimestamp(todayKey);

        // A timestamp from before today's midnight marks the paired count as stale.
        if (modifiedDate == null || modifiedDate.isBefore(startOfToday())) {
            // This data is invalid; it's before today.
            return 0;
        }

        // The modifiedDate is valid. Return the key.
        return prefs.getInt(key, 0);
    }

    /**
     * Sets the start date of the current session and saves the
     * result to persistent storage.
     * @param start session start.
     */
    public void setSessionStart(DateTime start) {
        // commit writes synchronously and blocks the calling thread, unlike the apply calls
        // elsewhere in this class.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SESSION_START_KEY, start.getMillis());
        editor.commit();
    }

    /**
     * Restricted sessions (an unlicensed demo build) may not continue offline. Kept in memory only.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /**
     * Keeps the account's creation time that sign-in reports.
     */
    public void saveCreatedAt(DateTime createdAt) {
        prefs.edit().putLong("Cr", createdAt.getMillis()).apply();
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("cF", trackingEnabled);
        edit.apply();
    }

	/**
	 * Static so other classes reach the same private file without an instance.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("session", Context.MODE_PRIVATE);
	}

}
