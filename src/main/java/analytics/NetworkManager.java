/*
 * Builds both Volley queues over one shared OkHttpClient at construction; the image loader is
 * created only when first requested.
 */
package analytics;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;

import app.billing.OkHttpStack;
import image.cache.BitmapLruCache;

/**
 * Holds the app's Volley request queues, image cache and image loader.
 */
public class NetworkManager {

    private RequestQueue requestQueue;
    private RequestQueue mediaQueue;
    private BitmapLruCache imageCache;
    private ImageLoader imageLoader;

    public NetworkManager(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient();
        requestQueue = Volley.newRequestQueue(context, new OkHttpStack(okHttpClient));
        // A separate serial queue with its own disk cache in the volley-serial directory; see
        // createRequestQueue.
        mediaQueue = createRequestQueue(context, okHttpClient);
        imageCache = new BitmapLruCache(context);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Built on the first call over the general request queue and the bitmap cache, so later
     * callers share one loader.
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, imageCache);
        }
        return imageLoader;
    }

    /**
     * Empties only the bitmap cache; the Volley disk caches are left as they are.
     */
    public void clearCache() {
        imageCache.evictAll();
    }

    /** Creates a started queue that runs one request at a time. */
    public static RequestQueue createRequestQueue(Context context, OkHttpClient client) {
        File cacheDir = new File(context.getCacheDir(), "volley-serial");
        BasicNetwork basicNetwork = new BasicNetwork(new OkHttpStack(client));
        // A pool size of 1 gives a single network dispatcher; the queue handles nothing until
        // start is called.
        RequestQueue mediaQueue = new RequestQueue(new DiskBasedCache(cacheDir), basicNetwork, 1);
        mediaQueue.start();
        return mediaQueue;
    }
}
