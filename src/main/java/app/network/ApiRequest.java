/*
 * Base for every request in this package: the constructor appends common query parameters to the
 * URL, sets a 10-second timeout with one retry, and getHeaders sends the app id and secret.
 * Subclasses build their URLs from getBaseUri() and supply their own parsing and delivery.
 */
package app.network;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import app.billing.FlavorConfig;
import app.billing.SupportInfo;
import app.core.AppPrefs;

public abstract class ApiRequest<T> extends Request<T> {
    /**
     * Parsed from AppPrefs.BASE_URL in the static block when the class loads, so every later
     * request builds on the same URI.
     */
    private static final Uri BASE_URI;

    public ApiRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, addCommonParams(url), errorListener);
        this.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String,String>();
        headers.put("X-MYTS-APP-ID", AppPrefs.APP_ID);
        headers.put("X-MYTS-APP-SECRET", AppPrefs.APP_SECRET);
        return headers;
    }

    private static String addCommonParams(String url) {
        String separator = "?";
        // Any "?" already in the URL means a query is present, so the new parameters must start
        // with "&"; for example ".../stories.json?v=2" gains "&platform=android&build=...".
        if (url.contains(separator)) {
            separator = "&";
        }
        // always send platform and app build
        url += String.format("%splatform=android&build=%s", separator, SupportInfo.versionCode);
        // This runs after the build parameter has been added, so "&" is always the right joiner
        // here.
        if (!FlavorConfig.isGoogleBuild) {
            url += "&flavor=" + SupportInfo.getFlavor();
        }
        return url;
    }

    protected static Uri getBaseUri() { return BASE_URI; }

    static {
        BASE_URI = Uri.parse(AppPrefs.BASE_URL);
    }
}
