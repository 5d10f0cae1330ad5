// Stand-in for the third-party tile-map library (package state), written from TileMapView's calls.
package state;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Holds the map's scale, visible area (in scaled pixels), full size and tile source, and tells its
 * listeners when one changes. Between startZoom and endZoom the tile layer loads no new tiles.
 */
public class ViewState {

  private final ArrayList<ViewStateListener> listeners = new ArrayList<ViewStateListener>();
  private final Rect viewport = new Rect();
  private double scale = 1;
  private int width;
  private int height;
  private boolean zooming;

  // the tile source: one detail level drawn at tileScale of the full map size
  private float tileScale;
  private String tilePattern;
  private String downsample;
  private int tileWidth;
  private int tileHeight;

  public void addListener(final ViewStateListener listener) {
    listeners.add(listener);
  }

  public void setScale(final double scale) {
    this.scale = scale;
    for (ViewStateListener listener : listeners) {
      listener.onScaleChanged(scale);
    }
    notifyChanged();
  }

  public void startZoom() {
    zooming = true;
  }

  public void endZoom() {
    zooming = false;
  }

  public void setViewport(final int left, final int top, final int right, final int bottom) {
    viewport.set(left, top, right, bottom);
    notifyChanged();
  }

  public void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
    notifyChanged();
  }

  /**
   * @param scale the map scale the tiles were cut at
   * @param tilePattern asset path of a tile, with "%col%" and "%row%" in place of its column and row
   * @param downsample asset path of one small image of the whole map
   */
  public void setTileSource(final float scale, final String tilePattern, final String downsample,
                            final int tileWidth, final int tileHeight) {
    this.tileScale = scale;
    this.tilePattern = tilePattern;
    this.downsample = downsample;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    notifyChanged();
  }

  /**
   * Drops the tile source and the listeners, so nothing is loaded or told any more.
   */
  public void clear() {
    listeners.clear();
    tilePattern = null;
    downsample = null;
  }

  /**
   * The map point under a point of the view (undoes the scroll and the scale).
   */
  public Point toMap(final Point point) {
    return new Point((int) ((viewport.left + point.x) / scale),
      (int) ((viewport.top + point.y) / scale));
  }

  public double getScale() {
    return scale;
  }

  public Rect getViewport() {
    return viewport;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public boolean isZooming() {
    return zooming;
  }

  public float getTileScale() {
    return tileScale;
  }

  public String getTilePattern() {
    return tilePattern;
  }

  public String getDownsample() {
    return downsample;
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

  private void notifyChanged() {
    for (ViewStateListener listener : listeners) {
      listener.onChanged();
    }
  }
}
