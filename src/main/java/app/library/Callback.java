package app.library;

/**
 * A single-method callback that receives the JSON text a response was parsed from.
 */
public interface Callback
{
    public void onResult(String json);
}
