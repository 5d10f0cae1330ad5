// Stand-in for the third-party tile-map library (com.qozix.tileview.tiles), written from
// TileMapView's calls.
package com.qozix.tileview.tiles;

/**
 * Told by the tile layer {@link c_2} about a tile load: a() when it starts, b() when a newer request
 * cancelled it, c() when every tile of it is in.
 */
public interface e_2 {
  void a();

  void b();

  void c();
}
