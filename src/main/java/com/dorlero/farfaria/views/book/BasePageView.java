/*
 * Builds a book page from a layout resource that the subclass picks for the page side (left, right
 * or combined portrait), and inflates it as the frame's child. If the side is none of those, or
 * the subclass returns 0, a plain white view is added instead. Subclasses look up their widgets
 * with findViewById after super returns. onShown, onRecycle and isFlippable are hooks that owners
 * call, and subclasses override them.
 */
package com.dorlero.farfaria.views.book;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.bookshelf.PageLayout;

public abstract class BasePageView extends FrameLayout {

  /**
   * Stays -1 until something outside this class assigns a position.
   */
  public int pageIndex = -1;

  public BasePageView(final Context context, final PageLayout.PageSide side) {

    super(context);

    int layoutResource;

    if (side == PageLayout.PageSide.LEFT) {
      layoutResource = getLeftLayout();
    } else if (side == PageLayout.PageSide.RIGHT) {
      layoutResource = getRightLayout();
    } else if (side == PageLayout.PageSide.COMBINED) {
      layoutResource = getPortraitLayout();
    } else {
      // Any other side, including null, leads to the white filler below.
      layoutResource = 0;
    }

    if (layoutResource != 0) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // With no parent, the layout's root params are not applied, so addView gives the child the
      // frame's default params.
      View pageContent = inflater.inflate(layoutResource, null, false);
      assert pageContent != null;
      addView(pageContent);
    } else {
      View hardCover = new View(context);
      hardCover.setBackgroundColor(Color.WHITE);
      addView(hardCover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  protected static void recycleImage(ImageView image) {

    if (image != null) {

      Drawable drawable = image.getDrawable();
      // The drawable is detached before its bitmap is recycled, so the view is not left holding a
      // recycled bitmap.
      image.setImageDrawable(null);

      if (drawable instanceof BitmapDrawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        if (bitmapDrawable.getBitmap() != null) {
          bitmapDrawable.getBitmap().recycle();
        }
      }
    }
  }

  protected abstract int getLeftLayout();
  protected abstract int getRightLayout();
  protected abstract int getPortraitLayout();

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    // ignore touches while the page is rotated
    if (getRotationY() != 0) return false;

    return super.dispatchTouchEvent(ev);
  }

  public void onShown() { }

  public void onRecycle() { }

  public boolean isFlippable() { return true; }
}
