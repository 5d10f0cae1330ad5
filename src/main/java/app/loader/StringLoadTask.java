/*
 * Loading tries hasLocalResult first. Only when it returns false is fetch queued through the
 * authentication manager's runWhenReady, and it receives the token read at run time.
 */
package app.loader;

public abstract class StringLoadTask<T> extends Resource<T> {
    @Override
    protected final void load() {
        if (hasLocalResult()) {
            return;
        }

        getDataSource().getAuthenticationManager().runWhenReady(new Runnable() {
            @Override
            public void run() {
                fetch(getDataSource().getAuthenticationManager().getToken());
            }
        });
    }

    protected boolean hasLocalResult() {
        return false;
    }

    protected abstract void fetch(String key);
}
