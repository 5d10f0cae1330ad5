// Stand-in for the third-party tile-map library (package marker), written from TileMapView's calls.
package marker;

import android.content.Context;
import android.view.View;

import state.ViewState;

/**
 * The layer of map markers; the app adds none and only switches it off.
 */
public class MarkerLayer extends View {

  public MarkerLayer(final Context context, final ViewState viewState) {
    super(context);
  }

  public void setShouldDraw(final boolean shouldDraw) {
    setVisibility(shouldDraw ? VISIBLE : INVISIBLE);
  }
}
