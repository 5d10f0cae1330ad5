// Stand-in for the third-party tile-map library (package region), written from MapFragment's calls.
package region;

import android.graphics.Rect;

import gesture.GestureSource;

/**
 * A tappable rectangle in map pixels, carrying the caller's data.
 */
public class Region implements GestureSource {

  private final Rect bounds;
  private Object data;

  public Region(final int left, final int top, final int right, final int bottom) {
    bounds = new Rect(left, top, right, bottom);
  }

  public boolean contains(final int x, final int y) {
    return bounds.contains(x, y);
  }

  public void setData(final Object data) {
    this.data = data;
  }

  public Object getData() {
    return data;
  }
}
