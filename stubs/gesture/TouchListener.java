// Stand-in for the third-party tile-map library (package gesture), written from TileMapView's calls.
package gesture;

import region.RegionClickListener;

/**
 * The tap callback a {@link GestureHandler} tells about taps inside its regions.
 */
public interface TouchListener extends RegionClickListener {
}
