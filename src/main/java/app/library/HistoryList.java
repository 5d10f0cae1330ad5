/*
 * Keeps up to ten recently used items, newest first, with no repeated id. The list is loaded from
 * and saved back to a Gson JSON array of Summary objects.
 */
package app.library;

import com.google.gson.Gson;

import com.dorlero.farfaria.data.json.Summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class HistoryList
{
    private LinkedList<Summary> entries = new LinkedList<Summary>();

    public HistoryList(String serialized)
    {
        Gson gson = new Gson();
        Summary[] summaries = gson.fromJson(serialized, Summary[].class);

        // Gson yields null for an empty history string; there is nothing to load then.
        if(summaries != null)
            Collections.addAll(entries, summaries);
    }

    public void add(RecentItem recentItem)
    {
        Summary existingItem = null;

        // Re-adding an existing id removes its old entry, so the item moves to the front rather
        // than appearing twice.
        for(Summary s : entries)
        {
            if(s.getId().equals(recentItem.getId()))
            {
                existingItem = s;
                break;
            }
        }

        if(existingItem != null)
            entries.remove(existingItem);

        entries.addFirst(Summary.fromSource(recentItem));

        // Example: ten entries plus a new id makes eleven, and the oldest entry is dropped.
        while(entries.size() > 10)
            entries.removeLast();
    }

    @Override
    public String toString()
    {
        JSONArray array = new JSONArray();

        Gson gson = new Gson();
        Summary[] es = entries.toArray(new Summary[entries.size()]);

        return gson.toJson(es, Summary[].class);
    }

    public List<RecentItem> getEntries()
    {
        // Returns a copy, so callers cannot change the stored order.
        return new ArrayList<RecentItem>(entries);
    }
}
