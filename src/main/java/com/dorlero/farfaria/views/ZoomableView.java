package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import app.animation.Tween;
import app.animation.TweenListener;
import app.easing.Easing;

/**
 * A container that scrolls its content with drag and fling and zooms it with pinch and double tap.
 * Every child is laid out from the top left at the content size times the current scale.
 */
@SuppressWarnings({"unused"})
public class ZoomableView extends ViewGroup {

  private static final double MAX_SCALE = 1;
  private static final int ZOOM_DURATION = 400;
  private static final int FLING_DURATION = 1000;

  // content size at scale 1
  private int baseWidth;
  private int baseHeight;
  private double scale = 1;
  private int pinchStartThreshold;

  private ScrollZoomListener scrollZoomListener;
  private GestureListener gestureListener;

  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleDetector;
  private boolean panning;
  private boolean pinching;
  private float pinchSpan;
  private double pinchScale;
  // the content point (at scale 1) kept under the pinch or double-tap focus
  private double focusX;
  private double focusY;

  // one animation at a time: a double-tap zoom, or a fling scroll
  private final Tween tween = new Tween();
  private final TweenListener tweenListener;
  private boolean animating;
  private boolean zoomAnimation;
  private double fromScale;
  private double toScale;
  private float viewFocusX;
  private float viewFocusY;
  private int fromX;
  private int fromY;
  private int toX;
  private int toY;

  public ZoomableView(final Context context) {
    super(context);

    tween.setInterpolator(Easing.EASE_OUT_QUINTIC);
    tweenListener = new TweenListener() {
      @Override
      public void onAnimationUpdate(final double fraction, final double interpolated) {
        if (zoomAnimation) {
          zoomTo(fromScale + (toScale - fromScale) * interpolated, viewFocusX, viewFocusY);
        } else {
          scrollTo((int) Math.round(fromX + (toX - fromX) * interpolated),
            (int) Math.round(fromY + (toY - fromY) * interpolated));
        }
      }

      @Override
      public void onAnimationStart() {
        animating = true;
        if (zoomAnimation) {
          scrollZoomListener.onZoomStart(scale);
        }
      }

      @Override
      public void onAnimationEnd() {
        animating = false;
        if (zoomAnimation) {
          scrollZoomListener.onZoomEnd(scale);
        } else {
          gestureListener.onScrollEnd(scrollPoint());
        }
        scrollZoomListener.onIdle();
      }
    };
    tween.addListener(tweenListener);

    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(final MotionEvent e) {
        gestureListener.onTapDown(point(e));
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(final MotionEvent e) {
        gestureListener.onSingleTap(point(e));
        return true;
      }

      @Override
      public boolean onDoubleTap(final MotionEvent e) {
        // Zooms in twice as far, keeping the tapped point in place.
        zoomAnimation = true;
        fromScale = scale;
        toScale = Math.min(MAX_SCALE, scale * 2);
        setFocus(e.getX(), e.getY());
        tween.setDuration(ZOOM_DURATION);
        tween.start();
        gestureListener.onDoubleTap(point(e));
        return true;
      }

      @Override
      public void onLongPress(final MotionEvent e) {
        gestureListener.onLongPress(point(e));
      }

      @Override
      public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx,
                              final float dy) {
        if (pinching) {
          return false;
        }
        if (!panning) {
          panning = true;
          gestureListener.onPanStart(point(e1));
          gestureListener.onScrollStart(scrollPoint());
        }
        scrollBy(Math.round(dx), Math.round(dy));
        gestureListener.onPanChange(point(e2));
        gestureListener.onScrollChange(scrollPoint());
        return true;
      }

      @Override
      public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vx,
                             final float vy) {
        if (pinching) {
          return false;
        }
        // The ease-out starts at the fling's speed: an ease-out quintic covers a fifth of its
        // duration at its starting speed.
        zoomAnimation = false;
        fromX = getScrollX();
        fromY = getScrollY();
        toX = clamp(Math.round(fromX - vx * FLING_DURATION / 5000), scaledWidth() - getWidth());
        toY = clamp(Math.round(fromY - vy * FLING_DURATION / 5000), scaledHeight() - getHeight());
        tween.setDuration(FLING_DURATION);
        tween.start();
        gestureListener.onFling(new Point(fromX, fromY), new Point(toX, toY));
        return true;
      }
    });

    scaleDetector = new ScaleGestureDetector(context,
      new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
          pinchSpan = detector.getCurrentSpan();
          return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
          float span = detector.getCurrentSpan();
          if (!pinching) {
            // The zoom starts once the fingers' distance has changed by the threshold.
            if (Math.abs(span - pinchSpan) < pinchStartThreshold) {
              return false;
            }
            pinching = true;
            pinchSpan = span;
            pinchScale = scale;
            setFocus(detector.getFocusX(), detector.getFocusY());
            scrollZoomListener.onZoomStart(scale);
          }
          double fit = Math.min((double) getWidth() / baseWidth, (double) getHeight() / baseHeight);
          zoomTo(Math.max(fit, Math.min(MAX_SCALE, pinchScale * span / pinchSpan)),
            detector.getFocusX(), detector.getFocusY());
          return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
          if (pinching) {
            pinching = false;
            scrollZoomListener.onZoomEnd(scale);
            scrollZoomListener.onIdle();
          }
        }
      });
  }

  public void setScrollZoomListener(final ScrollZoomListener listener) {
    scrollZoomListener = listener;
  }

  public void setGestureListener(final GestureListener listener) {
    gestureListener = listener;
  }

  public boolean isAnimating() {
    return animating;
  }

  /**
   * Sets the content size at scale 1.
   */
  public void onSizeChanged(final int width, final int height) {
    baseWidth = width;
    baseHeight = height;
    requestLayout();
  }

  public double getScale() {
    return scale;
  }

  public void setScale(final double scale) {
    this.scale = scale;
    scrollZoomListener.onZoom(scale);
    requestLayout();
    scrollTo(getScrollX(), getScrollY());
  }

  /**
   * How far, in pixels, the fingers' distance must change before a pinch zooms.
   */
  public void setPinchStartThreshold(final int threshold) {
    pinchStartThreshold = threshold;
  }

  public void scrollTo(final Point point) {
    scrollTo(point.x, point.y);
  }

  /**
   * Scrolls, kept inside the scaled content. Content smaller than the view stays at the top left.
   */
  @Override
  public void scrollTo(final int x, final int y) {
    super.scrollTo(clamp(x, scaledWidth() - getWidth()), clamp(y, scaledHeight() - getHeight()));
  }

  @Override
  protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    scrollZoomListener.onScroll(l, t);
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r,
                          final int b) {
    int width = scaledWidth();
    int height = scaledHeight();
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).layout(0, 0, width, height);
    }
    // the view or the content may have changed size
    scrollTo(getScrollX(), getScrollY());
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // a new touch stops a fling or a zoom where it is
      stopAnimation();
    }
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panning) {
      panning = false;
      gestureListener.onPanEnd(point(event));
      // after a fling the scroll ends with its animation
      if (!animating) {
        gestureListener.onScrollEnd(scrollPoint());
        scrollZoomListener.onIdle();
      }
    }
    return true;
  }

  private void stopAnimation() {
    if (animating) {
      tween.stop();
      tweenListener.onAnimationEnd();
    }
  }

  // remembers the content point under the view point (x, y) for zoomTo
  private void setFocus(final float x, final float y) {
    viewFocusX = x;
    viewFocusY = y;
    focusX = (getScrollX() + x) / scale;
    focusY = (getScrollY() + y) / scale;
  }

  // sets the scale, keeping the focus content point under the view point (x, y)
  private void zoomTo(final double newScale, final float x, final float y) {
    setScale(newScale);
    scrollTo((int) Math.round(focusX * scale - x), (int) Math.round(focusY * scale - y));
  }

  private int scaledWidth() {
    return (int) (baseWidth * scale);
  }

  private int scaledHeight() {
    return (int) (baseHeight * scale);
  }

  private static int clamp(final int value, final int max) {
    return Math.max(0, Math.min(value, max));
  }

  private Point scrollPoint() {
    return new Point(getScrollX(), getScrollY());
  }

  private static Point point(final MotionEvent e) {
    return new Point((int) e.getX(), (int) e.getY());
  }

  /**
   * Told about scroll position and zoom changes.
   */
  public interface ScrollZoomListener {
    void onScroll(int x, int y);

    void onIdle();

    void onZoom(double scale);

    void onZoomStart(double scale);

    void onZoomEnd(double scale);
  }

  /**
   * Told about touch gestures. Taps, presses and pans carry the touch point in the view; scrolls and
   * flings carry scroll positions.
   */
  public interface GestureListener {
    void onSingleTap(Point point);

    void onTapDown(Point point);

    void onScrollStart(Point point);

    void onPanStart(Point point);

    void onScrollChange(Point point);

    void onPanEnd(Point point);

    void onPanChange(Point point);

    void onScrollEnd(Point point);

    void onLongPress(Point point);

    void onDoubleTap(Point point);

    void onFling(Point from, Point to);
  }
}
