package app.library;

import analytics.FarFariaAnalytics;

/**
 * A list item carrying the subscription source for a book page.
 */
public class BookItem extends ListItem
{
    private final FarFariaAnalytics.SubscriptionSource bookPage;

    public BookItem(FarFariaAnalytics.SubscriptionSource bookPage)
    {
        this.bookPage = bookPage;
    }

    public FarFariaAnalytics.SubscriptionSource getBookPage()
    {
        return bookPage;
    }
}
