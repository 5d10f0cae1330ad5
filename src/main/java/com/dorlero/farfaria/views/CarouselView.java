/*
 * Turns a section's items into flipper pages, each a fresh BookCoverView from the adapter, plus
 * one indicator dot per item. dispatchTouchEvent hands every touch to the swipe detector before
 * any child sees it. Once a drag turns horizontal, onInterceptTouchEvent takes the gesture from
 * the pages, and a fling steps the flipper and relights the dots. bind relies on the pager and dot
 * container that onFinishInflate finds, so it must run after inflation.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Section;
import com.dorlero.farfaria.data.json.SectionItem;

import app.bookshelf.HomeFragment;

/**
 * A featured carousel: one page per section item, turned by a horizontal swipe, with a row of
 * page indicator dots below.
 */
public class CarouselView extends LinearLayout {

  public AdapterViewFlipper pager;
  public ViewGroup indicatorContainer;

  private final GestureDetector swipeDetector;
  /**
   * Cleared on each down and set by the first mostly horizontal scroll; it decides interception
   * and whether a fling turns.
   */
  private boolean swiping;

  public CarouselView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        swiping = false;
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A mostly horizontal drag is a swipe: the page under the finger gets no click.
        if (!swiping && Math.abs(distanceX) > Math.abs(distanceY)) {
          swiping = true;
          // Keeps an enclosing scrolling parent from taking the rest of the swipe.
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (swiping) {
          if (velocityX < 0) {
            pager.showNext();
          } else {
            pager.showPrevious();
          }
          // The lit dot follows whichever child the flipper shows after the step.
          showIndicator(pager.getDisplayedChild());
        }
        return swiping;
      }
    });
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    pager = (AdapterViewFlipper) findViewById(R.id.carousel);
    indicatorContainer = (ViewGroup) findViewById(R.id.carousel_page_indicators);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The detector sees every event, even ones a child consumes; its result is ignored, so
    // children still get the event until interception starts.
    swipeDetector.onTouchEvent(ev);
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning true here takes the gesture from the child under the finger, which then receives a
    // cancel instead of a click.
    return swiping;
  }

  public void bind(final Section section, final HomeFragment host, final HomeFragment.Dimensions dims) {
    final SectionItem[] items = section.getItems();
    final ImageLoader loader = host.getAppComponent().getNetworkManager().getImageLoader();

    pager.getLayoutParams().height = dims.carouselHeight;
    pager.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return items.length;
      }

      @Override
      public Object getItem(int position) {
        return items[position];
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        BookCoverView page = new BookCoverView(getContext(), host);
        page.bind(items[position], loader);
        return page;
      }
    });

    indicatorContainer.removeAllViews();
    for (int i = 0; i < items.length; i++) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dims.indicatorSize, dims.indicatorSize);
      // Spacing goes only between dots: with three items the margins are 0, spacing, spacing.
      params.leftMargin = i > 0 ? dims.indicatorSpacing : 0;
      indicatorContainer.addView(new View(getContext()), params);
    }
    // Lights the first dot.
    showIndicator(0);
  }

  private void showIndicator(final int current) {
    for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
      // Exactly one dot is lit when current is in range; an out-of-range index leaves all dots
      // off.
      indicatorContainer.getChildAt(i).setBackgroundResource(i == current
          ? R.drawable.home_carousel_page_indicator_on
          : R.drawable.home_carousel_page_indicator_off);
    }
  }

}
