/*
 * Downloads the subscription promo page and the assets it references into the app cache, so the
 * page can be shown from disk. The constructor queues the index request at once. Its callback
 * records the asset paths, rewrites root-relative references to relative ones, writes index.html,
 * sets indexReady and then queues one request per asset. getIndexUri returns the local file only
 * when isCached finds the index and every recorded asset on disk; otherwise it returns the remote
 * URI. When the store type is NONE no request is made, so the remote URI is always used.
 */
package analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.billing.FileUtils;
import app.billing.FlavorConfig;
import app.core.AppPrefs;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches promo pages used when advertising subscriptions
 */
public class PromoCacheLoader {

    private static final String TAG = "PPM";
    private static final Uri INDEX_URI = Uri.parse(AppPrefs.BASE_URL + "subscriptions/options_neue");

    private final NetworkManager requestQueue;
    private final Context appContext;
    /**
     * Set only after assetPaths has been assigned in the index callback, so isCached can loop over
     * assetPaths whenever this is true.
     */
    private boolean indexReady = false;
    private List<String> assetPaths = null;

    public PromoCacheLoader(NetworkManager requestQueue, Context context) {
        this.requestQueue = requestQueue;
        this.appContext = context;
        startPreload();
    }

    private void startPreload() {
        if (FlavorConfig.getStore() == FlavorConfig.StoreType.NONE) {
            return;
        }

        requestQueue.getRequestQueue().add(new AssetRequest(INDEX_URI.toString(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error preloading index: " + error);
            }
        }, new ResponseCallback() {
            @Override
            public void onBytesReceived(byte[] data) {
                String index = new String(data);
                // Paths are taken from the index as served, before the rewrite below, so they keep
                // their leading slash and match the file names getAssetFile builds.
                assetPaths = extractAssetPaths(index);

                // Rewrite src paths from absolute to relative
                index = index.replace("src=\"/", "src=\"").replace("url(/", "url(").replace("url(\"/", "url(\"").replace("url('/", "url('");

                // Example: src="/img/a.png" becomes src="img/a.png", which the saved index
                // resolves against its own promo folder, where getAssetFile("/img/a.png") stores
                // the asset.
                File dstFile = getIndexFile();
                dstFile.getParentFile().mkdirs();
                FileUtils.writeString(dstFile, index);
                indexReady = true;

                for (final String path : assetPaths) {
                    // A path containing ".." is skipped so no file can be written outside the
                    // promo cache directory. The other assets are still queued.
                    if (path.contains("..")) {
                        Log.e(TAG, "Poisoned path: " + path);
                        continue;
                    }

                    // A relative path is only logged here; the request for it still goes ahead.
                    if (!path.startsWith("/")) {
                        Log.e(TAG, "Asset path is relative instead of absolute");
                    }

                    // buildUpon().path(path) keeps the scheme and host of INDEX_URI and replaces
                    // its whole path, so "/img/a.png" is fetched from the same server root.
                    Request request = new AssetRequest(INDEX_URI.buildUpon().path(path).toString(), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Error preloading asset " + path + ": " + error);
                        }
                    }, new ResponseCallback() {
                        @Override
                        public void onBytesReceived(byte[] data) {
                            File file = getAssetFile(path);
                            file.getParentFile().mkdirs();
                            FileUtils.writeBytes(file, data);
                        }
                    });

                    requestQueue.getRequestQueue().add(request);
                }
            }
        }));
    }

    public Uri getLocalIndexUri() {
        return Uri.fromFile(getIndexFile());
    }

    public Uri getIndexUri() {
        return isCached() ? getLocalIndexUri() : INDEX_URI;
    }

    public boolean isCached() {
        // indexReady starts false in each new instance, so an index file left by an earlier run is
        // not used until this instance has downloaded the index again.
        if (! indexReady) {
            return false;
        }

        File indexFile = getIndexFile();
        if (! indexFile.exists()) {
            return false;
        }

        for (final String path : assetPaths) {
            File assetFile = getAssetFile(path);
            if (! assetFile.exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects url(...) values except data: URIs, then every src="..." value. Values are kept
     * as written, with duplicates, less any quotes around a url() value.
     */
    private List<String> extractAssetPaths(String html) {
        ArrayList<String> paths = new ArrayList<>();

        // Search for any url() properties
        Matcher cssUrls = Pattern.compile("url\\(['\"]?(.*?)['\"]?\\)").matcher(html);
        while (cssUrls.find()) {
            final String assetUrl = cssUrls.group(1);
            if (assetUrl.startsWith("data:")) {
                continue;
            }

            paths.add(assetUrl);
        }

        // Search for any src attributes
        Matcher imgUrls = Pattern.compile("src=\"(.*?)\"").matcher(html);
        while (imgUrls.find()) {
            paths.add(imgUrls.group(1));
        }

        return paths;
    }

    public File getAssetFile(String path) {
        // The folder and the path are joined as plain strings, so the path is expected to begin
        // with a slash: "/img/a.png" maps to <cache>/promo/img/a.png.
        return new File(getIndexFile().getParentFile() + path);
    }

    public File getIndexFile() {
        return new File(appContext.getCacheDir() + File.separator + "promo/index.html");
    }

    /**
     * Volley request that hands the raw response body to a ResponseCallback; failures go to the
     * error listener instead.
     */
    class AssetRequest extends Request<byte[]> {
        private final ResponseCallback callback;

        public AssetRequest(String url, Response.ErrorListener errorListener, ResponseCallback callback) {
            super(Method.GET, url, errorListener);
            this.callback = callback;
        }

        @Override
        protected void deliverResponse(byte[] bytes) {
            callback.onBytesReceived(bytes);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Keeps the body as bytes, and HttpHeaderParser builds the cache entry from the
            // response headers so Volley's usual cache rules apply.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    interface ResponseCallback {
        void onBytesReceived(byte[] data);
    }
}
