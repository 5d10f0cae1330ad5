// Stand-in for the third-party tile-map library (com.qozix.tileview.tiles), written from
// TileMapView's calls.
package com.qozix.tileview.tiles;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import state.ViewState;

/**
 * The tile layer: loads the visible tiles of the view state's tile source from the app's assets
 * off the main thread and draws them at the current scale. A tile that is missing is not drawn.
 */
public class TileLayer extends View {

  private final ViewState viewState;
  // loaded tiles by asset path; null for a tile that could not be read
  private final HashMap<String, Bitmap> tiles = new HashMap<String, Bitmap>();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF rect = new RectF();
  private TileRenderListener renderListener;
  private RenderTask task;

  public TileLayer(final Context context, final ViewState viewState) {
    super(context);
    this.viewState = viewState;
  }

  public void setTileRenderListener(final TileRenderListener listener) {
    renderListener = listener;
  }

  /**
   * Repaints the tiles already loaded, at the current scale and position.
   */
  public void repaint() {
    invalidate();
  }

  /**
   * Drops the tiles out of view and loads the visible ones not loaded yet, cancelling a load still
   * running. Loads nothing while a zoom is in progress.
   */
  public void render() {
    invalidate();
    if (viewState.getTilePattern() == null || viewState.isZooming()) {
      return;
    }
    ArrayList<String> visible = new ArrayList<String>();
    int[] range = visibleRange();
    for (int row = range[1]; row <= range[3]; row++) {
      for (int col = range[0]; col <= range[2]; col++) {
        visible.add(path(col, row));
      }
    }
    tiles.keySet().retainAll(visible);
    visible.removeAll(tiles.keySet());
    if (task != null) {
      task.cancel(false);
      task = null;
    }
    if (!visible.isEmpty()) {
      task = new RenderTask();
      task.execute(visible.toArray(new String[visible.size()]));
    }
  }

  /**
   * Stops loading and lets go of every tile.
   */
  public void clear() {
    if (task != null) {
      task.cancel(false);
      task = null;
    }
    tiles.clear();
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    if (viewState.getTilePattern() == null) {
      return;
    }
    double width = tileWidth();
    double height = tileHeight();
    int[] range = visibleRange();
    for (int row = range[1]; row <= range[3]; row++) {
      for (int col = range[0]; col <= range[2]; col++) {
        Bitmap bitmap = tiles.get(path(col, row));
        if (bitmap != null) {
          rect.set((float) (col * width), (float) (row * height), (float) ((col + 1) * width),
            (float) ((row + 1) * height));
          canvas.drawBitmap(bitmap, null, rect, paint);
        }
      }
    }
  }

  /**
   * Reads an image from the app's assets; null when it is missing or unreadable.
   */
  public static Bitmap load(final AssetManager assets, final String path) {
    try {
      InputStream in = assets.open(path);
      try {
        return BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }

  // on-screen size of one tile at the current scale
  private double tileWidth() {
    return viewState.getTileWidth() * viewState.getScale() / viewState.getTileScale();
  }

  private double tileHeight() {
    return viewState.getTileHeight() * viewState.getScale() / viewState.getTileScale();
  }

  // {first column, first row, last column, last row} of the tiles in the viewport
  private int[] visibleRange() {
    int columns = (int) Math.ceil(viewState.getWidth() * viewState.getTileScale() / viewState.getTileWidth());
    int rows = (int) Math.ceil(viewState.getHeight() * viewState.getTileScale() / viewState.getTileHeight());
    double width = tileWidth();
    double height = tileHeight();
    Rect viewport = viewState.getViewport();
    return new int[] {
      Math.max(0, (int) Math.floor(viewport.left / width)),
      Math.max(0, (int) Math.floor(viewport.top / height)),
      Math.min(columns - 1, (int) Math.floor((viewport.right - 1) / width)),
      Math.min(rows - 1, (int) Math.floor((viewport.bottom - 1) / height))
    };
  }

  private String path(final int col, final int row) {
    return viewState.getTilePattern().replace("%col%", String.valueOf(col))
      .replace("%row%", String.valueOf(row));
  }

  private class RenderTask extends AsyncTask<String, Object, Void> {
    @Override
    protected void onPreExecute() {
      renderListener.onRenderStart();
    }

    @Override
    protected Void doInBackground(final String... paths) {
      AssetManager assets = getContext().getAssets();
      for (String path : paths) {
        if (isCancelled()) {
          break;
        }
        publishProgress(path, load(assets, path));
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(final Object... tile) {
      tiles.put((String) tile[0], (Bitmap) tile[1]);
      invalidate();
    }

    @Override
    protected void onPostExecute(final Void result) {
      task = null;
      renderListener.onRenderComplete();
    }

    @Override
    protected void onCancelled(final Void result) {
      renderListener.onRenderCancelled();
    }
  }
}
