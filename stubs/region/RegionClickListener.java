// Stand-in for the third-party tile-map library (package region), written from MapFragment's calls.
package region;

import gesture.GestureSource;

/**
 * Told when a tap falls inside a region; x and y are the tap in map pixels.
 */
public interface RegionClickListener extends GestureSource {
  void onRegionClicked(Region region, int x, int y);
}
