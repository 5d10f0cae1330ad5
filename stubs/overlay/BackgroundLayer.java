// Stand-in for the third-party tile-map library (package overlay), written from TileMapView's calls.
package overlay;

import android.content.Context;
import android.view.View;

import state.ViewState;

/**
 * The bottom layer of the map. It is transparent: the app puts nothing in it.
 */
public class BackgroundLayer extends View {

  public BackgroundLayer(final Context context, final ViewState viewState) {
    super(context);
  }
}
