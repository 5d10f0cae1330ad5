/*
 * Resolves an image asset into an ImageSourceChain over three caches from the data source,
 * fetching the bytes over the network only when no cache holds the asset. A fetched response is
 * written into the image cache before the chain is delivered, so later loads and isExpired find it
 * there.
 */
package app.loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.library.ContentUri;
import app.network.BytesRequest;
import image.cache.ImageSource;
import image.cache.ImageSourceChain;

public class MultiSourceLoader extends Resource<ImageSourceChain> {

    private ImageSource imageLoader;
    private ImageSource thumbLoader;
    private ImageSource sectionLoader;

    // Expired only when none of the caches holds the asset
    @Override
    protected boolean isExpired() {
        return !imageLoader.contains(getAsset()) &&
            !thumbLoader.contains(getAsset()) &&
            !sectionLoader.contains(getAsset());
    }

    public ContentUri getAsset() {
        return (ContentUri)getParams().getPrimary();
    }

    public String getAssetId() {
        return getAsset().getOriginal();
    }

    @Override
    protected void load() {
        // isExpired also reads these fields, and getState calls it only once a result or error
        // exists, which is after load has assigned them.
        imageLoader = getDataSource().getImageCache();
        thumbLoader = getDataSource().getStoreCache();
        sectionLoader = getDataSource().getAssetCache();
        final ContentUri asset = getAsset();

        // Any cache hit delivers synchronously, before load returns.
        if (thumbLoader.contains(asset) ||
            imageLoader.contains(asset) ||
            sectionLoader.contains(asset)) {
            deliverResult(new ImageSourceChain(asset, thumbLoader, imageLoader, sectionLoader));
            return;
        }

        getDataSource().getNetworkManager().getRequestQueue().add(new BytesRequest(asset,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        imageLoader.write(asset, response);
                        deliverResult(new ImageSourceChain(asset, thumbLoader, imageLoader, sectionLoader));
                    }

        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is passed on unchanged, and nothing is written to any cache.
                        deliverError(error);
                    }
        }));
    }

}
