/*
 * Base for asynchronous loads that hand one result or error to their listeners. setUp stores the
 * context and params and starts load, and subclasses finish through deliverResult or deliverError,
 * which notify and then clear the listeners. The state is derived on each call from which of
 * params, result and error are set, plus isExpired. Adding a listener to an expired resource
 * triggers a fresh load.
 */
package app.loader;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

import app.core.AppContext;

public abstract class Resource<T> {
    private static final String TAG = "d";

    public enum State { NOT_STARTED, LOADING, SUCCESS, FAILED, EXPIRED }

    private AppContext dataSource;
    private Params params;

    private T result;
    private Exception error;

    private Set<ResultListener<Resource<T>,T>> listeners
            = new HashSet<ResultListener<Resource<T>,T>>();

    protected DateTime loadedAt;

    public void setUp(AppContext context, Params params) {
        // setUp may succeed only once, since params are never cleared after it.
        if (getState() != State.NOT_STARTED) {
            throw new RuntimeException(this + " setUp called when in state " + getState());
        }

        this.dataSource = context;
        this.params = params;

        start();
    }

    public final void addListener(ResultListener<Resource<T>,T> listener) {
        Log.d(TAG, getClass().getSimpleName() + " listener added in state " + getState());

        switch (getState()) {
        case NOT_STARTED:
            throw new RuntimeException(
                    "Tried to add listener before operation started. Have you called setUp()?");
        case LOADING:
            listeners.add(listener);
            break;
        case SUCCESS:
            listener.onSuccess(this, result);
            break;
        case FAILED:
            listener.onError(this, error);
            break;
        case EXPIRED:
            // Stale result: queue the listener and reload
            listeners.add(listener);
            // The listener is queued before start so that a load which delivers synchronously
            // still reaches it.
            start();
            break;
        }

    }

    public final void removeListener(ResultListener<Resource<T>,T> listener) {
        listeners.remove(listener);
    }

    private void start() {
        if (params == null) {
            throw new RuntimeException(this + " called start() before setUp().");
        }

        // The age used by isExpired counts from when loading begins, not from when the result
        // arrives. Clearing result and error makes getState report LOADING until delivery.
        loadedAt = new DateTime();
        result = null;
        error = null;

        load();
    }

    protected abstract void load();

    protected final void deliverResult(T result) {
        this.result = result;
        for (ResultListener<Resource<T>,T> listener : listeners) {
            listener.onSuccess(this, result);
        }
        // Each listener hears one outcome; a later delivery reaches only listeners added after
        // this one.
        listeners.clear();
    }

    protected final void deliverError(Exception error) {
        Log.d(TAG, getClass().getSimpleName() + " onError: " + error);

        this.error = error;
        for (ResultListener<Resource<T>,T> listener : listeners) {
            listener.onError(this, this.error);
        }
        listeners.clear();
    }

    public Params getParams() {
        return params;
    }

    public T getResult() {
        return result;
    }

    public State getState() {
        if (params == null && result == null && error == null) {
            return State.NOT_STARTED;
        } else if (params != null && result == null && error == null) {
            return State.LOADING;
        } else if (params != null && (result != null || error != null) && isExpired()) {
            return State.EXPIRED;
        } else if (params != null && result != null && error == null) {
            return State.SUCCESS;
        } else if (params != null && result == null && error != null) {
            return State.FAILED;
        }

        throw new RuntimeException(this + " is in an inconsistent state. "
                + "mParams: " + params
                + " mResult: " + result
                + " mError: " + error
                + " expired: " + isExpired());
    }

    // A result goes stale after six hours; an error is always stale
    protected boolean isExpired() {
        if (result != null) {
            // For example, a result whose load began at 10:00 counts as expired from just after
            // 16:00.
            return loadedAt != null && loadedAt.isBefore(new DateTime().minusHours(6));
        } else if (error != null) {
            return true;
        }

        return false;
    }

    protected AppContext getDataSource() {
        return dataSource;
    }
}
