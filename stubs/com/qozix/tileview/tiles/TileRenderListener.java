// Stand-in for the third-party tile-map library (com.qozix.tileview.tiles), written from
// TileMapView's calls.
package com.qozix.tileview.tiles;

/**
 * Told by the tile layer {@link TileLayer} about a tile load: when it starts, when a newer request
 * cancelled it, and when every tile of it is in.
 */
public interface TileRenderListener {
  void onRenderStart();

  void onRenderCancelled();

  void onRenderComplete();
}
