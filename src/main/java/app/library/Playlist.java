package app.library;

/**
 * Holds the previous, current, next and after-next SKUs. It starts active.
 */
public class Playlist
{
    private boolean active = true;
    private SubscriptionSku previous;
    private SubscriptionSku current;
    private SubscriptionSku next;
    private SubscriptionSku afterNext;

    private Listener listener;

    public static interface Listener
    {
        void onDeactivated(Playlist playlist);
    }

    public Playlist()
    {
    }

    public void setPrevious(SubscriptionSku previous)
    {
        this.previous = previous;
    }

    public void setCurrent(SubscriptionSku current)
    {
        this.current = current;
    }

    public SubscriptionSku getCurrent()
    {
        return current;
    }

    public void setNext(SubscriptionSku next)
    {
        this.next = next;
    }

    public SubscriptionSku getAfterNext()
    {
        return afterNext;
    }

    public SubscriptionSku getNext()
    {
        return next;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Deactivation is one-way: nothing here sets active back to true. The listener is notified
     * after the flag is cleared, so during the call it sees isActive() return false.
     */
    public void deactivate()
    {
        active = false;
        if(listener != null)
            listener.onDeactivated(this);
    }

    public SubscriptionSku getPrevious()
    {
        return previous;
    }

    public void setAfterNext(SubscriptionSku afterNext)
    {
        this.afterNext = afterNext;
    }

    public Listener getListener()
    {
        return listener;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;

        isActive();
    }
}
