package app.library;

/**
 * A single-method callback that receives an event name.
 */
public interface Callback
{
    public void onResult(String eventName);
}
