// Stand-in for the third-party tile-map library (package gesture), written from TileMapView's and
// MapFragment's calls.
package gesture;

/**
 * Anything registered with a {@link GestureHandler}: a tappable area ({@link region.Region}) or a tap
 * callback ({@link region.RegionClickListener}).
 */
public interface GestureSource {
}
