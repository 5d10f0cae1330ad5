package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;

import gesture.GestureHandler;
import gesture.GestureSource;
import gesture.TouchListener;
import geometry.Projection;
import layer.LowerLayer;
import marker.MarkerLayer;
import overlay.BackgroundLayer;
import overlay.OverlayLayer;
import state.ViewState;
import state.ViewStateListener;
import region.Region;

import java.util.HashSet;

/**
 * A zoomable view that stacks tile, marker and overlay layers over a shared view state and
 * forwards its render, zoom and gesture events to its {@link MapListener}s.
 */

@SuppressWarnings({"unused"})
public class TileMapView extends ZoomableView {

  // our core rendering Views
  private LowerLayer lowerLayer;
  private com.qozix.tileview.tiles.TileLayer tileLayer;
  private MarkerLayer markerLayer;
  private OverlayLayer overlayLayer;

  // our core utility classes
  private ViewState viewState;
  private Projection projection;
  private GestureHandler gestureHandler;

  // set of MapListeners
  private HashSet<MapListener> listeners = new HashSet<MapListener>();

  // Layers are added in this order, the background below them all. Under the default ViewGroup
  // drawing order each later child draws above the earlier ones.
  public TileMapView(final Context context) {
    super(context);

    // The view state is created first because the gesture handler and every layer take it in their
    // constructors.
    viewState = new ViewState();
    projection = new Projection();
    gestureHandler = new GestureHandler(viewState);

    lowerLayer = new LowerLayer(context, viewState);
    addView(lowerLayer);

    tileLayer = new com.qozix.tileview.tiles.TileLayer(context, viewState);
    addView(tileLayer);

    markerLayer = new MarkerLayer(context, viewState);
    addView(markerLayer);

    overlayLayer = new OverlayLayer(context, viewState);
    addView(overlayLayer);

    BackgroundLayer backgroundLayer =
      new BackgroundLayer(context, viewState);
    addView(backgroundLayer, 0);

    // redraw the tiles whenever the view state changes
    viewState.addListener(new ViewStateListener() {
      // Scale changes are ignored here; listeners hear about them through the zoom callbacks
      // below.
      @Override
      public void onScaleChanged(final double scale) {
      }

      @Override
      public void onChanged() {
        // Every view state change requests a tile redraw, and only then reports onRenderComplete.
        redrawTiles();
        for (MapListener listener : listeners) {
          listener.onRenderComplete();
        }
      }
    });

    // A tile render's start and its cancelling are forwarded as render start and end. Its
    // completion is not forwarded.
    tileLayer.setTileRenderListener(new com.qozix.tileview.tiles.TileRenderListener() {
      @Override
      public void onRenderStart() {
        for (MapListener listener : listeners) {
          listener.onRenderStart();
        }
      }

      @Override
      public void onRenderCancelled() {
        for (MapListener listener : listeners) {
          listener.onRenderEnd();
        }
      }

      @Override
      public void onRenderComplete() {

      }
    });

    // listen for scrolling and zooming events from ZoomableView
    setScrollZoomListener(new ScrollZoomListener() {
      @Override
      public void onScroll(final int x, final int y) {
        // The viewport is stored before listeners run, so they see the new visible area.
        updateViewport(); // update current visible area
        for (MapListener listener : listeners) {
          listener.onScrollStart(x, y);
        }
      }

      @Override
      public void onIdle() {
      }

      @Override
      public void onZoom(final double scale) {
        viewState.setScale(scale);
        for (MapListener listener : listeners) {
          listener.onZoomChange(scale);
        }
      }

      @Override
      public void onZoomStart(final double scale) {
        // The zoom is started before its first scale is set, and ended before the final scale is
        // set.
        viewState.startZoom();
        viewState.setScale(scale);
        for (MapListener listener : listeners) {
          listener.onZoomStart(scale);
        }
      }

      @Override
      public void onZoomEnd(final double scale) {
        viewState.endZoom();
        viewState.setScale(scale); // hard set to end scale
        // Tiles are redrawn once the final scale is in place, so they match where the zoom
        // stopped.
        redrawTiles();
        for (MapListener listener : listeners) {
          listener.onZoomEnd(scale);
        }
      }
    });

    // listen for gestures on screen
    setGestureListener(new GestureListener() {
      @Override
      public void onSingleTap(final Point point) {
        // Taps, tap-downs, scroll changes, long presses and flings call refreshTiles. Scroll start
        // and end, double taps and pan ends call redrawTiles.
        refreshTiles();
        // A tap hit-tests the regions.
        gestureHandler.setPoint(point);
        for (MapListener listener : listeners) {
          listener.onTap(point.x, point.y);
        }
      }

      @Override
      public void onTapDown(final Point point) {
        refreshTiles();
        for (MapListener listener : listeners) {
          listener.onTapDown(point.x, point.y);
        }
      }

      @Override
      public void onScrollStart(final Point point) {
        redrawTiles();
        for (MapListener listener : listeners) {
          listener.onScrollStart(point.x, point.y);
        }
      }

      @Override
      public void onPanStart(final Point point) {
        // The pan point goes to the overlay marker before listeners are told.
        overlayLayer.setMarker(point);
        for (MapListener listener : listeners) {
          listener.onPanStart(point.x, point.y);
        }
      }

      @Override
      public void onScrollChange(final Point point) {
        refreshTiles();
        for (MapListener listener : listeners) {
          listener.onScrollChange(point.x, point.y);
        }
      }

      @Override
      public void onPanEnd(final Point point) {
        // Skipped while an animation runs, so tiles are not redrawn for a position that is still
        // moving.
        if (!isAnimating()) {
          redrawTiles();
        }
        for (MapListener listener : listeners) {
          listener.onPanEnd(point.x, point.y);
        }
      }

      @Override
      public void onPanChange(final Point point) {
        for (MapListener listener : listeners) {
          listener.onPanChange(point.x, point.y);
        }
      }


      @Override
      public void onScrollEnd(final Point point) {
        redrawTiles();
        for (MapListener listener : listeners) {
          listener.onScrollEnd(point.x, point.y);
        }
      }

      @Override
      public void onLongPress(final Point point) {
        refreshTiles();
        for (MapListener listener : listeners) {
          listener.onLongPress(point.x, point.y);
        }
      }

      @Override
      public void onDoubleTap(final Point point) {
        redrawTiles();
        for (MapListener listener : listeners) {
          listener.onDoubleTap(point.x, point.y);
        }
      }

      @Override
      public void onFling(final Point from, final Point to) {
        refreshTiles();
        for (MapListener listener : listeners) {
          // A fling reaches listeners only as a start, carrying both its points. No matching end
          // is sent from here.
          listener.onFlingStart(from.x, from.y, to.x, to.y);
        }
      }
    });

    // Initial request, made before the first layout. onLayout requests another once bounds are
    // known.
    redrawTiles();
  }


  // Kept apart from redrawTiles: the two call different tile layer methods, and each gesture picks
  // one.
  private void refreshTiles() {
    tileLayer.repaint();
  }

  /**
   * Updates the ViewState with the current visible region of the View, in pixel terms
   */
  private void updateViewport() {
    // Scrolled to (100, 50) in a 480×800 view, the viewport is (100, 50, 580, 850).
    int scrollX = getScrollX();
    int scrollY = getScrollY();
    int scrollRight = scrollX + getWidth();
    int scrollBottom = scrollY + getHeight();
    viewState.setViewport(scrollX, scrollY, scrollRight, scrollBottom);
  }

  /**
   * Updates the visible region and redraws the tiles after each layout pass.
   */
  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r,
                          final int b) {

    // The viewport and redraw follow every layout pass, because changed is never checked.
    super.onLayout(changed, l, t, r, b);

    // re-draw view
    updateViewport(); // set bounds
    redrawTiles();
  }

  /**
   * Call this to destroy the map.
   */
  public void destroy() {
    // Tiles are released first, then the lower layer and view state are cleared. Markers stop
    // drawing but stay attached.
    tileLayer.clear();
    lowerLayer.clear();
    viewState.clear();
    markerLayer.setShouldDraw(false);
  }

  /**
   * This causes a visual refresh of the contained tile layer
   */
  public void redrawTiles() {
    tileLayer.render();
  }


  // -----------------------------------------------------------------------------------------------
  // region: convenience methods
  // -----------------------------------------------------------------------------------------------

  @Override
  public void onSizeChanged(int width, int height) {
    // The view state and the projection are always given the same size, so moveBy and the viewport
    // share dimensions.
    super.onSizeChanged(width, height);
    viewState.setSize(width, height);
    projection.setSize(width, height);
  }

  /**
   * Sets the current tile source on the view state.
   */

  public void setTileSource(float scale, String path, String provider, int minZoom, int maxZoom) {
    viewState.setTileSource(scale, path, provider, minZoom, maxZoom);
  }

  /**
   * Scrolls to the point the projection gives for the given values at the current scale, then
   * redraws the tiles.
   */

  public void moveBy(double dx, double dy) {
    // Tiles are redrawn after the jump. The viewport is not updated here.
    scrollTo(projection.translate(dx, dy, getScale()));
    redrawTiles();
  }

  /**
   * Adds a {@link GestureSource} to the {@link GestureHandler}, for calling its callbacks.
   * @param source the {@link GestureSource} to add to the {@link GestureHandler}
   * @return the GestureSource that was added
   */

  public GestureSource addGestureListener(GestureSource source) {
    gestureHandler.addSource(source);
    // The argument is returned so the caller can register and keep the source in one expression.
    return source;
  }

  /**
   * Adds a {@link TouchListener} to the {@link GestureHandler}, for calling its callbacks.
   * @param listener the {@link TouchListener} to add to the {@link GestureHandler}
   */
  public void addTouchListener(TouchListener listener) {
    gestureHandler.addListener(listener);
  }

  /**
   * Adds a {@link MapListener} for this view's render, zoom and gesture events.
   */
  public void addMapListener(MapListener listener) {
    listeners.add(listener);
  }

  /**
   * Adds a tappable region to the {@link GestureHandler}.
   */
  public void addRegion(Region region) {
    addGestureListener(region);
  }

  // -----------------------------------------------------------------------------------------------
  // interfaces

  /**
   * Receives the render, zoom, scroll, pan and tap events of this view.
   */
  public interface MapListener {
    // RenderListener
    public void onRenderStart();

    public void onRenderEnd();

    /**
     * Sent after every view state change, independent of onRenderStart and onRenderEnd.
     */
    public void onRenderComplete();

    // ZoomListener
    public void onZoomChange(final double scale);

    public void onZoomStart(final double scale);

    public void onZoomEnd(final double scale);

    // ScrollListener
    public void onScrollStart(int x, int y);

    public void onScrollChange(int x, int y);

    public void onScrollEnd(int x, int y);

    /**
     * Called once per fling, with its start and end points.
     */
    public void onFlingStart(int startX, int startY, int endX, int endY);

    // panListener
    public void onPanStart(int x, int y);

    public void onPanEnd(int x, int y);

    public void onPanChange(int x, int y);

    // gesture listener
    public void onTap(int x, int y);

    public void onTapDown(int x, int y);

    public void onDoubleTap(int x, int y);

    public void onLongPress(int x, int y);

  }
}
