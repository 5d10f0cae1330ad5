// Stand-in for the third-party tile-map library (package state), written from TileMapView's calls.
package state;

/**
 * Told by {@link ViewState} about its changes: onScaleChanged for a new scale, then onChanged for
 * every change.
 */
public interface ViewStateListener {
  void onScaleChanged(double scale);

  void onChanged();
}
