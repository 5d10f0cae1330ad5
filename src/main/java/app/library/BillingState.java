/*
 * Stores each SKU as it is set and a one-way active flag: deactivate clears the flag and calls the
 * single listener, so callers can either poll isActive or register for the change.
 */
package app.library;

/**
 * Holds the store's monthly, yearly, lifetime and temporary pass SKUs. It starts active.
 */
public class BillingState
{
    /**
     * No method sets this back to true, so once deactivated the state stays inactive.
     */
    private boolean active = true;
    /**
     * Each SKU is null until its setter runs.
     */
    private SubscriptionSku lifetime;
    private SubscriptionSku monthly;
    private SubscriptionSku yearly;
    private SubscriptionSku temporaryPass;

    /**
     * Only one listener is held; setListener replaces any earlier one, and with null deactivate
     * notifies no one.
     */
    private Listener listener;

    public static interface Listener
    {
        void onDeactivated(BillingState state);
    }

    public BillingState()
    {
    }

    public void setLifetime(SubscriptionSku lifetime)
    {
        this.lifetime = lifetime;
    }

    public void setMonthly(SubscriptionSku monthly)
    {
        this.monthly = monthly;
    }

    public SubscriptionSku getMonthly()
    {
        return monthly;
    }

    public void setYearly(SubscriptionSku yearly)
    {
        this.yearly = yearly;
    }

    public SubscriptionSku getTemporaryPass()
    {
        return temporaryPass;
    }

    public SubscriptionSku getYearly()
    {
        return yearly;
    }

    public boolean isActive()
    {
        return active;
    }

    public void deactivate()
    {
        // Cleared before the listener runs, so the listener already sees isActive return false; a
        // second call notifies again.
        active = false;
        if(listener != null)
            listener.onDeactivated(this);
    }

    public SubscriptionSku getLifetime()
    {
        return lifetime;
    }

    public void setTemporaryPass(SubscriptionSku temporaryPass)
    {
        this.temporaryPass = temporaryPass;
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
