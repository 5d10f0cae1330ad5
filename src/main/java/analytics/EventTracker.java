/*
 * Keeps a queue of events saved in the session preferences and posts them to the server one at a
 * time as SubscriptionUpdateRequests on the Volley queue. The constructor loads the saved queue,
 * tries to send, and tries again once authentication becomes ready. Each success calls sendNext
 * again, so the queue drains in order. A failure puts the event back at the head and stops until
 * something calls sendNext. The sending flag keeps one request in flight at most.
 */
package analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import app.core.AppContext;
import app.event.Event;
import app.model.SubscriptionUpdateResponse;
import app.network.SubscriptionUpdateRequest;

public class EventTracker {

    private Deque<Event> queue = new LinkedList<>();
    private final AppContext app;
    /**
     * True while a request is out; sendNext returns at once while it is set.
     */
    private boolean sending = false;

    public EventTracker(AppContext app) {
        this.app = app;
        loadQueue();
        sendNext();
        // Sending needs a signed-in user, so the events also go once the sign-in succeeds.
        app.getAuthenticationManager().runWhenReady(new Runnable() {
            @Override
            public void run() {
                sendNext();
            }
        });
    }

    private void loadQueue() {
        List<Event> savedQueue = Event.parseAll(SessionManager.getPreferences(app).getString("iG", ""));
        queue.addAll(savedQueue);
    }

    private void saveQueue() {
        SessionManager.getPreferences(app).edit().putString("iG", Event.serializeAll(queue)).apply();
    }

    /**
     * The queue is saved before the head is removed, so the stored copy still holds the event in
     * flight if the process ends; the sendNext that follows a success saves the queue without it.
     */
    public void sendNext() {
        if (isSending()) {
            Log.d("TM", "Cannot send events: there is already an event in flight.");
            return;
        }
        Log.d("TM", "Sending events... (" + queue.size() + " to send)");
        setSending(true);
        saveQueue();
        if (queue.size() > 0) {
            if (hasConnectivity()) {
                sendEvent(queue.remove());
            } else {
                Log.d("TM", "Cannot send events: no authentication or connectivity.");
                setSending(false);
            }
        } else {
            Log.d("TM", "Cannot send events: no events to send.");
            setSending(false);
        }
    }

    /**
     * Also returns false before sign-in is ready, not only when there is no connected active
     * network.
     */
    private boolean hasConnectivity() {
        if (!app.getAuthenticationManager().isReady()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isSending() {
        return sending;
    }

    private void sendEvent(final Event event) {
        SubscriptionUpdateRequest subscriptionUpdateRequest = new SubscriptionUpdateRequest(
                event,
                app.getAuthenticationManager().getToken(),
                app.getSubscriptionManager().getSubscriptionType(),
                new Response.Listener<SubscriptionUpdateResponse>() {
                    @Override
                    public void onResponse(SubscriptionUpdateResponse response) {
                        Log.d("TM", "Reported event " + event.getTimestamp() + " to " + event.getLabel());
                        setSending(false);
                        sendNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Put back at the front to keep the order, then saved; no retry is
                        // scheduled here.
                        queue.addFirst(event);
                        saveQueue();
                        Log.d("TM", "Error sending event: " + error);
                        setSending(false);
                    }
                });
        app.getNetworkManager().getRequestQueue().add(subscriptionUpdateRequest);
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }
}
