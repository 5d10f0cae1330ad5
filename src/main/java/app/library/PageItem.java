/*
 * List item wrapping a story together with a subscription manager. Both are set once in the
 * constructor, and only the story is exposed.
 */
package app.library;

import analytics.SubscriptionManager;

import com.dorlero.farfaria.data.json.Story;

public class PageItem extends ListItem
{
    private Story story;
    private SubscriptionManager subscriptionManager;

    public PageItem(Story story, SubscriptionManager subscriptionManager)
    {
        this.story = story;
        this.subscriptionManager = subscriptionManager;
    }

    public Story getStory()
    {
        return story;
    }
}
