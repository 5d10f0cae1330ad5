// Stand-in for the third-party tile-map library (package overlay), written from TileMapView's calls.
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import state.ViewState;

/**
 * Draws a small marker on the map where it was last set.
 */
public class OverlayLayer extends View {

  private static final float MARKER_RADIUS = 12;

  private final ViewState viewState;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  // in map pixels
  private Point marker;

  public OverlayLayer(final Context context, final ViewState viewState) {
    super(context);
    this.viewState = viewState;
    paint.setColor(0x80FFFFFF);
  }

  /**
   * Puts the marker on the map point under this point of the view.
   */
  public void setMarker(final Point point) {
    marker = viewState.toMap(point);
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    if (marker != null) {
      double scale = viewState.getScale();
      canvas.drawCircle((float) (marker.x * scale), (float) (marker.y * scale), MARKER_RADIUS, paint);
    }
  }
}
