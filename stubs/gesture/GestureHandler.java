// Stand-in for the third-party tile-map library (package gesture), written from TileMapView's calls.
package gesture;

import android.graphics.Point;

import java.util.ArrayList;

import state.ViewState;
import region.Region;
import region.RegionClickListener;

/**
 * Hit-tests the registered regions at a point of the view and tells the registered listeners
 * which region it fell in.
 */
public class GestureHandler {

  private final ViewState viewState;
  private final ArrayList<Region> regions = new ArrayList<Region>();
  private final ArrayList<RegionClickListener> listeners = new ArrayList<RegionClickListener>();

  public GestureHandler(final ViewState viewState) {
    this.viewState = viewState;
  }

  /**
   * Registers a region, or a listener when the source is one.
   */
  public void addSource(final GestureSource source) {
    if (source instanceof RegionClickListener) {
      listeners.add((RegionClickListener) source);
    } else {
      regions.add((Region) source);
    }
  }

  public void addListener(final TouchListener listener) {
    listeners.add(listener);
  }

  /**
   * Tells the listeners about the first region, in the order added, that holds the map point under
   * this point of the view. A point outside every region tells nobody.
   */
  public void setPoint(final Point point) {
    Point map = viewState.toMap(point);
    for (Region region : regions) {
      if (region.contains(map.x, map.y)) {
        for (RegionClickListener listener : listeners) {
          listener.onRegionClicked(region, map.x, map.y);
        }
        return;
      }
    }
  }
}
