/*
 * Callback pair through which a Resource reports either its result or its error.
 */
package app.loader;

public interface ResultListener<O extends Resource, R> {
    public void onSuccess(O loader, R result);
    public void onError(O loader, Exception error);
}
