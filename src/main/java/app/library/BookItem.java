/*
 * List item that carries an analytics subscription source, set once in the constructor and
 * returned unchanged by its getter.
 */
package app.library;

import analytics.AnalyticsTracker;

public class BookItem extends ListItem
{
    private final AnalyticsTracker.SubscriptionSource bookPage;

    public BookItem(AnalyticsTracker.SubscriptionSource bookPage)
    {
        this.bookPage = bookPage;
    }

    public AnalyticsTracker.SubscriptionSource getBookPage()
    {
        return bookPage;
    }
}
