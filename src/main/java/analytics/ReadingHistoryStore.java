/*
 * Keeps the reading history as a JSON string in the SessionManager preferences under one key. Each
 * add loads the whole list, appends through HistoryList, and writes it back with apply().
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

import app.library.HistoryList;
import app.library.RecentItem;

import java.util.List;

/**
 * Handles storage / retrieval of the users reading history
 */
public class ReadingHistoryStore {

    private final SharedPreferences prefs;

    public ReadingHistoryStore(Context context) {
        prefs = SessionManager.getPreferences(context);
    }

    private HistoryList loadHistory() {
        // An empty JSON array is the default when nothing is stored yet.
        String historyJson = prefs.getString("Ll", "[]");
        return new HistoryList(historyJson);
    }

    /**
     * Returns the stored reading history entries.
     */
    public List<RecentItem> getHistory() {
        return loadHistory().getEntries();
    }

    public void addToHistory(RecentItem item) {
        HistoryList history = loadHistory();
        history.add(item);
        saveHistory(history);
    }

    private void saveHistory(HistoryList history) {
        prefs.edit().putString("Ll", history.toString()).apply();
    }
}
