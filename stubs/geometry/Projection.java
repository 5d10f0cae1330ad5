// Stand-in for the third-party tile-map library (package geometry), written from TileMapView's calls.
package geometry;

import android.graphics.Point;

/**
 * Turns map points into scroll positions of the scaled map.
 */
public class Projection {

  private int width;
  private int height;

  public void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * The scroll position that puts the map point (x, y), kept inside the map, at the top left of the
   * view at the given scale.
   */
  public Point translate(final double x, final double y, final double scale) {
    return new Point((int) Math.round(Math.max(0, Math.min(width, x)) * scale),
      (int) Math.round(Math.max(0, Math.min(height, y)) * scale));
  }
}
