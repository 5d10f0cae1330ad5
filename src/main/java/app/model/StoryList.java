/*
 * Holds a count and a Book array, each exposed by a getter.
 */
package app.model;

import com.dorlero.farfaria.data.json.Book;

public class StoryList {
    public int getCount() {
        return count;
    }

    public Book[] getStories() {
        return stories;
    }

    private int count;
    private Book[] stories;
}
