/*
 * Shows a scrollable tiled map whose tappable regions each open a themed book list. onResume
 * builds a fresh TileMapView with its tile source and one Region per land from the land loader,
 * adds it full size and waits for global layout. onLayoutReady then sets the starting scale and
 * position, and onPause destroys and removes the view, so every resume starts from a new map.
 */
package app.bookshelf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.BookshelfLogo;
import com.dorlero.farfaria.views.TileMapView;

import app.billing.AbVariant;
import app.billing.FlavorConfig;
import app.billing.LayoutUtils;
import app.core.AppContext;
import region.Region;
import region.RegionClickListener;

public class MapFragment extends FarFariaFragment implements RegionClickListener {
    /**
     * System.nanoTime of the last accepted region tap, used to drop repeated taps within one
     * second.
     */
    private long lastClickTime = 0;
    private TileMapView mapView;
    private RelativeLayout mapContainer;
    /**
     * Map width multiplier: tileWidth is 12 * 512 = 6144 px for subscription builds and 24 * 512 =
     * 12288 px otherwise.
     */
    private static final int zoomFactor = FlavorConfig.isFlavorSubscription ? 12 : 24;

    private void addStoryMarkers(TileMapView view) {
        final AppContext app = getAppComponent();
        if (app == null) return;
        for (BookshelfLogo logo : app.getLandLoader().getLands()) {
            // Land bounds are doubled into map coordinates: a logo spanning 100..200 becomes a
            // region spanning 200..400.
            Region r = new Region(2*logo.getLeft(), 2*logo.getTop(), 2*logo.getRight(), 2*logo.getBottom());
            r.setData(logo);
            view.addRegion(r);
        }
        view.addGestureListener(this);
    }

    private int mapHeight() {
        return 6144;
    }

    private int tileWidth() {
        return zoomFactor * 512;
    }

    private TileMapView createMapView() {
        TileMapView v = new TileMapView(getActivity());
        v.setBackgroundColor(Color.RED);
        v.onSizeChanged(tileWidth(), mapHeight());
        String abVariant = AbVariant.getVariant();
        v.setTileSource(
                .25f,
                "map/" + abVariant + "/retina_2000_%col%_%row%.jpg",
                "map/" + abVariant + "/z1-50.jpg", 512, 512);
        v.setPinchStartThreshold(1000000);

        addStoryMarkers(v);

        return v;
    }

    @Override
    public void onLayoutReady() {
        // Runs only after layout so the view already has its size; it zooms out and shifts by half
        // the map width and the full map height.
        mapView.setScale(.1);
        mapView.moveBy(tileWidth() / 2, mapHeight());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mapContainer = (RelativeLayout) inflater
                .inflate(R.layout.fragment_map, container, false);
        return mapContainer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new map view is built in every onResume, so this one is destroyed and removed here
        // rather than kept.
        mapView.destroy();
        mapContainer.removeView(mapView);
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView = createMapView();
        mapContainer.addView(mapView, LayoutUtils.createFullSizeParams());

        listenForGlobalLayout(mapContainer);
    }

    @Override
    public void onRegionClicked(Region region, int x, int y) {
        final long now = System.nanoTime();
        // 1000000000 ns is one second; a tap within a second of the last accepted one is ignored
        // and does not reset the timestamp.
        if (now - lastClickTime < 1000000000) {
            return; // Prevent multiple clicks
        } else {
            lastClickTime = now;
        }
        BookshelfLogo logo = (BookshelfLogo) region.getData();
        if (shelfListener != null) {
            // The tapped region's BookshelfLogo travels to ThemedBookListFragment as the THEME
            // parcelable argument; without a shelfListener the tap does nothing beyond the
            // timestamp update.
            ThemedBookListFragment frag = new ThemedBookListFragment();
            Bundle args = new Bundle();
            args.putParcelable("THEME", logo);
            frag.setArguments(args);
            shelfListener.onShelfReady(frag);
            AbVariant.resetEe(getActivity());
        }
    }
}
