/*
 * GET request base that adds a "published" filter to the URL built by its subclass, then hands the
 * finished URL to GsonRequest.
 */
package app.network;

import android.net.Uri;

import com.android.volley.Response;

import java.util.Map;

import app.billing.DatePickerHelper;

public abstract class PublishedRequest<T> extends GsonRequest<T> {
    public PublishedRequest(Uri.Builder uriBuilder, Class<T> responseType, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(applyPublishedFilter(uriBuilder).toString(), responseType, headers, listener, errorListener);
    }

    private static Uri.Builder applyPublishedFilter(Uri.Builder originalBuilder) {
        // Both flags are read once, when the request is built, so later changes do not affect
        // requests already created.
        boolean publishedEnabled = DatePickerHelper.enabled;
        boolean unpublishedEnabled = DatePickerHelper.dateChosen;

        // When both flags are true or both are false, no filter is sent. Only dateChosen gives
        // published=false, and only enabled gives published=true.
        if (publishedEnabled == unpublishedEnabled) { return originalBuilder; }

        return unpublishedEnabled ?
                originalBuilder.appendQueryParameter("published", "false") :
                originalBuilder.appendQueryParameter("published", "true");
    }
}
