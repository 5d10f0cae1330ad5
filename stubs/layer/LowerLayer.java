// Stand-in for the third-party tile-map library (package layer), written from TileMapView's calls.
package layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.qozix.tileview.tiles.TileLayer;

import state.ViewState;
import state.ViewStateListener;

/**
 * Draws the view state's downsample (one small image of the whole map) stretched over the scaled
 * map, under the tiles.
 */
public class LowerLayer extends View {

  private final ViewState viewState;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Rect bounds = new Rect();
  private String path;
  private Bitmap bitmap;

  public LowerLayer(final Context context, final ViewState viewState) {
    super(context);
    this.viewState = viewState;
    viewState.addListener(new ViewStateListener() {
      @Override
      public void onScaleChanged(final double scale) {
        // onChanged follows
      }

      @Override
      public void onChanged() {
        // the tile source may have changed
        invalidate();
      }
    });
  }

  /**
   * Lets go of the downsample.
   */
  public void clear() {
    bitmap = null;
    path = null;
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    String downsample = viewState.getDownsample();
    if (downsample == null) {
      return;
    }
    if (!downsample.equals(path)) {
      path = downsample;
      bitmap = TileLayer.load(getContext().getAssets(), path);
    }
    if (bitmap != null) {
      bounds.set(0, 0, getWidth(), getHeight());
      canvas.drawBitmap(bitmap, null, bounds, paint);
    }
  }
}
